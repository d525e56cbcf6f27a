/*
 * Reads the one config row stored under the default project configuration key, parses its JSON as
 * a project entity, turns on both project-admin management flags, and writes it back. On the
 * write, the revision goes up by one and the modified time is set to now. migrate drives the flow:
 * convertToDefault does the read and the change, and returns an empty Optional when the row is
 * missing or parses to null. Only a present result reaches insertDefaultConfig, which runs the
 * UPDATE and fails the migration unless exactly one row changed.
 */
package org.jalrenor.access.server.db.migration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import lombok.Builder;
import lombok.Data;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.db.migration.ProjectsMigrator.ProjectEntity;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;

/**
 * Set the default project configuration default values. This is required to change the new `Project admin can manage members`
 * and `Project admin can manage resources` to true for default project.
 */
@Slf4j
public class AbstractV4_14__DefaultProjectConfigurationDefaultValues extends BaseJavaMigration {
    /**
     * One shared JSON helper instance is used both to parse the stored configuration and to
     * serialize it back.
     */
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String CONFIG_KEY_NAME = "projects.default.configuration";

    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String KEY_COLUMN = "config_key";
    private static final String REVISION_COLUMN = "revision";
    private static final String CREATED_COLUMN = "created";
    private static final String MODIFIED_COLUMN = "modified";
    private static final String CONFIGURATION_COLUMN = "configuration";
    /**
     * The key is a fixed literal, so the SELECT and the later UPDATE both target the same single
     * row.
     */
    private static final String WHERE_CLAUSE = " WHERE config_key = '" + CONFIG_KEY_NAME + "'";
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + WHERE_CLAUSE;

    private static final String ERR_INSERT_FAILED = "Failed to insert default config to db under new name";

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Set default values to `default` project.");
        Connection connection = context.getConnection();
        // An absent row is not an error: the migration only logs and finishes without touching the
        // table.
        convertToDefault(connection).ifPresentOrElse(dbPConfig -> insertDefaultConfig(connection, dbPConfig), () ->
                log.info("global config not persisted in db, nothing to migrate"));
    }

    @SuppressWarnings("CheckReturnValue")
    private Optional<DbPConfig> convertToDefault(Connection connection) throws SQLException, IOException {
        try (PreparedStatement statement = connection.prepareStatement(CONFIG_SELECT);
             ResultSet resultSet = statement.executeQuery()
        ) {
            // Only the first matching row is read; with no row the method falls through to return
            // an empty Optional.
            if (resultSet.next()) {
                DbPConfig dbConfig = DbPConfig.builder()
                        .key(resultSet.getString(KEY_COLUMN))
                        .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                        .revision(resultSet.getLong(REVISION_COLUMN))
                        .created(resultSet.getLong(CREATED_COLUMN))
                        .build();

                    String configuration = IOUtils.toString(dbConfig.getConfiguration(), StandardCharsets.UTF_8.name());
                    // If the stored JSON deserializes to null the Optional stays empty and no
                    // update is issued.
                    return Optional.ofNullable(jsonUtils.readValue(configuration, ProjectEntity.class))
                            .map(projectEntity -> {
                                setDefaultValues(projectEntity);
                                return projectEntity;
                            }).map(projectEntity -> {
                                String config = jsonUtils.writeValueAsString(projectEntity);
                                dbConfig.setConfiguration(config.getBytes(StandardCharsets.UTF_8));
                                // The revision is the stored value plus one, e.g. 7 becomes 8;
                                // created is carried along in the object but the update never
                                // writes it.
                                dbConfig.setRevision(dbConfig.getRevision() + 1);
                                dbConfig.setModified(ClockUtils.epochMillis());
                                return dbConfig;
                            });
            }
        }
        return Optional.empty();
    }

    private void setDefaultValues(ProjectEntity projectEntity) {
        projectEntity.setProjectAdminCanManageMembers(true);
        projectEntity.setProjectAdminCanManageResources(true);
    }

    /**
     * SneakyThrows lets the checked SQLException from the update escape, since migrate calls this
     * method from inside a lambda.
     */
    @SneakyThrows
    private void insertDefaultConfig(Connection connection, DbPConfig defaultProjectConfig) {
        @SuppressWarnings("SqlDialectInspection")
        String updateSql = "UPDATE " + CONFIGS_TABLE + " SET " + REVISION_COLUMN + "= ?," +
                " " + MODIFIED_COLUMN + "= ?, " + CONFIGURATION_COLUMN + "= ? " + WHERE_CLAUSE;
        // The three placeholders are bound in order as revision, modified and configuration, and
        // the WHERE clause reuses the same literal key as the select.
        int res = DbMigrationUtils.executeUpdate(connection, updateSql, defaultProjectConfig.getRevision(), defaultProjectConfig.getModified(),
                defaultProjectConfig.getConfiguration());
        // Any count other than one, such as zero when the row is gone by write time, logs the
        // error and aborts the migration with an exception.
        if (res != 1) {
            String err = ERR_INSERT_FAILED;
            log.error(err);
            throw new IllegalStateException(err);
        }
    }


    /**
     * Row holder for the config table; modified is never read from the result set and is only
     * filled in just before the update.
     */
    @Data
    @Builder
    private static class DbPConfig {
        String key;
        byte[] configuration;
        long revision;
        long created;
        long modified;
    }
}
