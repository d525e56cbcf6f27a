/*
 * Flyway migration that rebuilds the lifecycle tables from the environments already stored for
 * each project. It first empties access_lifecycle_stages and access_lifecycles and prepares two ID
 * generators. It then reads the default project's environments once and uses them as the global
 * set shared by every project. For each project it merges that project's own environments with the
 * global ones into one ordered stage list, writes one lifecycle row and batch-inserts its stages.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.service.environments.EnvironmentUtils;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.storage.id.RangeBasedIdGenerator;

/**
 * This migration creates lifecycles for each project that's associated with the global predefined {@linkplain EnvironmentEntity environments}
 * and the project-level environment-stages (if any) that are present in access_environments table.
 * a. There will be one lifecycle per project.
 * b. If the PROD environment is found, it is attached to the lifecycle as the <code>release stage</code>.
 * c. The stages attached to each lifecycle will follow this order:
 *     <ul>
 *         <li>
 *             First comes all <b>Project</b> environments sorted by ordinal (ascending order).
 *         </li>
 *         <li>All remaining global environments sorted by ordinal.</li>
 *         <li>Finally, the PROD {@link LifecycleStage lifecycle stage} is attached as the <code>release stage</code>.</li>
 *     </ul>
 *
 */
@Slf4j
@SuppressWarnings("unused")
public class AbstractV7_1155_0_0__CreateLifecyclesFromExistingEnvironments extends BaseJavaMigration {
    private static final String LIFECYCLES_TABLE = "access_lifecycles";
    private static final String LIFECYCLE_STAGES_TABLE = "access_lifecycle_stages";
    private static final String ENVIRONMENTS_TABLE = "access_environments";
    private static final String ID_COLUMN = "id";
    private static final String PROJECT_ID_COLUMN = "project_id";
    private static final String ENVIRONMENT_KEY_COLUMN = "environment_key";
    private static final String ENVIRONMENT_NAME_COLUMN = "name";
    private static final String ENVIRONMENT_ORDER_COLUMN = "ordinal";
    private static final String LIFECYCLE_ID_COLUMN = "lifecycle_id";
    private static final String STAGE_ID_COLUMN = "stage_id";
    private static final String ORDINAL_COLUMN = "ordinal";
    private static final String CREATED_COLUMN = "created";
    private static final String MODIFIED_COLUMN = "modified";

    /**
     * Set only in initIdGenerators. Lifecycle rows and stage rows draw IDs from separate counters,
     * named "lifecycles" and "lifecycle_stages" in access_unique_ids, so one sequence never
     * consumes the other's values.
     */
    private RangeBasedIdGenerator lifecycleIdGenerator;
    private RangeBasedIdGenerator lifecycleStageIdGenerator;

    @Override
    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();

        // First, clean up any existing lifecycle data to start fresh
        cleanupExistingLifecycleData(connection);

        // The generators are built after the cleanup and before any insert.
        // createLifecycleForProject calls nextId on both fields, so calling it before this line
        // would hit null fields.
        initIdGenerators(connection);

        // Get all projects and ensure default project exists
        Map<String, Long> projectKeyIdMap = ProjectsMigrator.getAllProjectKeyAndId(connection);
        // The early returns below happen after the cleanup, so a skipped migration still leaves
        // both lifecycle tables empty.
        if (projectKeyIdMap.isEmpty()) {
            log.info("No projects found in database. Skipping lifecycle migration.");
            return;
        }
        log.debug("Found {} projects to process for lifecycle migration", projectKeyIdMap.size());

        // Get global environments once (environments attached to default project)
        Long defaultProjectId = projectKeyIdMap.get("default");
        // Environments stored under the project keyed "default" act as the global environments.
        // Without that project there is nothing to attach, so no lifecycle is created.
        if (defaultProjectId == null) {
            log.info("Default project not found in database. Skipping lifecycle migration.");
            return;
        }

        // Read once and reused for every project; the same list instance is passed into each
        // createLifecycleForProject call.
        List<Environment> globalEnvironments = getProjectEnvironments(connection, defaultProjectId);
        if (globalEnvironments.isEmpty()) {
            log.info("No global environments found in default project. Skipping lifecycle migration.");
            return;
        }
        log.debug("Found {} global environments: {}", globalEnvironments.size(), globalEnvironments.stream().map(Environment::name).toList());

        // Matching is by name only, not by key. A single missing predefined name aborts the whole
        // migration with IllegalStateException before any lifecycle is written.
        for (EnvironmentEntity predefinedEnv : EnvironmentUtils.PRE_DEFINED_ENV_NAMES) {
            boolean found = globalEnvironments.stream().anyMatch(env -> env.name().equals(predefinedEnv.getName()));
            if (!found) {
                log.error("Predefined environment '{}' not found in global environments", predefinedEnv.getName());
                throw new IllegalStateException("Expected predefined environment '" + predefinedEnv.getName() + "' to exist in global environments");
            }
        }


        // For each project, create one lifecycle
        log.info("Starting lifecycle creation for {} projects", projectKeyIdMap.size());
        for (var projectEntry : projectKeyIdMap.entrySet()) {
            String projectKey = projectEntry.getKey();
            Long projectId = projectEntry.getValue();
            log.debug("Processing project: {}", projectKey);

            // Stays empty for the default project, whose environments are already the global list,
            // so the default lifecycle holds only global stages and none appear twice.
            List<Environment> projectEnvironments = new ArrayList<>();

            // For non-default projects, get their own environments
            if (!"default".equals(projectKey)) {
                projectEnvironments = getProjectEnvironments(connection, projectId);
                log.debug("Found {} project-level environments for project `{}`: {}", projectEnvironments.size(), projectKey, projectEnvironments.stream().map(Environment::name).toList());
            }

            createLifecycleForProject(connection, projectId, projectEnvironments, globalEnvironments);
            log.debug("Completed lifecycle creation for project: {}", projectKey);
        }

        log.info("Successfully completed lifecycle migration for all projects");
    }

    /**
     * Deletes every row rather than only migrated ones, so a rerun starts from empty tables and
     * never yields two lifecycles for a project. Stages are removed before the lifecycles their
     * lifecycle_id refers to.
     */
    private void cleanupExistingLifecycleData(Connection connection) throws SQLException {
        log.info("Cleaning up existing lifecycle data before migration");
        
        // Delete all lifecycle stages first
        String deleteStagesSql = "DELETE FROM access_lifecycle_stages";
        try (PreparedStatement stmt = connection.prepareStatement(deleteStagesSql)) {
            int deletedStages = stmt.executeUpdate();
            log.debug("Deleted {} existing lifecycle stages", deletedStages);
        }
        
        // Delete all lifecycles
        String deleteLifecyclesSql = "DELETE FROM access_lifecycles";
        try (PreparedStatement stmt = connection.prepareStatement(deleteLifecyclesSql)) {
            int deletedLifecycles = stmt.executeUpdate();
            log.debug("Deleted {} existing lifecycles", deletedLifecycles);
        }
        
        log.info("Completed cleanup of existing lifecycle data");
    }

    /**
     * Each generator gets its own MigrationDatabaseHelper over the migration's connection. Each is
     * initialized straight after construction, before any nextId call.
     */
    private void initIdGenerators(Connection connection) throws SQLException {
        // Initialize ID generator for lifecycles
        lifecycleIdGenerator = new RangeBasedIdGenerator(
                new MigrationDatabaseHelper(connection),
                1000L,
                "access_unique_ids",
                "lifecycles",
                30);
        lifecycleIdGenerator.initialize();

        // Initialize ID generator for lifecycle stages
        lifecycleStageIdGenerator = new RangeBasedIdGenerator(
                new MigrationDatabaseHelper(connection),
                1000L,
                "access_unique_ids",
                "lifecycle_stages",
                30);
        lifecycleStageIdGenerator.initialize();
    }

    /**
     * Returns a mutable ArrayList already ordered by ordinal in SQL, or an empty list when the
     * project has no rows. createLifecycleForProject sorts the list it gets in place, so it must
     * not be unmodifiable.
     */
    private List<Environment> getProjectEnvironments(Connection connection, Long projectId) throws SQLException {
        String sql = "SELECT id, environment_key, name, ordinal FROM access_environments WHERE project_id = ? ORDER BY ordinal";
        List<Environment> environments = new ArrayList<>();
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, projectId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    environments.add(new Environment(
                            rs.getLong(ID_COLUMN),
                            rs.getString(ENVIRONMENT_KEY_COLUMN),
                            rs.getString(ENVIRONMENT_NAME_COLUMN),
                            rs.getInt(ENVIRONMENT_ORDER_COLUMN)
                    ));
                }
            }
        }
        return environments;
    }

    /**
     * Builds the full stage list in memory first, taking every ID from the generators before the
     * lifecycle row and stages are written. Example: project environments P1 (ordinal 1) and P2
     * (ordinal 0) with globals G1 (0), PROD (1) and G2 (2) give stages P2=0, P1=1, G1=2, G2=3,
     * followed by PROD with ordinal 0.
     */
    private void createLifecycleForProject(Connection connection, Long projectId,
                                           List<Environment> projectEnvironments,
                                           List<Environment> globalEnvironments) throws SQLException {
        log.debug("Creating lifecycle for project {} with {} project environments and {} global environments",
                projectId, projectEnvironments.size(), globalEnvironments.size());

        // Sort environments by ordinal to preserve order
        projectEnvironments.sort(Comparator.comparingInt(Environment::order));
        // Sorts in place, so the shared global list is re-sorted on every project. The query
        // already ordered it by the same key, so the order stays as read.
        globalEnvironments.sort(Comparator.comparingInt(Environment::order));

        long lifecycleId = lifecycleIdGenerator.nextId();
        // Taken once, so the lifecycle row and all of its stages carry the same created and
        // modified value.
        long now = ClockUtils.epochMillis();

        Environment prodEnvironment = null;

        // Pre-compute the final ordered list of PROMOTE environments:
        // 1. All project environments (sorted by ordinal)
        // 2. Global environments other than PROD, sorted by ordinal
        List<Environment> orderedEnvironments = new ArrayList<>(projectEnvironments);
        // PROD is matched by exact, case-sensitive name and held back rather than added, so it can
        // be appended after all normal stages.
        for (Environment env : globalEnvironments) {
            if ("PROD".equals(env.name())) {
                prodEnvironment = env;
                continue;
            }
            orderedEnvironments.add(env);
        }
        log.debug("Final ordered promote environments for lifecycle: {}", orderedEnvironments.stream().map(Environment::name).toList());
        List<LifecycleStage> lifecycleStages = new ArrayList<>();
        // The counter runs across project and global stages alike, so normal-stage ordinals are
        // contiguous from 0 in the merged order.
        int ordinal = 0;

        // Create stages for all PROMOTE environments (normal stages)
        for (Environment env : orderedEnvironments) {
            long stageId = lifecycleStageIdGenerator.nextId();
            lifecycleStages.add(new LifecycleStage(stageId, lifecycleId, env.id(), ordinal, now, now));
            log.debug("Created lifecycle stage {} for environment {} with ordinal {}", stageId, env.name(), ordinal);
            ordinal++;
        }

        // When no global environment is named PROD, the lifecycle gets only the normal stages and
        // a warning is logged.
        if (prodEnvironment != null) {
            // PROD is added as the release stage, with its own ordinal of 0
            Long releaseStageId = prodEnvironment.id();
            // The release stage does not continue the normal counter; it is stored with ordinal 0.
            // It is appended last, so it follows the normal stages in the batch.
            int releaseStageOrdinal = 0;

            log.debug("Setting PROD as single release stage with id {}", releaseStageId);

            // Create single release stage for PROD
            long stageId = lifecycleStageIdGenerator.nextId();
            LifecycleStage dbReleaseLifecycleStage = new LifecycleStage(
                    stageId, lifecycleId, releaseStageId, releaseStageOrdinal, now, now
            );
            lifecycleStages.add(dbReleaseLifecycleStage);

        } else {
            log.warn("No PROD environment found for project {}", projectId);
        }

        // Insert lifecycle record
        String insertLifecycleSql = "INSERT INTO " + LIFECYCLES_TABLE + " (" +
                ID_COLUMN + ", " + PROJECT_ID_COLUMN + ", " + CREATED_COLUMN + ", " + MODIFIED_COLUMN +
                ") VALUES (?, ?, ?, ?)";

        // The lifecycle row is inserted before its stages, whose lifecycle_id column refers to
        // lifecycleId.
        try (PreparedStatement stmt = connection.prepareStatement(insertLifecycleSql)) {
            stmt.setLong(1, lifecycleId);
            stmt.setLong(2, projectId);
            stmt.setLong(3, now);
            stmt.setLong(4, now);
            int rowsInserted = stmt.executeUpdate();
            log.debug("Inserted lifecycle record: {} rows affected", rowsInserted);
        }

        // Batch insert stages
        String insertStagesSql = "INSERT INTO " + LIFECYCLE_STAGES_TABLE + " (" +
                ID_COLUMN + ", " +
                LIFECYCLE_ID_COLUMN + ", " +
                STAGE_ID_COLUMN + ", " +
                ORDINAL_COLUMN + ", " +
                CREATED_COLUMN + ", " +
                MODIFIED_COLUMN +
                ") VALUES (?, ?, ?, ?, ?, ?)";

        log.debug("Batch inserting {} lifecycle stages", lifecycleStages.size());
        // The six accessors are given in the same order as the six placeholders in
        // insertStagesSql. Reordering either one would write values into the wrong columns.
        DbMigrationUtils.executeBatchUpdate(connection, insertStagesSql, lifecycleStages,
                LifecycleStage::id,
                LifecycleStage::lifecycleId,
                LifecycleStage::stageId,
                LifecycleStage::ordinal,
                LifecycleStage::created,
                LifecycleStage::modified);

        log.debug("Successfully created lifecycle {} for project {} with {} stages.",
                lifecycleId, projectId, lifecycleStages.size());
    }

    // Supporting record for environment data
    private record Environment(Long id, String key, String name, int order) {
    }

    // Supporting record for lifecycle stage data
    private record LifecycleStage(Long id, Long lifecycleId, Long stageId, int ordinal, long created, long modified) {
    }
}
