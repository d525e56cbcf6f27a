package org.jalrenor.access.server.db.migration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import lombok.Generated;
import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Add default Role Environment
 */
public class AbstractV4_20__DefaultRoleEnvironment extends BaseJavaMigration {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(AbstractV4_20__DefaultRoleEnvironment.class);
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();

    public static final String DEFAULT_ENV = "DEV";

    private static final String ROLES_KEY_NAME = "roles.v2.global.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String KEY_COLUMN = "config_key";
    private static final String REVISION_COLUMN = "revision";
    private static final String CREATED_COLUMN = "created";
    private static final String MODIFIED_COLUMN = "modified";
    private static final String CONFIGURATION_COLUMN = "configuration";

    private static final String WHERE_CLAUSE = " WHERE config_key = '%s'";

    private static final String CONFIG_SELECT =
            "SELECT * FROM " + CONFIGS_TABLE + WHERE_CLAUSE;

    private static final String ERR_INSERT_FAILED = "Failed to update `%s` config to db";


    @Override
    public void migrate(Context context) throws Exception {
        log.info("Convert role actions");

        Connection connection = context.getConnection();
        setDefaultRoleEnvironment(connection);
    }

    private void setDefaultRoleEnvironment(Connection connection) throws SQLException, IOException {
        try (PreparedStatement statement = connection.prepareStatement(
                String.format(CONFIG_SELECT, ROLES_KEY_NAME))) {
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return;
                }
                ProjectsMigrator.DbPConfig dbConfig = ProjectsMigrator.DbPConfig.builder()
                        .key(resultSet.getString(KEY_COLUMN))
                        .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                        .revision(resultSet.getLong(REVISION_COLUMN))
                        .created(resultSet.getLong(CREATED_COLUMN))
                        .build();

                String configuration = IOUtils.toString(dbConfig.getConfiguration(), StandardCharsets.UTF_8.name());
                var optionalRolesEntity = Optional.of(jsonUtils.readValue(configuration,
                                ProjectsMigrator.RolesEntity.class))
                        .map(rolesEntity -> {
                            rolesEntity.getRoles().replaceAll(this::setDefaultRoleEnvironment);
                            return rolesEntity;
                        });

                optionalRolesEntity.ifPresentOrElse(rolesEntity -> {
                            String config = jsonUtils.writeValueAsString(rolesEntity);
                            dbConfig.setConfiguration(config.getBytes(StandardCharsets.UTF_8));
                            dbConfig.setRevision(dbConfig.getRevision() + 1L);
                            dbConfig.setModified(ClockUtils.epochMillis());
                            updateConfig(connection, dbConfig, ROLES_KEY_NAME);
                        },
                        () -> log.info("Roles not persisted, nothing to migrate"));
            }
        }
    }

    private ProjectsMigrator.RoleEntity setDefaultRoleEnvironment(ProjectsMigrator.RoleEntity roleEntity) {
        if (CollectionUtils.isEmpty(roleEntity.getEnvironments())) {
            return roleEntity.toBuilder().environment(DEFAULT_ENV).build();
        }
        return roleEntity;
    }

    @SneakyThrows
    private void updateConfig(Connection connection, ProjectsMigrator.DbPConfig dbPConfig, String configKey) {
        int res = DbMigrationUtils.executeUpdate(connection,
                "UPDATE " + CONFIGS_TABLE + " SET " +
                        REVISION_COLUMN + "= ?, " +
                        MODIFIED_COLUMN + "= ?, " +
                        CONFIGURATION_COLUMN + "= ? " +
                        String.format(WHERE_CLAUSE, configKey),
                dbPConfig.getRevision(),
                dbPConfig.getModified(),
                dbPConfig.getConfiguration()
        );
        if (res != 1) {
            throw new IllegalStateException(String.format(ERR_INSERT_FAILED, configKey));
        }
    }
}
