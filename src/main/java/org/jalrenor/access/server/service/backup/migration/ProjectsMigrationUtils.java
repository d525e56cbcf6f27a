/*
 * Reads typed entities out of the platform_configurations list of an import JSON without changing
 * it. getPlatformConfigEntities filters entries by a config key regex and wraps each one in a
 * PlatformConfigEntity with a resolved creation timestamp. extractProjectEntities and
 * extractGlobalRoles parse those entries' JSON strings into project or role entities, stamp them
 * with that timestamp and pass them through a caller-supplied mapper.
 */
package org.jalrenor.access.server.service.backup.migration;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigEntity;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;

@Slf4j
public final class ProjectsMigrationUtils {

    /**
     * Used as a regex with String.matches, so both unescaped dots match any character.
     */
    public static final String PROJECT_CONFIG_MATCHER = "projects.*.configuration";
    /**
     * Also used as a regex, so its dots match any character.
     */
    public static final String GLOBAL_ROLES_CONFIG_MATCHER = "roles.v2.global.configuration";

    public static final String CONFIG_KEY = "config_key";
    public static final String CONFIG = "config";
    public static final String CREATED = "created";

    private ProjectsMigrationUtils() {
    }

    public static List<ProjectEntity> getProjects(JsonConfig config) {
        return extractProjectEntities(config, Function.identity());
    }

    /**
     * Each matching entry becomes one project. Its created and modified times are both set to the
     * entry's created timestamp, replacing any values parsed from the JSON.
     */
    public static <T> List<T> extractProjectEntities(JsonConfig config, Function<ProjectEntity, T> mapper) {
        return getPlatformConfigEntities(config, PROJECT_CONFIG_MATCHER).stream()
                .map(platformConfigEntity -> {
                    ProjectEntity projectEntity = JsonUtils.getInstance()
                            .readValue(platformConfigEntity.getConfig(), ProjectEntity.class);
                    return projectEntity.toBuilder()
                            .created(platformConfigEntity.getCreated())
                            .modified(platformConfigEntity.getCreated())
                            .build();
                })
                .map(mapper)
                .toList();
    }

    /**
     * One global roles entry can hold several roles. Each role is stamped with its entry's created
     * time and mapped, and the results of all entries are flattened into one list in entry order.
     */
    public static <T> List<T> extractGlobalRoles(JsonConfig config, Function<RoleEntity, T> mapper) {
        JsonUtils objectMapper = JsonUtils.getInstance();
        return ProjectsMigrationUtils.getPlatformConfigEntities(config, GLOBAL_ROLES_CONFIG_MATCHER).stream()
                .map(platformConfigEntity -> {
                    RolesEntity roles = objectMapper.readValue(platformConfigEntity.getConfig(), RolesEntity.class);
                    return roles.getRoles().stream()
                            .map(roleEntity -> roleEntity.toBuilder()
                                    .created(platformConfigEntity.getCreated())
                                    .modified(platformConfigEntity.getCreated())
                                    .build())
                            .map(mapper)
                            .collect(Collectors.toList());
                }).flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    public static List<PlatformConfigEntity> getPlatformConfigEntities(JsonConfig config, String configKeyPattern) {
        List<Map<String, Object>> platformConfigurations = (List<Map<String, Object>>) config.get("platform_configurations");
        // A missing or empty list yields an immutable empty list rather than null.
        if (platformConfigurations == null || platformConfigurations.isEmpty()) {
            log.debug("Import JSON does not contain 'platform_configurations' key, nothing to do.");
            return Collections.emptyList();
        }
        // The pattern must match the whole config_key. The created timestamp is resolved per entry
        // while the entity is built.
        return platformConfigurations.stream()
                .filter(configMap -> ((String) configMap.get(CONFIG_KEY)).matches(configKeyPattern))
                .map(configMap -> PlatformConfigEntity.builder()
                        .configKey((String) configMap.get(CONFIG_KEY))
                        .config((String) configMap.get(CONFIG))
                        .created(getCreatedTimestamp(configMap))
                        .build()
                )
                .toList();
    }

    /**
     * An Integer value is widened to Long, so 1700 becomes 1700L, and any other non-null value is
     * cast to Long. A missing value falls back to the current epoch milliseconds, so repeated
     * reads of the same entry can give different times.
     */
    private static Long getCreatedTimestamp(Map<String, Object> configMap) {
        if (configMap.get(CREATED) == null) {
            return ClockUtils.epochMillis();
        } else if (configMap.get(CREATED) instanceof Integer) {
            return Long.valueOf((Integer) configMap.get("created"));
        } else {
            return (Long) configMap.get("created");
        }
    }
}
