package org.jalrenor.access.server.service.backup.migration.v41;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;

/**
 * Removes project roles that have the same name as a global ("default" project) role, except "Project Admin".
 *
 *     Example for roles where the project one is deleted:
 *         {
 *             "name": "role-name",
 *             "projectKey": "my-project"
 *         },
 *         {
 *             "name": "role-name",
 *             "projectKey": "default"
 *         }
 */
@Slf4j
public class V41RemoveDuplicateRoles implements JsonConfigConverter {

    @SuppressWarnings("unchecked")
    @Override
    public void convert(JsonConfig config) {
        // Missing or empty roles leave the config unchanged.
        List<Map<String, Object>> roles = (List<Map<String, Object>>) config.get("roles");
        if (roles == null || roles.isEmpty()) {
            return;
        }
        // Works on a copy so removal succeeds even if the stored list rejects changes; the result
        // is written back below.
        roles = new ArrayList<>(roles);
        //get global roles (these are to be kept, so we know which duplicate roles to delete)
        Set<String> globalRoleNames = getGlobalRoleNames(config);
        // Without any default-project role there is nothing to compare against.
        if (globalRoleNames == null || globalRoleNames.isEmpty()) {
            return;
        }
        //remove custom roles from projects that are identical to global ones, keeping "Project Admin" roles
        roles.removeIf(role -> !role.get("projectKey").equals("default") && !role.get("name").equals("Project Admin") && globalRoleNames.contains((String) role.get("name")));
        config.set("roles", roles);
    }

    /**
     * Returns the names of roles whose project key is default, read from the config's role list;
     * never null.
     */
    @SuppressWarnings("unchecked")
    public Set<String> getGlobalRoleNames(JsonConfig config) {
        List<Map<String, Object>> roles = (List<Map<String, Object>>) config.get("roles");
        if (roles == null || roles.isEmpty()) {
            return Set.of();
        }
        return roles.stream()
                .filter(role -> role.get("projectKey").equals("default"))
                .map(role -> (String) role.get("name"))
                .collect(Collectors.toSet());
    }
}
