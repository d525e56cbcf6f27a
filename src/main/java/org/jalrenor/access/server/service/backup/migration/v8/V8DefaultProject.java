/*
 * Rewrites an imported backup's JSON config so that the entry holding the global or default
 * project becomes one project named "default", while other project entries and role entries are
 * emptied and then dropped. Each entry in "platform_configurations" is a map with config_key,
 * config (a JSON string) and revision. convert first checks that some entry is a default-project
 * one. It then runs the project pass and the role pass, which change the shared maps in place, and
 * finally prunes the emptied maps.
 */
package org.jalrenor.access.server.service.backup.migration.v8;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.Singular;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.db.migration.ProjectsMigrator.CannedRoles;
import org.jalrenor.access.server.db.migration.ProjectsMigrator.NewProjectEntity;
import org.jalrenor.access.server.db.migration.ProjectsMigrator.NewRoleEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.common.JsonUtils;

@Slf4j
public class V8DefaultProject implements JsonConfigConverter {
    public static final String OLD_CONFIG_KEY_NAME = "projects.global.conf";
    /**
     * Used with String.matches, so this is a regular expression that must match the whole key, and
     * each dot matches any character; e.g. "projects.sales.configuration" and
     * "projects.global.configuration" both match.
     */
    public static final String PROJECT_CONFIG_MATCHER = "projects.*.configuration";
    public static final String CONFIG_KEY = "config_key";
    public static final String CONFIG = "config";
    public static final String REVISION = "revision";

    @Override
    public void convert(JsonConfig config) {
        List<Map> platformConfigurations = (List<Map>) config.get("platform_configurations");
        // Nothing is converted unless some entry holds the default project, under its current key
        // or an older one.
        if (platformConfigurations == null || platformConfigurations.stream()
            .noneMatch(this::isDefaultProjectConfig)) {
            log.debug("Import JSON does not contain 'platform_configurations' key, nothing to do.");
            return;
        }

        // Both passes only empty maps in place, and the list shrinks only after they finish, so no
        // entry is removed while forEach walks it.
        convertProjectConfig(platformConfigurations);
        removeRoles(platformConfigurations);
        // entries emptied by removeConfig are dropped from the list
        platformConfigurations.removeIf(Map::isEmpty);
    }

    private void convertProjectConfig(List<Map> platformConfigurations) {
        platformConfigurations.forEach(conf -> {
            String confKey = ((String) conf.get(CONFIG_KEY));
            // Only project keys and the old key are touched: "projects.global.configuration" is
            // converted, while "projects.sales.configuration" is not a default one and is emptied.
            // Through the regex, "projects.roles.configuration" also matches and is emptied here.
            if (confKey.matches(PROJECT_CONFIG_MATCHER) || confKey.equals(OLD_CONFIG_KEY_NAME)) {
                if (isDefaultProjectConfig(conf)) {
                    convertDefaultProject(conf);
                } else {
                    removeConfig(conf);
                }
            }
        });
    }

    private void removeConfig(Map conf) {
        conf.remove(CONFIG_KEY);
        conf.remove(CONFIG);
        conf.remove(REVISION);
    }

    private void convertDefaultProject(Map conf) {
        if (isDefaultProjectConfig(conf)) {
            String prjConfig = (String) conf.get(CONFIG);
            // Parses the stored JSON string into the lean view; users and groups map names to
            // ProjectMembership values, and either may be absent.
            ProjectLeanEntity projectLeanEntity =
                JsonUtils.getInstanceSerializingNulls().readValue(prjConfig, ProjectLeanEntity.class);

            // A project with neither users nor groups is not carried over; its entry is emptied
            // and later pruned by convert.
            if ((projectLeanEntity.getUsers() == null || projectLeanEntity.getUsers().isEmpty())
                && (projectLeanEntity.getGroups() == null || projectLeanEntity.getGroups().isEmpty())) {
                log.debug("There are no user and groups, deleting");
                removeConfig(conf);
                return;
            }

            // The rebuilt project always gets name and key "default" and the legacy canned roles
            // keyed by role name. A missing users or groups side becomes an empty map rather than
            // null.
            NewProjectEntity build = NewProjectEntity.builder()
                .name("default")
                .projectKey("default")
                .description(projectLeanEntity.getDescription())
                .roles(CannedRoles.LEGACY_CANNED_ROLES.stream()
                    .collect(Collectors.toMap(NewRoleEntity::getName, Function.identity())))
                .users((Map) Optional.ofNullable(projectLeanEntity.getUsers()).orElse(Collections.emptyMap()))
                .groups((Map) Optional.ofNullable(projectLeanEntity.getGroups()).orElse(Collections.emptyMap()))
                .projectAdminCanManageMembers(true)
                .projectAdminCanManageResources(true)
                .build();

            //noinspection unchecked
            conf.put(CONFIG, JsonUtils.getInstance().valueToString(build));
            //noinspection unchecked
            conf.put(CONFIG_KEY, "projects.default.configuration");
        }
    }

    /**
     * True for "projects.global.configuration", "projects.default.configuration" and the old key.
     * False when the key is missing, which also covers entries already emptied by removeConfig.
     */
    private boolean isDefaultProjectConfig(Map conf) {
        String config = ((String) conf.get(CONFIG_KEY));
        if (config == null || conf.isEmpty()) {
            return false;
        }
        return config.equals("projects.global.configuration") ||
            config.equals("projects.default.configuration") ||
            config.equals(OLD_CONFIG_KEY_NAME);
    }

    private void removeRoles(List<Map> platformConfigurations) {
        platformConfigurations.forEach(conf -> {
            if (isRolesConfig(conf)) {
                removeConfig(conf);
            }
        });
    }

    /**
     * Same checks as isDefaultProjectConfig but for the three role configuration keys; removeRoles
     * empties each matching entry.
     */
    private boolean isRolesConfig(Map conf) {
        String config = ((String) conf.get(CONFIG_KEY));
        if (config == null || conf.isEmpty()) {
            return false;
        }
        return config.equals("roles.global.configuration") ||
            config.equals("projects.roles.configuration") ||
            config.equals("roles.v2.global.configuration");
    }

    @Data
    @Builder
    static class ProjectLeanEntity {
        String name;
        String projectKey;
        String description;
        @Singular
        Map<String, ProjectMembership> users;
        @Singular
        Map<String, ProjectMembership> groups;
    }
}
