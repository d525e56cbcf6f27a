/*
 * Flyway Java migration that rewrites each stored project configuration so the keys of its users
 * map are lower case. migrate first reads every config row whose key matches the LIKE pattern.
 * Each row's UTF-8 JSON blob is parsed into a ProjectsMigrator.ProjectEntity, its user keys are
 * lowered and it is serialized back. Revision and modified are updated on the same DbPConfig, and
 * insertConfig then writes each changed row back by key. All rows are read and converted before
 * the first update runs.
 */
package org.jalrenor.access.server.db.migration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;

@Slf4j
public class AbstractV4_17__ProjectUsersToLowerCase extends BaseJavaMigration {
    /**
     * One shared mapper both parses the stored blobs and serializes the rewritten entities.
     */
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();

    /**
     * In LIKE, % matches any run of characters, so keys that start with projects. and end with
     * .configuration are selected.
     */
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String KEY_COLUMN = "config_key";
    private static final String REVISION_COLUMN = "revision";
    private static final String CREATED_COLUMN = "created";
    private static final String MODIFIED_COLUMN = "modified";
    private static final String CONFIGURATION_COLUMN = "configuration";
    /**
     * The pattern is a constant, so it is put into the SQL text instead of being bound as a
     * parameter.
     */
    private static final String WHERE_CLAUSE = " WHERE " + KEY_COLUMN + " LIKE '" + CONFIG_KEY_NAME + "'";
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + WHERE_CLAUSE;
    private static final String ERR_INSERT_FAILED = "Failed to insert config to db";

    public void migrate(Context context) throws Exception {
        log.info("Convert project users to lower case.");
        Connection connection = context.getConnection();
        // The converted list is built in full, and its result set closed, before any update runs.
        // An exception from any update stops the loop and fails the migration.
        convertProjectUsernamesToLowercase(connection).forEach(dbPConfig -> insertConfig(connection, dbPConfig));
    }

    /**
     * Fills a DbPConfig from each matching row, leaving modified at 0 until conversion sets it.
     * Converted configs are collected in the order the rows come back.
     */
    private List<DbPConfig> convertProjectUsernamesToLowercase(Connection connection) throws SQLException, IOException {
        List<DbPConfig> convertedConfigs = new ArrayList<>();
        try (
                PreparedStatement statement = connection.prepareStatement(CONFIG_SELECT);
                ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                DbPConfig dbConfig = DbPConfig.builder()
                        .key(resultSet.getString(KEY_COLUMN))
                        .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                        .revision(resultSet.getLong(REVISION_COLUMN))
                        .created(resultSet.getLong(CREATED_COLUMN))
                        .build();
                convertConfig(dbConfig).ifPresent(convertedConfigs::add);
            }
        }
        return convertedConfigs;
    }

    /**
     * Decodes the blob as UTF-8, lowers the user keys and re-encodes it as UTF-8 into the same
     * DbPConfig, which is changed in place. Revision goes up by one (for example 3 becomes 4), and
     * modified is stamped with ClockUtils.epochMillis().
     */
    private Optional<DbPConfig> convertConfig(DbPConfig dbConfig) throws IOException {
        return Optional.of(jsonUtils.readValue(IOUtils.toString(dbConfig.getConfiguration(), StandardCharsets.UTF_8.name()), ProjectsMigrator.ProjectEntity.class))
                .map(projectEntity -> {
                    convertUsernameToLowerCase(projectEntity);
                    return projectEntity;
                })
                .map(projectEntity -> {
                    String config = jsonUtils.writeValueAsString(projectEntity);
                    dbConfig.setConfiguration(config.getBytes(StandardCharsets.UTF_8));
                    dbConfig.setRevision(dbConfig.getRevision() + 1);
                    dbConfig.setModified(ClockUtils.epochMillis());
                    return dbConfig;
                });
    }

    /**
     * Rebuilds the users map with every key lowered under Locale.ROOT, so the result does not
     * depend on the JVM default locale; values are carried over unchanged. If two keys differ only
     * by case, such as Alice and alice, Collectors.toMap throws IllegalStateException and the
     * migration fails.
     */
    private void convertUsernameToLowerCase(ProjectsMigrator.ProjectEntity projectEntity) {
        projectEntity.setUsers(projectEntity.getUsers()
                .entrySet()
                .stream()
                .collect(Collectors.toMap(e -> e.getKey().toLowerCase(Locale.ROOT), Map.Entry::getValue)));

    }

    /**
     * SneakyThrows lets checked exceptions from the update escape the forEach lambda in migrate.
     */
    @SneakyThrows
    private void insertConfig(Connection connection, DbPConfig defaultProjectConfig) {
        // Rows are matched by config key alone, and created is not written back.
        String updateSql = "UPDATE " + CONFIGS_TABLE + " SET " + REVISION_COLUMN + "= ?, " + MODIFIED_COLUMN + "= ?, " + CONFIGURATION_COLUMN + "= ?" + " WHERE " + KEY_COLUMN + " = ?";
        int res = DbMigrationUtils.executeUpdate(connection, updateSql,
                defaultProjectConfig.getRevision(),
                defaultProjectConfig.getModified(),
                defaultProjectConfig.getConfiguration(),
                defaultProjectConfig.getKey());
        // The returned count must be exactly 1 per key; zero or several is logged and aborts the
        // migration.
        if (res != 1) {
            log.error(ERR_INSERT_FAILED);
            throw new IllegalStateException(ERR_INSERT_FAILED);
        }
    }

    /**
     * Mutable holder for one config row; its setters let convertConfig update it in place.
     */
    @Builder
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    private static class DbPConfig {
        String key;
        byte[] configuration;
        long revision;
        long created;
        long modified;
    }
}
