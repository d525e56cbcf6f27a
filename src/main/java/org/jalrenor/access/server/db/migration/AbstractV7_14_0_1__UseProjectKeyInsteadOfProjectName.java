/*
 * Renames each stored project configuration so that its key is built from the project key rather
 * than the project name. The migration runs in two passes: it first reads every matching row and
 * builds the converted records in memory, and only after that result set is closed does it update
 * each row, matching on its old key. Any unrecognised JSON fields are carried through the rewrite
 * unchanged by ProjectEntity's catch-all map.
 */
package org.jalrenor.access.server.db.migration;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;

@Slf4j
public class AbstractV7_14_0_1__UseProjectKeyInsteadOfProjectName extends BaseJavaMigration {
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();

    /**
     * The % is a SQL LIKE wildcard for the project segment, so a key such as projects.Alpha
     * Team.configuration matches.
     */
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String KEY_COLUMN = "config_key";
    private static final String REVISION_COLUMN = "revision";
    private static final String CREATED_COLUMN = "created";
    private static final String MODIFIED_COLUMN = "modified";
    private static final String CONFIGURATION_COLUMN = "configuration";
    private static final String WHERE_CLAUSE = " WHERE " + KEY_COLUMN + " LIKE '" + CONFIG_KEY_NAME + "'";
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + WHERE_CLAUSE;
    private static final String ERR_INSERT_FAILED = "Failed to insert config to db";

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Convert project name to project key");

        Connection connection = context.getConnection();
        List<DbPConfig> dbPConfigs = convertProjectKey(connection);
        dbPConfigs.forEach(dbPConfig -> insertConfig(connection, dbPConfig));
    }

    /**
     * Reads every row whose key matches the pattern. It decodes the stored UTF-8 JSON bytes and
     * collects the converted records; the modified column is not read here, because conversion
     * overwrites it.
     */
    private List<DbPConfig> convertProjectKey(Connection connection) throws SQLException, IOException {
        List<DbPConfig> dbPConfigs = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(CONFIG_SELECT);
                ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                DbPConfig dbConfig = DbPConfig.builder()
                        .key(resultSet.getString(KEY_COLUMN))
                        .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                        .revision(resultSet.getLong(REVISION_COLUMN))
                        .created(resultSet.getLong(CREATED_COLUMN))
                        .build();
                convertConfig(dbConfig).ifPresent(dbPConfigs::add);
            }
        }
        return dbPConfigs;
    }

    /**
     * A blank projectKey (null, empty or whitespace) is filled from the name. For projectKey ALPHA
     * the new key is projects.ALPHA.configuration, and a revision of 3 becomes 4. The JSON is
     * re-serialised with the key set, so the stored body and the row key agree.
     */
    private Optional<DbPConfig> convertConfig(DbPConfig dbConfig) throws IOException {
        return Optional.of(jsonUtils.readValue(IOUtils.toString(dbConfig.getConfiguration(), StandardCharsets.UTF_8.name()), ProjectEntity.class))
                .map(projectEntity -> {
                    if (StringUtils.isBlank(projectEntity.getProjectKey())) {
                        projectEntity.setProjectKey(projectEntity.getName());
                    }
                    String config = jsonUtils.writeValueAsString(projectEntity);
                    dbConfig.setNewKey(String.format("projects.%s.configuration", projectEntity.getProjectKey()));
                    dbConfig.setConfiguration(config.getBytes(StandardCharsets.UTF_8));
                    dbConfig.setRevision(dbConfig.getRevision() + 1);
                    dbConfig.setModified(ClockUtils.epochMillis());
                    return dbConfig;
                });
    }

    /**
     * SneakyThrows lets the checked SQLException from the update escape the forEach lambda in
     * migrate.
     */
    @SneakyThrows
    private void insertConfig(Connection connection, DbPConfig defaultProjectConfig) {
        String updateLocalData = "UPDATE " + CONFIGS_TABLE + " SET " +
                REVISION_COLUMN + "= ?, " +
                KEY_COLUMN + "= ?, " +
                MODIFIED_COLUMN + "= ?, " +
                CONFIGURATION_COLUMN + "= ?" +
                " WHERE " + KEY_COLUMN + " = ?";
        // The row is located by its original key, so the same statement both renames the key and
        // replaces the body. The created column is left untouched.
        int res = DbMigrationUtils.executeUpdate(connection, updateLocalData,
                defaultProjectConfig.getRevision(),
                defaultProjectConfig.getNewKey(),
                defaultProjectConfig.getModified(),
                defaultProjectConfig.getConfiguration(),
                defaultProjectConfig.getKey());
        // Any count other than exactly one, whether no row was matched or several rows share the
        // old key, aborts the migration.
        if (res != 1) {
            log.error(ERR_INSERT_FAILED);
            throw new IllegalStateException(ERR_INSERT_FAILED);
        }
    }

    /**
     * Holds one row in transit: key is the current key, newKey is the key it will be renamed to.
     * The Lombok annotations generate the accessors used above.
     */
    @Data
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    @Builder
    public static class DbPConfig {
        String key;
        byte[] configuration;
        long revision;
        long created;
        long modified;
        String newKey;
    }

    @Data
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    @Builder
    public static class ProjectEntity {
        String name;
        String projectKey;

        Map<String, Object> details;

        /**
         * Jackson calls this for each property that has no matching field. It creates the map
         * lazily, so details stays null when no such property exists.
         */
        @JsonAnySetter
        void setDetail(String key, Object value) {
            if (details == null) {
                details = new LinkedHashMap<>();
            }

            details.put(key, value);
        }

        /**
         * Writes the collected properties back as top-level JSON fields, which keeps the rewritten
         * configuration otherwise identical in content.
         */
        @JsonAnyGetter
        public Map<String, Object> getDetails() {
            return details;
        }
    }
}
