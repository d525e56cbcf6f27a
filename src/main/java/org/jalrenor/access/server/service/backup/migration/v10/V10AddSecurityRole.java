/*
 * Rewrites role data held as JSON strings inside the backup's "platform_configurations" list,
 * where each entry has a "config_key" naming it and a "config" holding serialized JSON. Each entry
 * it touches is parsed into a ProjectsMigrator type, modified, and written back into the same map,
 * so the list is changed in place. The global roles step runs before the per-project step.
 */
package org.jalrenor.access.server.service.backup.migration.v10;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.db.migration.AbstractV7_19_0_0__ProjectSecurityManagerRole;
import org.jalrenor.access.server.db.migration.ProjectsMigrator;
import org.jalrenor.common.JsonUtils;

/**
 * Adds the 'Security Manager' role to the global roles configuration and to each project configuration in the JSON.
 *
 */
@Slf4j
public class V10AddSecurityRole implements JsonConfigConverter {

    public static final String PROJECT_CONFIG_MATCHER = "projects.*.configuration";
    public static final String CONFIG_KEY = "config_key";
    public static final String CONFIG = "config";

    @Override
    public void convert(JsonConfig config) {
        List<Map> platformConfigurations = (List<Map>) config.get("platform_configurations");
        if (platformConfigurations == null) {
            log.debug("Import JSON does not contain 'platform_configurations' key, nothing to do.");
            return;
        }

        addGlobalSecurityRole(platformConfigurations);
        addProjectSecurityRole(platformConfigurations);
    }

    private void addGlobalSecurityRole(List<Map> platformConfigurations) {
        platformConfigurations.stream()
                .filter(conf -> conf.get(CONFIG_KEY).equals("roles.v2.global.configuration"))
                .findFirst()
                .ifPresent(config ->
                {
                    String role = (String) config.get(CONFIG);
                    ProjectsMigrator.RolesEntity rolesEntity = JsonUtils.getInstanceSerializingNulls().readValue(role, ProjectsMigrator.RolesEntity.class);
                    AbstractV7_19_0_0__ProjectSecurityManagerRole.addOrUpdateSecurityRole(rolesEntity);
                    config.put(CONFIG, JsonUtils.getInstance().valueToString(rolesEntity));
                });
    }

    private void addProjectSecurityRole(List<Map> platformConfigurations) {
        platformConfigurations.forEach(config -> {
            String confKey = (String) config.get(CONFIG_KEY);
            // String.matches needs the whole key to fit the regex, where "." is any character and
            // ".*" any run, so "projects.demo.configuration" matches but
            // "projects.demo.configuration.extra" does not.
            if (confKey.matches(PROJECT_CONFIG_MATCHER)) {
                String prjConfig = (String) config.get(CONFIG);
                ProjectsMigrator.NewProjectEntity projectEntity = JsonUtils.getInstanceSerializingNulls().readValue(prjConfig, ProjectsMigrator.NewProjectEntity.class);
                // Putting the role under the key "Security Manager" replaces any role already
                // stored there with the canned default.
                projectEntity.getRoles().put("Security Manager", ProjectsMigrator.CannedRoles.DEFAULT_SECURITY_MANAGER);
                config.put(CONFIG, JsonUtils.getInstance().valueToString(projectEntity));
            }
        });
    }
}
