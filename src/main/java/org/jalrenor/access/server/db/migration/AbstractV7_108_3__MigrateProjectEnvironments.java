/*
 * Creates access_environments rows from the JSON project configurations in access_platform_config,
 * leaving out the default project's configuration. migrate first sets up the id generator. It then
 * reads every matching config row, resolves that row's project through the projectKey inside its
 * JSON, and turns each environment in the project's map into a DbEnvironment. All rows are written
 * in one batch at the end. A config whose project key has no access_projects row adds no
 * environments. Each environment's created and modified values are copied from its config row.
 */
package org.jalrenor.access.server.db.migration;

import jakarta.annotation.Nonnull;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.db.entity.DbEnvironment;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.storage.id.RangeBasedIdGenerator;
import org.jalrenor.storage.util.DaoUtils;

@Slf4j
public abstract class AbstractV7_108_3__MigrateProjectEnvironments extends BaseJavaMigration {
    public static final String DEV_ENV_NAME = "DEV";
    public static final String PROD_ENV_NAME = "PROD";

    /**
     * An environment is predefined only when both its id and its name equal one of these pairs,
     * DEV/DEV or PROD/PROD. An id of DEV with any other name does not count.
     */
    public static final List<EnvironmentEntity> PRE_DEFINED_ENV_NAMES = List.of(
            EnvironmentEntity.builder().name(DEV_ENV_NAME).id(DEV_ENV_NAME).build(),
            EnvironmentEntity.builder().name(PROD_ENV_NAME).id(PROD_ENV_NAME).build()
    );

    public static final JsonUtils jsonUtils = JsonUtils.getInstance();

    private static final String ENVIRONMENTS_TABLE = "access_environments";
    private static final String CONFIG_KEY_COLUMN = "config_key";
    private static final String CONFIG_REVISION_COLUMN = "revision";
    private static final String CONFIG_CREATED_COLUMN = "created";
    private static final String CONFIG_MODIFIED_COLUMN = "modified";
    private static final String CONFIG_CONFIGURATION_COLUMN = "configuration";

    private static final String ENVIRONMENT_ID_COLUMN = "id";
    private static final String ENVIRONMENT_KEY_COLUMN = "environment_key";
    private static final String ENVIRONMENT_NAME_COLUMN = "name";
    private static final String ENVIRONMENT_DESCRIPTION_COLUMN = "description";
    private static final String ENVIRONMENT_CREATED_COLUMN = "created";
    private static final String ENVIRONMENT_MODIFIED_COLUMN = "modified";
    private static final String ENVIRONMENT_PREDEFINED_COLUMN = "predefined";
    private static final String ENVIRONMENT_PROJECT_ID_COLUMN = "project_id";
    private static final String ENVIRONMENT_ORDINAL_COLUMN = "ordinal";
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";


    private static final String CONFIGS_TABLE = "access_platform_config";
    /**
     * In LIKE, '%' matches any run of characters, so a row is selected whatever project key sits
     * between the dots, except for the default key.
     */
    private static final String WHERE_CLAUSE = " WHERE config_key LIKE 'projects.%.configuration' AND config_key != 'projects.default.configuration'";
    private static final String CONFIG_SELECT = "SELECT * FROM access_platform_config" + WHERE_CLAUSE;

    /**
     * Set by initIdGenerator at the start of migrate; createDbEnvironment draws each environment
     * id from it.
     */
    private RangeBasedIdGenerator idGeneratorService;

    @Override
    public void migrate(Context context) throws Exception {
        var connection = context.getConnection();
        initIdGenerator(connection);
        List<DbEnvironment> convertedEnvironments = getListOfConvertedEnvironments(connection);
        insertIntoTable(connection, convertedEnvironments);
    }

    private List<DbEnvironment> getListOfConvertedEnvironments(Connection connection) throws SQLException {
        List<DbEnvironment> convertedEnvironments = new ArrayList<>();
        // Each config row is converted while this result set is still open, and the project lookup
        // for that row runs its own statement on the same connection.
        try (PreparedStatement statement = connection.prepareStatement(CONFIG_SELECT);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                ProjectsMigrator.DbPConfig dbConfig = getDbPConfig(resultSet);
                convertedEnvironments.addAll(dbPConfigToDbEnvironment(connection, dbConfig));
            }
        }
        return convertedEnvironments;
    }

    private void initIdGenerator(Connection connection) throws SQLException {
        idGeneratorService = new RangeBasedIdGenerator(new MigrationDatabaseHelper(connection), 1000L,
                "access_unique_ids", "environments", 30);
        idGeneratorService.initialize();
    }

    @Nonnull
    private static ProjectsMigrator.DbPConfig getDbPConfig(ResultSet resultSet) throws SQLException {
        return ProjectsMigrator.DbPConfig.builder()
                .key(resultSet.getString(CONFIG_KEY_COLUMN))
                .configuration(resultSet.getBytes(CONFIG_CONFIGURATION_COLUMN))
                .revision(resultSet.getLong(CONFIG_REVISION_COLUMN))
                .created(resultSet.getLong(CONFIG_CREATED_COLUMN))
                .modified(resultSet.getLong(CONFIG_MODIFIED_COLUMN))
                .build();
    }

    @Nonnull
    private List<DbEnvironment> dbPConfigToDbEnvironment(Connection connection, ProjectsMigrator.DbPConfig dbPConfig) throws SQLException {
        Long projectId = getProjectIdByProjectKey(connection, dbPConfig);
        if (projectId == -1) {
            return Collections.emptyList();
        }
        return dbPConfigToDbEnvironment(dbPConfig, projectId);
    }

    /**
     * Parses the configuration JSON only to read its projectKey, then delegates to the overload
     * that takes the key.
     */
    private Long getProjectIdByProjectKey(Connection connection, ProjectsMigrator.DbPConfig dbConfig) throws SQLException {
        ProjectEntity projectEntity = jsonUtils.readValue(getConfigurationAsString(dbConfig), ProjectEntity.class);
        return getProjectIdByProjectKey(connection, projectEntity.getProjectKey());
    }

    @Nonnull
    private List<DbEnvironment> dbPConfigToDbEnvironment(ProjectsMigrator.DbPConfig dbPConfig, Long projectId) {
        ProjectEntity projectEntity = jsonUtils.readValue(getConfigurationAsString(dbPConfig), ProjectEntity.class);
        return getDbEnvironments(projectEntity.getEnvironments(), projectId, dbPConfig);
    }

    /**
     * The map keys are ignored; each entity's own id becomes environment_key. A null map yields an
     * empty list, so a project without environments adds nothing.
     */
    private List<DbEnvironment> getDbEnvironments(Map<String, EnvironmentEntity> environments, Long projectId, ProjectsMigrator.DbPConfig config) {
        List<DbEnvironment> createdEnvironments = new ArrayList<>();
        if (environments != null) {
            environments.forEach((key, environmentEntity) ->
                    createdEnvironments.add(createDbEnvironment(projectId, environmentEntity, config))
            );
        }
        return createdEnvironments;
    }

    private boolean isPredefinedEnvironment(EnvironmentEntity entity) {
        return PRE_DEFINED_ENV_NAMES.stream()
                .anyMatch(predef -> predef.getId().equals(entity.getId()) &&
                        predef.getName().equals(entity.getName()));
    }

    /**
     * Uses the entity's order as ordinal and the config row's timestamps for created and modified.
     * Description is not set on the builder.
     */
    private DbEnvironment createDbEnvironment(Long projectId, EnvironmentEntity entity, ProjectsMigrator.DbPConfig config) {
        DbEnvironment.DbEnvironmentBuilder dbEnvironmentBuilder = DbEnvironment.builder()
                .id(idGeneratorService.nextId())
                .environmentKey(entity.getId())
                .name(entity.getName())
                .ordinal(entity.getOrder())
                .created(config.created)
                .modified(config.modified)
                .predefined(isPredefinedEnvironment(entity))
                .projectId(projectId);
        return dbEnvironmentBuilder.build();
    }

    /**
     * Binds the key as a parameter and returns the first id found. When no row matches, it logs
     * the key and returns -1.
     */
    private Long getProjectIdByProjectKey(Connection connection, String key) throws SQLException {
        String sql = "SELECT id FROM access_projects WHERE project_key = ?";
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, key);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet != null) {
                    if (resultSet.next()) {
                        return resultSet.getLong(1);
                    }
                }
            }
        }
        log.info("Could not find project id for project key `{}`", key);
        return -1L;
    }
    private void insertIntoTable(Connection connection,
                                 List<DbEnvironment> dbEnvironments) throws SQLException {

        // Column names are formatted in the same order as the extractors below, and predefined is
        // stored as a byte through DaoUtils.booleanAsByte.
        DbMigrationUtils.executeBatchUpdate(
                connection,
                String.format("INSERT INTO %s(%s, %s, %s, %s, %s, %s, %s, %s, %s)" +
                                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        ENVIRONMENTS_TABLE,
                        ENVIRONMENT_ID_COLUMN,
                        ENVIRONMENT_KEY_COLUMN,
                        ENVIRONMENT_NAME_COLUMN,
                        ENVIRONMENT_DESCRIPTION_COLUMN,
                        ENVIRONMENT_CREATED_COLUMN,
                        ENVIRONMENT_MODIFIED_COLUMN,
                        ENVIRONMENT_PREDEFINED_COLUMN,
                        ENVIRONMENT_PROJECT_ID_COLUMN,
                        ENVIRONMENT_ORDINAL_COLUMN),
                dbEnvironments,
                DbEnvironment::id,
                DbEnvironment::environmentKey,
                DbEnvironment::name,
                DbEnvironment::description,
                DbEnvironment::created,
                DbEnvironment::modified,
                dbEnvironment -> DaoUtils.booleanAsByte(
                        dbEnvironment.predefined()),
                DbEnvironment::projectId,
                DbEnvironment::ordinal
        );
    }

    /**
     * Decodes the raw configuration bytes as UTF-8 text so they can be parsed as JSON.
     */
    public static String getConfigurationAsString(ProjectsMigrator.DbPConfig dbPConfig) {
        return IOUtils.toString(dbPConfig.configuration, StandardCharsets.UTF_8.name());
    }
}
