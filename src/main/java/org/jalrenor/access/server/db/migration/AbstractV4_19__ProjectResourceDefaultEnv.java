package org.jalrenor.access.server.db.migration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.Data;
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
 * Add default environment to all project resources
 *
 */
public class AbstractV4_19__ProjectResourceDefaultEnv extends BaseJavaMigration {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(AbstractV4_19__ProjectResourceDefaultEnv.class);
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();

    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String KEY_COLUMN = "config_key";
    private static final String REVISION_COLUMN = "revision";
    private static final String CREATED_COLUMN = "created";
    private static final String MODIFIED_COLUMN = "modified";
    private static final String CONFIGURATION_COLUMN = "configuration";

    private static final String CONFIG_SELECT_LIKE =
            "SELECT * FROM " + CONFIGS_TABLE + "  WHERE " + KEY_COLUMN + " LIKE '%s' ";

    private static final String ERR_INSERT_FAILED = "Failed to update `%s` config to db";


    @Override
    public void migrate(Context context) throws Exception {
        log.info("Convert role actions");

        Connection connection = context.getConnection();
        setProjectResourceDefaultEnv(connection);
    }

    private void setProjectResourceDefaultEnv(Connection connection) throws SQLException, IOException {
        try (PreparedStatement statement = connection.prepareStatement(
                String.format(CONFIG_SELECT_LIKE, CONFIG_KEY_NAME));
                ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                DbPConfig dbConfig = DbPConfig.builder()
                        .key(resultSet.getString(KEY_COLUMN))
                        .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                        .revision(resultSet.getLong(REVISION_COLUMN))
                        .created(resultSet.getLong(CREATED_COLUMN))
                        .build();
                String configuration = IOUtils.toString(dbConfig.getConfiguration(), StandardCharsets.UTF_8.name());
                Optional.ofNullable(jsonUtils.readValue(configuration,
                                ProjectsMigrator.ProjectEntity.class))
                        .ifPresent( projectEntity -> {

                            setDefaultResourceEnvironment(projectEntity);
                            String config = jsonUtils.writeValueAsString(projectEntity);
                            dbConfig.setConfiguration(config.getBytes(StandardCharsets.UTF_8));
                            dbConfig.setRevision(dbConfig.getRevision() + 1L);
                            dbConfig.setModified(ClockUtils.epochMillis());

                            updateConfig(connection, dbConfig, dbConfig.getKey());
                        });
            }
        }

    }

    private void setDefaultResourceEnvironment(ProjectsMigrator.ProjectEntity projectEntity) {
        Map<String, ProjectsMigrator.ProjectResourcesEntity> resourcesEntityMap = projectEntity.getResources();
        if(CollectionUtils.isEmpty(resourcesEntityMap)){
            return;
        }
        resourcesEntityMap.values().stream()
                .map(ProjectsMigrator.ProjectResourcesEntity::getResources)
                .filter(resources -> !CollectionUtils.isEmpty(resources))
                .flatMap(Collection::stream)
                .filter(r -> CollectionUtils.isEmpty(r.getEnvironments()))
                .forEach(projectResourceEntity ->
                projectResourceEntity.setEnvironments(Set.of("DEV")));
    }

    @SneakyThrows
    private void updateConfig(Connection connection, DbPConfig dbPConfig, String configKey) {
        // the key is read from the db, so it is bound as a parameter
        int res = DbMigrationUtils.executeUpdate(connection,
                "UPDATE " + CONFIGS_TABLE + " SET " +
                        REVISION_COLUMN + "= ?, " +
                        MODIFIED_COLUMN + "= ?, " +
                        CONFIGURATION_COLUMN + "= ? " +
                        " WHERE " + KEY_COLUMN + " = ?",
                dbPConfig.getRevision(),
                dbPConfig.getModified(),
                dbPConfig.getConfiguration(),
                configKey
        );
        if (res != 1) {
            throw new IllegalStateException(String.format(ERR_INSERT_FAILED, configKey));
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
