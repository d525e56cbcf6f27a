/*
 * Converts the role data in an imported backup's 'platform_configurations' list from the old
 * entity shapes to the current ones. Each entry is a map with a 'config_key' and a JSON string
 * under 'config'. The first global roles entry is read as OldRolesEntity and rebuilt with
 * toNewRolesEntity. Every entry whose key matches the project pattern is read as OldProjectEntity
 * and rebuilt with toNewProjectEntity. Both converted objects are serialized back into their own
 * entry maps, so the list's entries are changed in place.
 */
package org.jalrenor.access.server.service.backup.migration.v16;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.db.migration.AbstractV7_59_0_0__EnvironmentRoleEntityNameToId;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.jalrenor.common.JsonUtils;

@Slf4j
public class V16EnvironmentRoleEntityNameToId implements JsonConfigConverter {
    /**
     * This is matched with String.matches against the whole key, and each dot acts as a regex
     * wildcard.
     */
    public static final String PROJECT_CONFIG_MATCHER = "projects.*.configuration";
    private static final String ROLES_KEY_NAME = "roles.v2.global.configuration";
    public static final String CONFIG_KEY = "config_key", CONFIG = "config";

    @Override
    public void convert(JsonConfig config) {
        // The raw cast is unchecked, and a 'platform_configurations' value that is not a list
        // fails here with ClassCastException.
        List<? extends Map> platformConfigurations = (List) config.get("platform_configurations");
        if (platformConfigurations == null) {
            log.debug("Import JSON does not contain 'platform_configurations' key, nothing to do.");
            return;
        }
        changeEnvironmentNameToIdInGlobalRoles(platformConfigurations);
        changeEnvironmentNameToIdInProjectsRoles(platformConfigurations);
    }

    /**
     * Converts the environment actions of the global roles from the old entity format to the new one.
     */
    private void changeEnvironmentNameToIdInGlobalRoles(List<? extends Map> platformConfigurations) {
        // findFirst limits the conversion to one entry even if the global roles key appears more
        // than once.
        platformConfigurations.stream()
                .filter(conf -> conf.get(CONFIG_KEY).equals(ROLES_KEY_NAME))
                .findFirst()
                .ifPresent(config -> {
                    String role = (String) config.get(CONFIG);
                    AbstractV7_59_0_0__EnvironmentRoleEntityNameToId.OldRolesEntity oldRolesEntity = JsonUtils.getInstanceSerializingNulls().
                            readValue(role, AbstractV7_59_0_0__EnvironmentRoleEntityNameToId.OldRolesEntity.class);
                    // The old shape is only read, and only the new RolesEntity built by the helper
                    // is written out.
                    RolesEntity newRolesEntity = AbstractV7_59_0_0__EnvironmentRoleEntityNameToId.toNewRolesEntity(oldRolesEntity);
                    config.put(CONFIG, JsonUtils.getInstance().valueToString(newRolesEntity));
                });
    }

    /**
     * Converts the environment actions of each project's roles from the old entity format to the new one.
     */
    private void changeEnvironmentNameToIdInProjectsRoles(List<? extends Map> platformConfigurations) {
        platformConfigurations.forEach(config -> {
            // A null 'config_key' throws NullPointerException at matches, so every entry must
            // carry one.
            String confKey = (String) config.get(CONFIG_KEY);
            if (confKey.matches(PROJECT_CONFIG_MATCHER)) {
                String prjConfig = (String) config.get(CONFIG);
                AbstractV7_59_0_0__EnvironmentRoleEntityNameToId.OldProjectEntity oldProjectEntity = JsonUtils.getInstanceSerializingNulls().
                        readValue(prjConfig, AbstractV7_59_0_0__EnvironmentRoleEntityNameToId.OldProjectEntity.class);
                // The whole project is rebuilt in the new shape, not only its roles, before it is
                // serialized back.
                ProjectEntity newProjectEntity = AbstractV7_59_0_0__EnvironmentRoleEntityNameToId.toNewProjectEntity(oldProjectEntity);
                config.put(CONFIG, JsonUtils.getInstance().valueToString(newProjectEntity));
            }
        });
    }
}
