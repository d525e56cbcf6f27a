package org.jalrenor.access.server.service.backup.migration.v42;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;

/**
 * Migration to remove environment actions from Project Admin roles.
 * This ensures that Project Admin roles don't have environment-specific permissions.
 */
@Slf4j
public class V42RemoveEnvironmentActionsFromProjectAdminRoles implements JsonConfigConverter {
    
    /**
     * Only roles whose name is exactly "Project Admin" lose their "environmentActions" key. All
     * other roles pass through unchanged.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void convert(JsonConfig importJson) {
        // Get roles
        List<Map<String, Object>> roles = (List<Map<String, Object>>) importJson.get("roles");
        
        // A missing or empty "roles" value is left as it was, and no "roles" key is created.
        if (roles == null || roles.isEmpty()) {
            return;
        }
        
        // Modify project admin roles to remove environment actions
        List<Map<String, Object>> modifiedRoles = roles.stream()
                .map(this::modifyProjectAdminRole)
                .toList();
        
        // Set the modified roles back
        importJson.set("roles", modifiedRoles);
    }
    
    /**
     * Modify a project admin role by removing environment actions if it's a Project Admin role.
     * @param role The role to modify
     * @return The modified role
     */
    private Map<String, Object> modifyProjectAdminRole(Map<String, Object> role) {
        // Check if this is a Project Admin role
        if ("Project Admin".equals(role.get("name"))) {
            // Remove environment actions
            role.remove("environmentActions");
        }
        
        // The map is edited in place and returned, so the list set back holds the same role
        // objects.
        return role;
    }
}
