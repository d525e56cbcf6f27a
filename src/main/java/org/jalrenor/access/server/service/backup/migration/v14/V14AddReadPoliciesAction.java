/*
 * Upgrades the role definitions in an imported backup's 'platform_configurations' list, where each
 * entry is a map holding a 'config_key' and a JSON string under 'config'. The first global roles
 * entry is parsed into a RolesEntity, passed to the database migration's addReadPoliciesAction and
 * written back as JSON. Every entry whose key matches the project pattern is parsed as a project.
 * Its 'Project Admin' and 'Security Manager' roles get the read-policies bit on each environment
 * action, and the new JSON string replaces the old one in the same entry map.
 */
package org.jalrenor.access.server.service.backup.migration.v14;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.db.migration.AbstractV7_40_1_0__ReadPolicyRoleAction;
import org.jalrenor.access.server.db.migration.ProjectsMigrator;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.common.JsonUtils;
import org.springframework.util.CollectionUtils;

@Slf4j
public class V14AddReadPoliciesAction implements JsonConfigConverter {
    /**
     * This is applied with String.matches, so it must cover the whole key, and each dot is a regex
     * wildcard; 'projects.alpha.configuration' matches.
     */
    public static final String PROJECT_CONFIG_MATCHER = "projects.*.configuration";
    public static final String CONFIG_KEY = "config_key", CONFIG = "config";

    /**
     * Adds the read-policies action to every environment action of the given roleEntity.
     */
    private static ProjectsMigrator.NewRoleEntity addReadPoliciesAction(ProjectsMigrator.NewRoleEntity roleEntity) {
        List<ProjectsMigrator.EnvironmentRoleEntity> environmentActions = roleEntity.getEnvironmentActions();
        if (!CollectionUtils.isEmpty(environmentActions)) {
            // Bitwise OR adds the flag and keeps every bit already set, so applying it again
            // leaves the mask unchanged.
            environmentActions.forEach(environmentRoleEntity -> environmentRoleEntity.setMask(environmentRoleEntity.getMask() | RoleActions.READ_POLICIES_SECURITY.getMask()));

        }
        // Returning the same non-null instance keeps the role in the map, because computeIfPresent
        // removes a key whose function returns null.
        return roleEntity;
    }

    @Override
    public void convert(JsonConfig config) {
        List<Map> platformConfigurations = (List) config.get("platform_configurations");
        if (platformConfigurations == null) {
            log.debug("Import JSON does not contain 'platform_configurations' key, nothing to do.");
            return;
        }
        addReadPoliciesActionToGlobalRoles(platformConfigurations);
        addReadPoliciesActionToProjectRoles(platformConfigurations);
    }

    private void addReadPoliciesActionToGlobalRoles(List<Map> platformConfigurations) {
        // Only the first entry with the global roles key is converted, and any later entry with
        // the same key stays as it is.
        platformConfigurations.stream()
                .filter(conf -> conf.get(CONFIG_KEY).equals("roles.v2.global.configuration"))
                .findFirst()
                .ifPresent(config -> {
                    String role = (String) config.get(CONFIG);
                    ProjectsMigrator.RolesEntity rolesEntity = JsonUtils.getInstanceSerializingNulls().
                            readValue(role, ProjectsMigrator.RolesEntity.class);
                    AbstractV7_40_1_0__ReadPolicyRoleAction.addReadPoliciesAction(rolesEntity);
                    config.put(CONFIG, JsonUtils.getInstance().valueToString(rolesEntity));
                });
    }

    private void addReadPoliciesActionToProjectRoles(List<Map> platformConfigurations) {
        platformConfigurations.forEach(config -> {
            String confKey = (String) config.get(CONFIG_KEY);
            if (confKey.matches(PROJECT_CONFIG_MATCHER)) {
                String prjConfig = (String) config.get(CONFIG);

                ProjectsMigrator.NewProjectEntity projectEntity = JsonUtils.getInstanceSerializingNulls().
                        readValue(prjConfig, ProjectsMigrator.NewProjectEntity.class);
                // computeIfPresent skips projects that lack either role, and no other role is
                // changed.
                projectEntity.getRoles().computeIfPresent("Project Admin", (s, roleEntity) -> addReadPoliciesAction(roleEntity));
                projectEntity.getRoles().computeIfPresent("Security Manager", (s, roleEntity) -> addReadPoliciesAction(roleEntity));
                config.put(CONFIG, JsonUtils.getInstance().valueToString(projectEntity));
            }
        });
    }
}
