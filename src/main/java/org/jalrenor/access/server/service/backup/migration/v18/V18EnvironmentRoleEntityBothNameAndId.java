/*
 * Round-trips the global roles configuration and every project configuration in the backup JSON.
 * Each stored config string is read into its model class (RolesEntity or ProjectEntity) and
 * written back as a string. The code itself changes nothing else, so any change in content comes
 * from how those classes map to and from JSON. Roles are processed before projects, and both steps
 * work on the same "platform_configurations" list in place.
 */
package org.jalrenor.access.server.service.backup.migration.v18;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.jalrenor.common.JsonUtils;

/**
 * Keep both environment name and id in global roles
 * Keep both environment name and id in projects
 */
@Slf4j
public class V18EnvironmentRoleEntityBothNameAndId implements JsonConfigConverter {

    /**
     * Applied as a regex. ".*" matches any run of characters and the next "." matches one more, so
     * "projects.default.configuration" matches, and so does "projectsXconfiguration".
     */
    public static final String PROJECT_CONFIG_MATCHER = "projects.*.configuration";
    public static final String CONFIG_KEY = "config_key";
    public static final String CONFIG = "config";
    /**
     * Compared with equals, so unlike the project pattern it must match the key exactly.
     */
    private static final String ROLES_KEY_NAME = "roles.v2.global.configuration";


    @Override
    public void convert(JsonConfig config) {
        //list of configuration configs
        List<? extends Map> platformConfigurations = (List<? extends Map>) config.get("platform_configurations");
        // A missing list means there is nothing to convert, and the config is left as it is.
        if (platformConfigurations == null) {
            log.debug("Import JSON does not contain 'platform_configurations' key, nothing to do.");
            return;
        }
        keepEnvironmentNameAndIdInGlobalRoles(platformConfigurations);
        keepEnvironmentNameAndIdInProjects(platformConfigurations);
    }

    private void keepEnvironmentNameAndIdInProjects(List<? extends Map> platformConfigurations) {
        platformConfigurations.forEach(config -> {
            String confKey = (String) config.get(CONFIG_KEY);
            if (confKey.matches(PROJECT_CONFIG_MATCHER)) {
                String prjConfig = (String) config.get(CONFIG);
                // Read with the null-serializing instance and written back with the plain one,
                // replacing the entry's config string in place.
                ProjectEntity projectEntity = JsonUtils.getInstanceSerializingNulls().readValue(prjConfig, ProjectEntity.class);
                //set the converted config
                config.put(CONFIG, JsonUtils.getInstance().valueToString(projectEntity));
            }
        });
    }

    private void keepEnvironmentNameAndIdInGlobalRoles(List<? extends Map> platformConfigurations) {
        // Only the first entry with the global roles key is converted; any later duplicate keeps
        // its original string.
        platformConfigurations.stream()
            .filter(conf -> conf.get(CONFIG_KEY).equals(ROLES_KEY_NAME))
            .findFirst()
            .ifPresent(config -> {
                String role = (String) config.get(CONFIG);
                RolesEntity rolesEntity = JsonUtils.getInstanceSerializingNulls().readValue(role, RolesEntity.class);
                config.put(CONFIG, JsonUtils.getInstance().valueToString(rolesEntity));
            });
    }
}
