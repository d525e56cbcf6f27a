/*
 * Fills access_environments from the JSON configuration stored under the key
 * 'projects.default.configuration' in access_platform_config. migrate starts an id generator for
 * the 'environments' index type and reads the matching config rows. For each row it parses the
 * ProjectEntity, looks up the project's numeric id in access_projects by project key, and turns
 * every entry of the environments map into a DbEnvironment. Those rows are written in one batch
 * insert. It needs access_projects to already hold the project; an unknown key yields no
 * environments.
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
import org.jalrenor.access.server.db.migration.ProjectsMigrator.DbPConfig;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.storage.id.RangeBasedIdGenerator;
import org.jalrenor.storage.util.DaoUtils;

@Slf4j
public abstract class AbstractV7_108_1__MigrateEnvironmentsOnceAgain extends BaseJavaMigration {
    public static final String DEV_ENV_NAME = "DEV";
    public static final String PROD_ENV_NAME = "PROD";

    /**
     * DEV and PROD entries whose id equals their name; isPredefinedEnvironment compares both
     * fields against these. List.of makes the list unmodifiable.
     */
    public static final List<EnvironmentEntity> PRE_DEFINED_ENV_NAMES =
            List.of(EnvironmentEntity.builder().name(DEV_ENV_NAME).id(DEV_ENV_NAME).build(),
                    EnvironmentEntity.builder().name(PROD_ENV_NAME).id(PROD_ENV_NAME).build());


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


    private static final String CONFIG_KEY_NAME = "projects.default.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";
    /**
     * The pattern contains no % or _, so this LIKE acts as an exact match on that one key.
     */
    private static final String WHERE_CLAUSE = " WHERE " + CONFIG_KEY_COLUMN + " LIKE 'projects.default.configuration'";
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + WHERE_CLAUSE;

    /**
     * Set by initIdGenerator in migrate before any conversion; createDbEnvironment draws every
     * environment id from it.
     */
    private RangeBasedIdGenerator idGeneratorService;

    @Override
    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();
        // The generator must exist before getListOfConvertedEnvironments, which assigns ids during
        // conversion.
        initIdGenerator(connection);

        List<DbEnvironment> convertedEnvironments = getListOfConvertedEnvironments(connection);
        insertIntoTable(connection, convertedEnvironments);
    }

    private List<DbEnvironment> getListOfConvertedEnvironments(Connection connection) throws SQLException {
        List<DbEnvironment> convertedEnvironments = new ArrayList<>();

        try (PreparedStatement statement = connection.prepareStatement(CONFIG_SELECT);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                DbPConfig dbConfig = getDbPConfig(resultSet);
                // A config whose project is not found adds an empty list, so nothing is inserted
                // for it.
                convertedEnvironments.addAll(dbPConfigToDbEnvironment(connection, dbConfig));
            }
        }
        return convertedEnvironments;
    }

    /**
     * Same settings as the project generator, but with index type 'environments', whose
     * access_unique_ids row the projects migration deletes.
     */
    private void initIdGenerator(Connection connection) throws SQLException {
        idGeneratorService = new RangeBasedIdGenerator(
                new MigrationDatabaseHelper(connection),
                1000L,
                "access_unique_ids",
                "environments",
                30
        );
        idGeneratorService.initialize();
    }

    @Nonnull
    private static DbPConfig getDbPConfig(ResultSet resultSet) throws SQLException {
        return DbPConfig.builder()
                .key(resultSet.getString(CONFIG_KEY_COLUMN))
                .configuration(resultSet.getBytes(CONFIG_CONFIGURATION_COLUMN))
                .revision(resultSet.getLong(CONFIG_REVISION_COLUMN))
                .created(resultSet.getLong(CONFIG_CREATED_COLUMN))
                .modified(resultSet.getLong(CONFIG_MODIFIED_COLUMN))
                .build();
    }


    @Nonnull
    private List<DbEnvironment> dbPConfigToDbEnvironment(Connection connection, DbPConfig dbPConfig) throws SQLException {
        Long projectId = getProjectIdByProjectKey(connection, dbPConfig);
        // -1 is the not-found value returned by the key lookup; the Long is unboxed for this
        // comparison.
        if(projectId == -1L) {
            return Collections.emptyList();
        }
        return dbPConfigToDbEnvironment(dbPConfig, projectId);
    }

    private Long getProjectIdByProjectKey(Connection connection, DbPConfig dbConfig) throws SQLException {
        // The JSON is parsed here to get the key, and parsed again in the two-argument
        // dbPConfigToDbEnvironment to get the environments.
        ProjectEntity projectEntity = jsonUtils.readValue(getConfigurationAsString(dbConfig), ProjectEntity.class);
        return getProjectIdByProjectKey(connection, projectEntity.getProjectKey());
    }

    @Nonnull
    private List<DbEnvironment> dbPConfigToDbEnvironment(DbPConfig dbPConfig, Long projectId) {
        ProjectEntity projectEntity = jsonUtils.readValue(getConfigurationAsString(dbPConfig), ProjectEntity.class);
        return getDbEnvironments(projectEntity.getEnvironments(), projectId, dbPConfig);
    }

    private List<DbEnvironment> getDbEnvironments(Map<String, EnvironmentEntity> environments, Long projectId, DbPConfig config) {
        List<DbEnvironment> createdEnvironments = new ArrayList<>();
        // A configuration without an environments map yields an empty list. Otherwise one row is
        // built per entry, with ids assigned in the map's iteration order; the map keys themselves
        // are not used.
        if (environments != null) {
            environments.forEach((s, environmentEntity) -> createdEnvironments.add(createDbEnvironment(projectId, environmentEntity, config)));
        }
        return createdEnvironments;
    }

    private boolean isPredefinedEnvironment(EnvironmentEntity entity) {
        // Both id and name must match one entry. Id 'DEV' with name 'DEV' is predefined, but id
        // 'DEV' with name 'Development' is not. A null entity id or name simply fails the equals.
        return PRE_DEFINED_ENV_NAMES.stream().anyMatch(predef -> predef.getId().equals(entity.getId()) && predef.getName().equals(entity.getName()));
    }

    private DbEnvironment createDbEnvironment(Long projectId, EnvironmentEntity entity, DbPConfig config) {
        // environmentKey takes the entity's id and ordinal takes its order, while created and
        // modified come from the config row. Description is not set here, though the insert still
        // writes the description column.
        DbEnvironment.DbEnvironmentBuilder dbEnvironmentBuilder =
                DbEnvironment.builder()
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
     * Returns the id of the first row with that project key, or logs and returns -1 when no row
     * matches.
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

    private void insertIntoTable(Connection connection, List<DbEnvironment> dbEnvironments) throws SQLException {
        // Nine columns with extractors in matching order; only predefined is converted (to a
        // byte), and the rest are passed as built.
        DbMigrationUtils.executeBatchUpdate(connection,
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
                dbEnvironment -> DaoUtils.booleanAsByte(dbEnvironment.predefined()),
                DbEnvironment::projectId,
                DbEnvironment::ordinal);
    }

    /**
     * Decodes the stored configuration bytes as UTF-8 text for the JSON parser.
     */
    public static String getConfigurationAsString(DbPConfig dbPConfig) {
        return IOUtils.toString(dbPConfig.configuration, StandardCharsets.UTF_8.name());
    }
}
