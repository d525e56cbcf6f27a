/*
 * Converts the project-admin flags of every stored project into a role mask. migrate first
 * collects the converted rows from convertProjectAdminPrivileges and only then writes each one
 * with insertConfig, so every update runs after the select's statement and result set are closed.
 * For each row whose key matches projects.%.configuration, convertConfig parses the JSON into
 * ProjectsMigrator.ProjectEntity. It sets the Project Admin role's mask from the project's two
 * manage flags and every other role's mask to 0. It then re-serializes the project and raises the
 * revision and modified time.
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
import java.util.Optional;

import lombok.Builder;
import lombok.Data;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;

@Slf4j
public class AbstractV4_26__CovertProjectAdminToRole extends BaseJavaMigration {

    public static final JsonUtils jsonUtils = JsonUtils.getInstance();

    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String KEY_COLUMN = "config_key";
    private static final String REVISION_COLUMN = "revision";
    private static final String CREATED_COLUMN = "created";
    private static final String MODIFIED_COLUMN = "modified";
    private static final String CONFIGURATION_COLUMN = "configuration";
    /**
     * In LIKE, % matches any run of characters, so each per-project key of the form
     * projects.<something>.configuration is selected; no parameters are bound.
     */
    private static final String WHERE_CLAUSE = " WHERE " + KEY_COLUMN + " LIKE 'projects.%.configuration'";
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE +
            WHERE_CLAUSE;
    private static final String ERR_INSERT_FAILED = "Failed to insert config to db";

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Converts project admin privileges to action.");
        Connection connection = context.getConnection();
        List<DbPConfig> convertedConfigList = convertProjectAdminPrivileges(connection);
        convertedConfigList.forEach(config -> insertConfig(connection, config));
    }

    private List<DbPConfig> convertProjectAdminPrivileges(Connection connection) throws SQLException, IOException {
        List<DbPConfig> convertedConfigs = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(CONFIG_SELECT)) {
            try (ResultSet resultSet = statement.executeQuery()) {
                // Every matching row is converted in turn; a parse failure in readValue throws
                // IOException and aborts the migration before any row is written.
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
        }
        return convertedConfigs;
    }

    /**
     * Mutates the passed dbConfig in place and returns it, so the returned row carries the new
     * configuration bytes, the old revision plus one, and the current epoch millis.
     */
    private Optional<DbPConfig> convertConfig(DbPConfig dbConfig) throws IOException {
        return Optional.of(jsonUtils.readValue(
                                IOUtils.toString(dbConfig.getConfiguration(), StandardCharsets.UTF_8.name()),
                                ProjectsMigrator.ProjectEntity.class))
                .map(projectEntity -> {
                    setProjectAdminManageMask(projectEntity);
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

    @SneakyThrows
    private void insertConfig(Connection connection, DbPConfig defaultProjectConfig) {
        // Issues an UPDATE matched by the row's key, binding revision, modified, configuration and
        // key in that order.
        int res = DbMigrationUtils.executeUpdate(
                connection,
                "UPDATE " + CONFIGS_TABLE + " SET " +
                        REVISION_COLUMN + "= ?, " +
                        MODIFIED_COLUMN + "= ?, " +
                        CONFIGURATION_COLUMN + "= ? WHERE " +
                        KEY_COLUMN + " = ?",
                defaultProjectConfig.getRevision(),
                defaultProjectConfig.getModified(),
                defaultProjectConfig.getConfiguration(),
                defaultProjectConfig.getKey());
        // Each key must match exactly one row; otherwise the error is logged and the migration
        // fails.
        if (res != 1) {
            log.error(ERR_INSERT_FAILED);
            throw new IllegalStateException(ERR_INSERT_FAILED);
        }
    }

    private void setProjectAdminManageMask(ProjectsMigrator.ProjectEntity projectEntity) {
        // Names are compared exactly: only a role named "Project Admin" can keep a nonzero mask,
        // and all other roles, including differently cased names, are reset to 0.
        projectEntity.getRoles().forEach((key, value) -> {
            if (key.equals("Project Admin")) {
                value.setMask(getProjectAdminRoleManageMask(projectEntity));
            } else {
                value.setMask(0L);
            }
        });
    }

    private long getProjectAdminRoleManageMask(ProjectsMigrator.ProjectEntity projectEntity) {
        return getProjectAdminRoleManageMask(projectEntity.isProjectAdminCanManageMembers(),
                projectEntity.isProjectAdminCanManageResources());
    }

    /**
     * Maps the two flags to a mask: both true gives MANAGE_MEMBERS | MANAGE_RESOURCES, one true
     * gives that action's mask alone, and both false gives 0. It is public and static, so it can
     * be called without a migration instance.
     */
    public static long getProjectAdminRoleManageMask(boolean projectAdminCanManageMembers,
            boolean projectAdminCanManageResources) {
        if (projectAdminCanManageMembers && projectAdminCanManageResources) {
            return org.jalrenor.access.server.service.projects.RoleActions.MANAGE_MEMBERS.getMask() |
                    org.jalrenor.access.server.service.projects.RoleActions.MANAGE_RESOURCES.getMask();
        } else if (projectAdminCanManageMembers) {
            return org.jalrenor.access.server.service.projects.RoleActions.MANAGE_MEMBERS.getMask();
        } else if (projectAdminCanManageResources) {
            return org.jalrenor.access.server.service.projects.RoleActions.MANAGE_RESOURCES.getMask();
        } else {
            return 0L;
        }
    }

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
