/*
 * Resets the mask of every role in the global roles configuration to 0. The private
 * setDefaultRoleMask(Connection) selects the single row keyed roles.v2.global.configuration from
 * access_platform_config and returns early if that row is absent. Otherwise it parses the row's
 * UTF-8 JSON into ProjectsMigrator.RolesEntity and replaces each role with a zero-mask copy. It
 * then writes the JSON back through updateConfig, with the revision raised by one and a fresh
 * modified time.
 */
package org.jalrenor.access.server.db.migration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;

@Slf4j
public class AbstractV4_25__AddGlobalRolesMask extends BaseJavaMigration {

    public static final JsonUtils jsonUtils = JsonUtils.getInstance();

    private static final String ROLES_KEY_NAME = "roles.v2.global.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String KEY_COLUMN = "config_key";
    private static final String REVISION_COLUMN = "revision";
    private static final String CREATED_COLUMN = "created";
    private static final String MODIFIED_COLUMN = "modified";
    private static final String CONFIGURATION_COLUMN = "configuration";
    /**
     * The key is formatted straight into the SQL text as a quoted literal; only constant keys are
     * passed to it.
     */
    private static final String WHERE_CLAUSE = " WHERE " + KEY_COLUMN + " = '%s'";
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE +
            WHERE_CLAUSE;
    private static final String ERR_INSERT_FAILED = "Failed to update `%s` config to db";

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Converting roles add mask with default");
        setDefaultRoleMask(context.getConnection());

    }

    private void setDefaultRoleMask(Connection connection) throws SQLException, IOException {
        try (PreparedStatement statement = connection.prepareStatement(
                String.format(CONFIG_SELECT, ROLES_KEY_NAME))) {
            try (ResultSet resultSet = statement.executeQuery()) {
                // A missing row means there is nothing to convert, so returning leaves the
                // database untouched and the migration still succeeds.
                if (!resultSet.next()) {
                    log.info("Config {} wasn't found on DB, skipping converter", ROLES_KEY_NAME);
                    return;
                } else {
                    // modified is not read from the row; it is set just before the update.
                    ProjectsMigrator.DbPConfig dbConfig = ProjectsMigrator.DbPConfig.builder()
                            .key(resultSet.getString(KEY_COLUMN))
                            .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                            .revision(resultSet.getLong(REVISION_COLUMN))
                            .created(resultSet.getLong(CREATED_COLUMN))
                            .build();

                    String configuration = IOUtils.toString(dbConfig.getConfiguration(), StandardCharsets.UTF_8.name());
                    Optional<ProjectsMigrator.RolesEntity> optionalRolesEntity = Optional.of(jsonUtils.readValue(configuration,
                                    ProjectsMigrator.RolesEntity.class))
                            .map(rolesEntity -> {
                                // replaceAll swaps each list element in place for its rebuilt
                                // copy, so the deserialized roles list must be modifiable.
                                rolesEntity.getRoles().replaceAll(this::setDefaultRoleMask);
                                return rolesEntity;
                            });

                    optionalRolesEntity.ifPresentOrElse(rolesEntity -> {
                        String config = jsonUtils.writeValueAsString(rolesEntity);
                        dbConfig.setConfiguration(config.getBytes(StandardCharsets.UTF_8));
                        // Raising the revision marks the row as changed; for example, revision 7
                        // is written back as 8.
                        dbConfig.setRevision(dbConfig.getRevision() + 1);
                        dbConfig.setModified(ClockUtils.epochMillis());
                        updateConfig(connection, dbConfig, ROLES_KEY_NAME);
                    }, () -> log.info("Roles not persisted, nothing to migrate"));


                }
            }
        }
    }

    /**
     * Builds a copy through toBuilder with only the mask changed to 0, leaving every other role
     * field as it was.
     */
    private ProjectsMigrator.RoleEntity setDefaultRoleMask(ProjectsMigrator.RoleEntity roleEntity) {
        return roleEntity.toBuilder().mask(0L).build();
    }

    @SneakyThrows
    private void updateConfig(Connection connection, ProjectsMigrator.DbPConfig dbPConfig, String configKey) {
        int res = DbMigrationUtils.executeUpdate(
                connection,
                "UPDATE " + CONFIGS_TABLE + " SET " +
                        REVISION_COLUMN + "= ?, " +
                        MODIFIED_COLUMN + "= ?, " +
                        CONFIGURATION_COLUMN + "= ? " + String.format(WHERE_CLAUSE, configKey),
                dbPConfig.getRevision(),
                dbPConfig.getModified(),
                dbPConfig.getConfiguration());
        // Exactly one row must match the key; zero or several updated rows fail the migration with
        // IllegalStateException.
        if (res != 1) {
            throw new IllegalStateException(String.format(ERR_INSERT_FAILED, configKey));
        }
    }
}
