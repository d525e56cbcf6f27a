/*
 * Moves the project configuration stored in access_platform_config under the old key into a row
 * under the new key, rewriting its JSON on the way. migrate calls convertToDefault, which reads
 * the old row, parses it into ProjectsEntity, picks the project named "global", renames it to
 * "default" and gives every user and group member the "Project Admin" role. The result is handed
 * to doDbUpdate, which deletes the old row and then calls insertDefaultConfig. The conversion
 * reads the old row, so it has to run before the delete. All SQL runs on the connection that
 * Flyway supplies.
 */
package org.jalrenor.access.server.db.migration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;
import org.springframework.util.CollectionUtils;

@Slf4j
public class AbstractV4_12__RenameDefaultProjectConfiguration extends BaseJavaMigration {

    /**
     * One shared mapper both parses the stored JSON and serializes the renamed project.
     */
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();

    private static final String OLD_CONFIG_KEY_NAME = "projects.global.conf";
    private static final String NEW_CONFIG_KEY_NAME = "projects.default.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String KEY_COLUMN = "config_key";
    private static final String REVISION_COLUMN = "revision";
    private static final String CREATED_COLUMN = "created";
    private static final String MODIFIED_COLUMN = "modified";
    private static final String CONFIGURATION_COLUMN = "configuration";

    /**
     * Both clauses are built only from constants. WHERE_CLAUSE serves the select and the delete of
     * the old row, and WHERE_NEW_CLAUSE serves only the existence check.
     */
    private static final String WHERE_CLAUSE = " WHERE " + KEY_COLUMN + " = '" + OLD_CONFIG_KEY_NAME + "'";
    private static final String WHERE_NEW_CLAUSE = " WHERE " + KEY_COLUMN + " = '" + NEW_CONFIG_KEY_NAME + "'";
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + WHERE_CLAUSE;
    private static final String CONFIG_EXIST = "SELECT " + KEY_COLUMN + " FROM " + CONFIGS_TABLE + WHERE_NEW_CLAUSE;

    private static final String ERR_INSERT_FAILED = "Failed to insert default config to db under new name";

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Rename `global` project configuration to `default` start.");

        Connection connection = context.getConnection();

        // An empty result means there is no old row, or the old row holds no project named
        // "global". In either case nothing is written and only the info message is logged.
        convertToDefault(connection).ifPresentOrElse(
                dbPConfig -> doDbUpdate(connection, dbPConfig),
                () -> log.info("global config not persisted in db, nothing to migrate"));
    }

    private Optional<DbPConfig> convertToDefault(Connection connection) throws SQLException, IOException {
        try (PreparedStatement statement = connection.prepareStatement(CONFIG_SELECT);
             ResultSet resultSet = statement.executeQuery()) {

            // Only the first matching row is read.
            if (resultSet.next()) {
                // The modified column is not read, so the field stays 0 until it is set after the
                // conversion.
                DbPConfig dbConfig = DbPConfig.builder()
                        .key(resultSet.getString(KEY_COLUMN))
                        .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                        .revision(resultSet.getLong(REVISION_COLUMN))
                        .created(resultSet.getLong(CREATED_COLUMN))
                        .build();

                // The bytes are decoded as UTF-8 JSON. A parse failure is thrown out of migrate
                // and fails the migration.
                String configuration = IOUtils.toString(dbConfig.getConfiguration(), StandardCharsets.UTF_8.name());
                ProjectsEntity projectsEntity = jsonUtils.readValue(configuration, ProjectsEntity.class);
                // Only the "global" entry is kept. The new configuration is that one serialized
                // project entity rather than the whole projects wrapper, so other projects in the
                // list are not carried over.
                return projectsEntity.getProjects().stream()
                        .filter(projectEntity -> projectEntity.getName().equals("global"))
                        .findAny().map(projectEntity -> {
                            projectEntity.setName("default");
                            // Roles are replaced, not merged, so a member that had several roles
                            // ends up with just "Project Admin".
                            setAdmins(projectEntity.getUsers());
                            setAdmins(projectEntity.getGroups());
                            return projectEntity;
                        })
                        .map(projectEntity -> {
                            String config = jsonUtils.writeValueAsString(projectEntity);
                            dbConfig.setKey(NEW_CONFIG_KEY_NAME);
                            dbConfig.setConfiguration(config.getBytes(StandardCharsets.UTF_8));
                            // The revision is bumped by one (3 becomes 4), created is kept from
                            // the old row, and modified becomes the current time.
                            dbConfig.setRevision(dbConfig.getRevision() + 1);
                            dbConfig.setModified(ClockUtils.epochMillis());
                            return dbConfig;
                        });
            } else {
                return Optional.empty();
            }
        }
    }

    /**
     * A null or empty map is skipped. Otherwise the membership objects are changed in place, which
     * alters the project entity that is serialized next.
     */
    private void setAdmins(Map<String, ProjectMembership> members) {
        if (CollectionUtils.isEmpty(members)) {
            return;
        }

        members.values().forEach(projectMember -> projectMember.setRoles(List.of("Project Admin")));
    }

    @SneakyThrows
    private void doDbUpdate(Connection connection, DbPConfig defaultProjectConfig) {
        log.debug("Deleting old global config from db.");
        // The delete must affect exactly one row. With 0 or several rows it throws before anything
        // is inserted.
        int res = DbMigrationUtils.executeUpdate(connection,
                "DELETE FROM " + CONFIGS_TABLE + WHERE_CLAUSE);
        if (res != 1) {
            log.error("Failed to delete old `global` config from db (in " + CONFIGS_TABLE
                    + " table where config_name = {}).", OLD_CONFIG_KEY_NAME);
            throw new IllegalStateException("Failed to delete old `global` project config from db");
        }

        insertDefaultConfig(connection, defaultProjectConfig);

        log.info("`global` config migrated successfully into `default.");
    }

    private void insertDefaultConfig(Connection connection, DbPConfig defaultProjectConfig) throws SQLException {
        // If a row under the new key already exists, the insert is skipped and that row is left as
        // is. The converted data is then not written, and the old row is already gone.
        if (!defaultConfigExist(connection)) {
            int res = DbMigrationUtils.executeUpdate(connection,
                    String.format("INSERT INTO %s (%s, %s, %s, %s, %s)  VALUES (?, ?, ?, ?, ?)", CONFIGS_TABLE,
                            KEY_COLUMN, REVISION_COLUMN, CREATED_COLUMN, MODIFIED_COLUMN, CONFIGURATION_COLUMN),
                    defaultProjectConfig.getKey(),
                    defaultProjectConfig.getRevision(),
                    defaultProjectConfig.getCreated(),
                    defaultProjectConfig.getModified(),
                    defaultProjectConfig.getConfiguration());

            if (res != 1) {
                log.error(ERR_INSERT_FAILED);
                throw new IllegalStateException(ERR_INSERT_FAILED);
            }
        }
    }

    /**
     * Returns true as soon as one row exists under the new key.
     */
    private boolean defaultConfigExist(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(CONFIG_EXIST);
             ResultSet resultSet = statement.executeQuery()) {
            return resultSet.next();
        }
    }

    /**
     * Mutable holder for one config row. convertToDefault fills it through the builder and then
     * overwrites it with setters, and the insert reads it back in column order.
     */
    @Data
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    @Builder
    private static class DbPConfig {
        String key;
        byte[] configuration;
        long revision;
        long created;
        long modified;
    }

    /**
     * Only projects is used. version is parsed but not read here.
     */
    @Value
    private static class ProjectsEntity {
        int version;
        List<ProjectsMigrator.ProjectEntity> projects;
    }
}
