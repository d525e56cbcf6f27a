/*
 * Rebuilds the projects table from JSON project configurations. migrate empties the project, role,
 * resource and environment tables along with their id-range rows in access_unique_ids, and runs
 * the subclass's description statement. It then starts an id generator for projects and reads
 * every access_platform_config row whose key matches 'projects.%.configuration'. Each row's UTF-8
 * JSON is parsed into a ProjectEntity and turned into a DbProject, and the collected rows are
 * written in one batch insert. The generator lives in a field and must be initialized before
 * conversion, because getDbProject draws ids from it.
 */
package org.jalrenor.access.server.db.migration;

import jakarta.annotation.Nonnull;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.db.migration.ProjectsMigrator.DbPConfig;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.storage.id.RangeBasedIdGenerator;
import org.jalrenor.storage.util.DaoUtils;

@Slf4j
public abstract class AbstractV7_108_0__MigrateProjectsOnceAgain extends BaseJavaMigration {

    private static final String ENVIRONMENTS_TABLE = "access_environments";

    private static final String PROJECT_USERS_TABLE = "access_project_users";
    private static final String PROJECT_GROUPS_TABLE = "access_project_groups";
    public static final String DELETE_FROM = "DELETE FROM ";

    @Override
    public void migrate(Context context) throws Exception {
        // Cleanup comes first so the inserts below land in empty tables. The 'projects' row in
        // access_unique_ids is also deleted before the generator for that index type is built on
        // the same table.
        Connection connection = context.getConnection();
        cleanWholeProjectsV2(connection);
        extendProjectDescriptionLimit(connection);
        initIdGenerator(connection);

        // Conversion assigns ids, so it must follow initIdGenerator; the insert then takes all
        // converted rows at once.
        List<DbProject> convertedProjects = getListOfConvertedProjects(connection);
        insertIntoTable(connection, convertedProjects);
        log.info("Migrating projects");
    }

    /**
     * Deletes run from dependent data (role environment actions, project users and groups, roles,
     * resources) toward environments and then projects, each followed by its access_unique_ids
     * row. Keeping this order matters if the tables are linked by foreign keys.
     */
    private void cleanWholeProjectsV2(Connection connection) throws SQLException {
        // first of all, we need to clean users and groups related to project
        String deleteRolesEnvActions = DELETE_FROM + "access_role_environment_actions";
        try (PreparedStatement statement = connection.prepareStatement(deleteRolesEnvActions)) {
            statement.execute();
        }

        String deleteQueryUsers = DELETE_FROM + PROJECT_USERS_TABLE;
        try (PreparedStatement statement = connection.prepareStatement(deleteQueryUsers)) {
            statement.execute();
        }

        String deleteQueryGroups = DELETE_FROM + PROJECT_GROUPS_TABLE;
        try (PreparedStatement statement = connection.prepareStatement(deleteQueryGroups)) {
            statement.execute();
        }

        String deleteRoles = DELETE_FROM + "access_roles";
        try (PreparedStatement statement = connection.prepareStatement(deleteRoles)) {
            statement.execute();
        }

        // Only the 'roles' index row is removed here; the other index types in access_unique_ids
        // stay until their own deletes below.
        String deleteIndexForRoles = DELETE_FROM + "access_unique_ids WHERE index_type = 'roles'";
        try (PreparedStatement statement = connection.prepareStatement(deleteIndexForRoles)) {
            statement.execute();
        }


        // then we need to clean resources related to project
        String deleteResourceEnvs = DELETE_FROM + "access_project_resource_environments";
        try (PreparedStatement statement = connection.prepareStatement(deleteResourceEnvs)) {
            statement.execute();
        }

        String deleteSharedResources = DELETE_FROM + "access_project_shared_resources";
        try (PreparedStatement statement = connection.prepareStatement(deleteSharedResources)) {
            statement.execute();
        }

        String deleteResources = DELETE_FROM + "access_project_resources";
        try (PreparedStatement statement = connection.prepareStatement(deleteResources)) {
            statement.execute();
        }

        String deleteIndexForResources = DELETE_FROM + "access_unique_ids WHERE index_type = 'access_project_resources'";
        try (PreparedStatement statement = connection.prepareStatement(deleteIndexForResources)) {
            statement.execute();
        }

        // now we need to clean environments
        String deleteEnvironments = DELETE_FROM + ENVIRONMENTS_TABLE;
        try (PreparedStatement statement = connection.prepareStatement(deleteEnvironments)) {
            statement.execute();
        }

        String deleteIndexForEnvironments = DELETE_FROM + "access_unique_ids WHERE index_type = 'environments'";
        try (PreparedStatement statement = connection.prepareStatement(deleteIndexForEnvironments)) {
            statement.execute();
        }
        // now we need to clean projects

        String deleteProjects = DELETE_FROM + "access_projects";
        try (PreparedStatement statement = connection.prepareStatement(deleteProjects)) {
            statement.execute();
        }

        String deleteIndexForProjects = DELETE_FROM + "access_unique_ids WHERE index_type = 'projects'";
        try (PreparedStatement statement = connection.prepareStatement(deleteIndexForProjects)) {
            statement.execute();
        }
    }


    /**
     * Shared parser that reads each configuration blob into a ProjectEntity.
     */
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    protected static final String PROJECTS_TABLE = "access_projects";

    private static final String CONFIG_KEY_COLUMN = "config_key";
    private static final String REVISION_COLUMN = "revision";
    private static final String CREATED_COLUMN = "created";
    private static final String MODIFIED_COLUMN = "modified";
    private static final String CONFIGURATION_COLUMN = "configuration";


    private static final String ID_COLUMN = "id";
    private static final String PROJECT_KEY_COLUMN = "project_key";
    private static final String NAME_COLUMN = "name";
    protected static final String DESCRIPTION_COLUMN = "description";
    private static final String STORAGE_BYTES_COLUMN = "storage_bytes";
    private static final String STORAGE_LIMIT_COLUMN = "storage_soft_limit";
    private static final String STORAGE_NOTIFICATION_COLUMN = "storage_email_notification";
    private static final String PREDEFINED = "predefined";
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";
    /**
     * In LIKE, % matches any run of characters, dots included, so 'projects.default.configuration'
     * matches, and so do keys with deeper middle segments; the dots themselves are literal.
     */
    private static final String WHERE_CLAUSE = " WHERE " + CONFIG_KEY_COLUMN + " LIKE 'projects.%.configuration'";
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + WHERE_CLAUSE;

    /**
     * Null until initIdGenerator runs; getDbProject dereferences it for every kept project.
     */
    private RangeBasedIdGenerator idGeneratorService;

    /**
     * Executes the subclass's statement once, with no parameters, after the tables are emptied and
     * before any project is inserted.
     */
    private void extendProjectDescriptionLimit(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(getDescriptionUpdateSql())) {
            statement.execute();
        }
    }

    /**
     * Supplied by each concrete migration and run as-is by extendProjectDescriptionLimit.
     */
    protected abstract String getDescriptionUpdateSql();

    private List<DbProject> getListOfConvertedProjects(Connection connection) throws SQLException {
        List<DbProject> convertedProjects = new ArrayList<>();

        try (PreparedStatement statement = connection.prepareStatement(CONFIG_SELECT);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                DbPConfig dbConfig = getDbPConfig(resultSet);
                // Rows whose conversion yields an empty Optional, such as one with a blank project
                // key, are skipped rather than inserted.
                dbPConfigToDbProject(dbConfig).ifPresent(convertedProjects::add);
            }
        }
        return convertedProjects;
    }

    /**
     * Builds a generator over access_unique_ids for the 'projects' index type and initializes it
     * before any nextId call.
     */
    private void initIdGenerator(Connection connection) throws SQLException {
        idGeneratorService = new RangeBasedIdGenerator(
                new MigrationDatabaseHelper(connection),
                1000L,
                "access_unique_ids",
                "projects",
                30
        );
        idGeneratorService.initialize();
    }


    @Nonnull
    private Optional<DbProject> dbPConfigToDbProject(DbPConfig dbPConfig) {
        String configuration = getConfigurationAsString(dbPConfig);
        // Optional.of requires the parsed entity to be non-null; the empty case comes only from
        // map, when getDbProject returns null.
        return Optional.of(
                jsonUtils.readValue(configuration, ProjectEntity.class)
        ).map(projectEntity -> getDbProject(projectEntity, dbPConfig));
    }

    @Nonnull
    private static DbPConfig getDbPConfig(ResultSet resultSet) throws SQLException {
        // Copies the five config columns; per JDBC, getLong yields 0 when revision, created or
        // modified is SQL NULL.
        return DbPConfig.builder()
                .key(resultSet.getString(CONFIG_KEY_COLUMN))
                .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                .revision(resultSet.getLong(REVISION_COLUMN))
                .created(resultSet.getLong(CREATED_COLUMN))
                .modified(resultSet.getLong(MODIFIED_COLUMN))
                .build();
    }

    private DbProject getDbProject(ProjectEntity entity, DbPConfig config) {
        // A blank key is logged with the config key and the entity is dropped. The check comes
        // before nextId, so skipped rows consume no id.
        if (StringUtils.isBlank(entity.getProjectKey())) {
            log.warn("Project key is empty: {}", config.key);
            return null;
        }
        // created and modified come from the config row, not from the JSON. predefined is true
        // only for the exact key 'default': 'default' gives true and 'Default' gives false.
        DbProject.DbProjectBuilder dbProjectBuilder = DbProject.builder()
                .id(idGeneratorService.nextId())
                .projectKey(entity.getProjectKey())
                .name(entity.getName())
                .description(getProjectDescription(entity))
                .created(config.created)
                .modified(config.modified)
                .predefined(Objects.equals(entity.getProjectKey(), "default"));
        // Without a quota, the three storage fields stay null and insertIntoTable substitutes -1
        // and false. With one, the stored notification flag is the inverse of
        // disableEmailNotification: true becomes false, and null stays null.
        if (entity.getStorageQuota() != null) {
            dbProjectBuilder
                    .storageBytes(entity.getStorageQuota().getStorageQuotaBytes())
                    .storageSoftLimit(entity.getStorageQuota().getSoftLimit())
                    .storageEmailNotification(entity.getStorageQuota().getDisableEmailNotification() != null
                            ? !entity.getStorageQuota().getDisableEmailNotification() : null);
        }
        return dbProjectBuilder.build();
    }

    private String getProjectDescription(ProjectEntity entity) {
        // Null or blank descriptions become null. Length is checked in bytes of the platform
        // default charset, while the cut is by characters. For example, 1500 ASCII characters give
        // 1500 bytes and are cut to their first 1024 characters.
        return Optional.ofNullable(entity.getDescription()).filter(StringUtils::isNotBlank)
                .map(description -> {
                    if (description.getBytes().length > 1024) {
                        log.warn("Project description is too long for project key: {}", entity.getProjectKey());
                        return description.substring(0, Math.min(description.length(), 1024));
                    }
                    return description;
                }).orElse(null);
    }

    private void insertIntoTable(Connection connection, List<DbProject> dbProjects) throws SQLException {
        // Columns and extractors are in the same order, one per placeholder. Missing storage bytes
        // become -1, and missing soft-limit and notification flags become false. Booleans are
        // written as bytes through DaoUtils.booleanAsByte; predefined is never null because
        // getDbProject sets it from Objects.equals.
        DbMigrationUtils.executeBatchUpdate(connection,
                String.format("INSERT INTO %s(%s, %s, %s, %s, %s, %s, %s, %s, %s, %s)" +
                                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        PROJECTS_TABLE,
                        ID_COLUMN,
                        PROJECT_KEY_COLUMN,
                        NAME_COLUMN,
                        DESCRIPTION_COLUMN,
                        CREATED_COLUMN,
                        MODIFIED_COLUMN,
                        STORAGE_BYTES_COLUMN,
                        STORAGE_LIMIT_COLUMN,
                        STORAGE_NOTIFICATION_COLUMN,
                        PREDEFINED),
                dbProjects,
                DbProject::id,
                DbProject::projectKey,
                DbProject::name,
                DbProject::description,
                DbProject::created,
                DbProject::modified,
                dbProject -> Optional.ofNullable(dbProject.storageBytes()).orElse(-1L),
                dbProject -> DaoUtils.booleanAsByte(Optional.ofNullable(dbProject.storageSoftLimit()).orElse(false)),
                dbProject -> DaoUtils.booleanAsByte(Optional.ofNullable(dbProject.storageEmailNotification()).orElse(false)),
                dbProject -> DaoUtils.booleanAsByte(dbProject.predefined()));
    }


    /**
     * One row of access_projects as inserted; its fields map one to one onto the insert columns.
     */
    @Builder(toBuilder = true)
    public record DbProject(Long id, String projectKey, String name, String description, Long created, Long modified,
                            Long storageBytes, Boolean storageSoftLimit, Boolean storageEmailNotification,
                            Boolean predefined) {

    }

    /**
     * Decodes the stored configuration bytes as UTF-8 text for the JSON parser.
     */
    public static String getConfigurationAsString(DbPConfig dbPConfig) {
        return IOUtils.toString(dbPConfig.configuration, StandardCharsets.UTF_8.name());
    }

}
