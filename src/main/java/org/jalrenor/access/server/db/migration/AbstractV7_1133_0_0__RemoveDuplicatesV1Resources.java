/*
 * Makes each (repository type, resource name) pair appear in only one v1 project configuration.
 * migrate loads every access_platform_config row whose key matches projects.%.configuration and
 * parses each into a ProjectEntity. removeDuplicates then walks every resource through
 * processResources and handleResource: a map tracks which project currently keeps each pair, and
 * each losing copy becomes a ProjectToRemoveRecord. removeDuplicateRecords deletes those resources
 * from the entities in place. Each matched entity is re-serialized into its row, and all loaded
 * rows are written back in one batch UPDATE.
 */
package org.jalrenor.access.server.db.migration;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.common.JsonUtils;

/**
 * Flyway migration that makes each (repository type, resource name) pair belong to only one
 * project in the v1 project configurations. Only the project chosen as owner keeps the resource.
 */
@Slf4j
public class AbstractV7_1133_0_0__RemoveDuplicatesV1Resources extends BaseJavaMigration {
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String ERR_INSERT_FAILED = "Failed to update `%s` config to db";

    /**
     * In the LIKE match, % stands for any run of characters, so this selects the configuration row
     * of every project key. removeDuplicateProjects rebuilds the same key shape to pair rows with
     * entities.
     */
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String CONFIGURATION_COLUMN = "configuration";
    private static final String WHERE_CLAUSE = " WHERE config_key LIKE '" + CONFIG_KEY_NAME + "'";
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + WHERE_CLAUSE;

    /**
     * The projectKey component is filled from ProjectEntity.getName() in handleResource and
     * compared with getName() in removeDuplicateRecords, so it carries a project name.
     */
    public record ProjectToRemoveRecord(String projectKey, String repoType, String resourceName) {
    }

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Removing duplicate resources from projects.");

        Connection connection = context.getConnection();
        List<ProjectsMigrator.DbPConfig> updatedConfigs = removeDuplicateProjects(connection);

        // With no rows there is nothing to write, so the batch update is skipped.
        if (!updatedConfigs.isEmpty()) {
            insertConfigs(connection, updatedConfigs);
        }
    }

    /**
     * Remove duplicate resources from all projects configurations.
     */
    @SuppressWarnings("DuplicatedCode")
    private List<ProjectsMigrator.DbPConfig> removeDuplicateProjects(Connection connection) throws SQLException {
        // Used only to serialize the edited entities back to bytes; parsing goes through
        // jsonUtils.
        ObjectMapper objectMapper = new ObjectMapper();

        List<ProjectsMigrator.DbPConfig> configs = ProjectsMigrator.getDbConfiguration(connection, CONFIG_SELECT).stream().toList();
        // No project configurations means no duplicates; the empty list tells migrate to skip the
        // update.
        if (configs.isEmpty()) {
            return configs;
        }

        // All rows are parsed before any removal, because an owner can only be settled once every
        // project holding the pair has been seen.
        List<ProjectEntity> projectEntities = removeDuplicates(configs.stream().map(config ->
                jsonUtils.readValue(ProjectsMigrator.getConfigurationAsString(config), ProjectEntity.class)
        ).collect(Collectors.toList()));

        // Each row is paired with the entity whose project key rebuilds its config_key, and its
        // configuration bytes are replaced in place. A row with no matching entity is returned
        // with its original bytes.
        return configs.stream().map(config -> {
            projectEntities.stream()
                    .filter(projectEntity -> config.key.equals("projects." + projectEntity.getProjectKey() + ".configuration"))
                    .findFirst()
                    .ifPresent(projectEntity -> {
                        try {
                            // If serialization fails, the error is only logged and the row keeps
                            // its old bytes, which are still written back.
                            config.configuration = objectMapper.writeValueAsBytes(projectEntity);
                        } catch (IOException e) {
                            log.error("Failed to update project {}", projectEntity.getName(), e);
                        }
                    });
            return config;
        }).collect(Collectors.toList());
    }

    private List<ProjectEntity> removeDuplicates(List<ProjectEntity> projectEntities) {
        // Losing copies are collected here and removed only after the scan, so no resource map is
        // edited while it is being iterated.
        List<ProjectToRemoveRecord> removeRecords = new ArrayList<>();
        // Maps (repoType, resourceName) to the name of the project that currently keeps it. The value
        // is replaced when a later duplicate wins, so each duplicate is compared against the current owner.
        Map<Pair<String, String>, String> keyToResourceProjectMap = new HashMap<>();

        for (ProjectEntity projectEntity : projectEntities) {
            Map<String, ProjectResourcesEntity> resourcesMap = projectEntity.getResources();
            // A project with no resources map holds nothing and never becomes an owner.
            if (resourcesMap == null) {
                continue;
            }

            for (var entry : resourcesMap.entrySet()) {
                processResources(entry, projectEntity, keyToResourceProjectMap, removeRecords);
            }
        }

        return removeDuplicateRecords(projectEntities, removeRecords);
    }

    private void processResources(Map.Entry<String, ProjectResourcesEntity> entry, ProjectEntity projectEntity,
                                  Map<Pair<String, String>, String> keyToResourceProjectMap,
                                  List<ProjectToRemoveRecord> removeRecords) {
        ProjectResourcesEntity resources = entry.getValue();
        // The outer entry key is the repository type. Each inner resource contributes one key,
        // built from the entity's resource name rather than from the inner map key.
        for (var resource : resources.getResources().entrySet()) {
            ProjectResourceEntity resourceEntity = resource.getValue();
            Pair<String, String> key = generateKey(entry.getKey(), resourceEntity.getResourceName());
            handleResource(key, projectEntity, entry.getKey(), resourceEntity.getResourceName(),
                    keyToResourceProjectMap, removeRecords);
        }
    }

    private Pair<String, String> generateKey(String repoType, String resourceName) {
        return Pair.of(repoType, resourceName);
    }

    private void handleResource(Pair<String, String> key, ProjectEntity projectEntity, String repoType,
                                String resourceName, Map<Pair<String, String>, String> keyToResourceProjectMap,
                                List<ProjectToRemoveRecord> removeRecords) {
        // The first project seen with a pair becomes its owner, and nothing is recorded.
        if (!keyToResourceProjectMap.containsKey(key)) {
            keyToResourceProjectMap.put(key, projectEntity.getName());
        } else {
            // A project named default never takes a pair that is already owned: its own copy is
            // recorded and the owner stays. Example: owner alpha, then default arrives, so default
            // loses the resource.
            if (projectEntity.getName().equals("default")) {
                removeRecords.add(new ProjectToRemoveRecord(projectEntity.getName(), repoType, resourceName));
                log.error("Resource {} is duplicated, will be removed from project {}", resourceName, projectEntity.getName());
            } else if (keyToResourceProjectMap.get(key).equals("default")) {
                removeRecords.add(new ProjectToRemoveRecord(keyToResourceProjectMap.get(key), repoType, resourceName));
                log.error("Resource {} is duplicated, will be removed from project {}", resourceName, "default");
                keyToResourceProjectMap.put(key, projectEntity.getName());
            } else {
                // Between two non-default projects, the resource goes from the lexicographically
                // smaller name. Example: "alpha" and "beta" removes it from "alpha". With owners
                // "a", "b" and "c", the records target "a" and "b", so only "c" keeps it.
                removeRecords.add(new ProjectToRemoveRecord(
                        ObjectUtils.min(projectEntity.getName(), keyToResourceProjectMap.get(key)),
                        repoType, resourceName));
                log.error("Resource {} is duplicated, will be removed from project {}", resourceName, projectEntity.getName());
                // The larger name becomes owner, so later duplicates are compared with the project
                // that still holds the resource.
                keyToResourceProjectMap.put(key, ObjectUtils.max(projectEntity.getName(), keyToResourceProjectMap.get(key)));
            }
        }
    }

    /**
     * Deletes the recorded resources from the entities in place and returns them in the same
     * order. Records are matched on project name, and a record whose repository type the project
     * lacks is ignored. The inner map is looked up by resource name, so a record takes effect only
     * where that map is keyed by the resource name.
     */
    List<ProjectEntity> removeDuplicateRecords(List<ProjectEntity> projectEntities, List<ProjectToRemoveRecord> removeRecords) {
        return projectEntities.stream()
                .map(projectEntity -> {
                    Map<String, ProjectResourcesEntity> resourcesMap = projectEntity.getResources();
                    for (ProjectToRemoveRecord removeRecord : removeRecords) {
                        if (projectEntity.getName().equals(removeRecord.projectKey)) {
                            ProjectResourcesEntity resources = resourcesMap.get(removeRecord.repoType);
                            if (resources != null) {
                                resources.getResources().remove(removeRecord.resourceName);
                            }
                        }
                    }
                    return projectEntity;
                }).collect(Collectors.toList());
    }

    @SneakyThrows
    private void insertConfigs(Connection connection, List<ProjectsMigrator.DbPConfig> configs) {
        // Writes each row's configuration back by exact config_key, including rows whose bytes did
        // not change.
        DbMigrationUtils.executeBatchUpdate(
                connection,
                "UPDATE " + CONFIGS_TABLE + " SET " + CONFIGURATION_COLUMN + "= ? WHERE config_key = ?",
                configs,
                dbPConfig -> dbPConfig.configuration,
                ProjectsMigrator.DbPConfig::getKey
        );
    }

}
