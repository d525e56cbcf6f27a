/*
 * Flyway JDBC migration that removes, from the default project's stored JSON, every user and group
 * membership whose roles are exactly the single role "Viewer". It reads the
 * 'projects.default.configuration' row of access_platform_config with its own query and parses it
 * into a ProjectEntity. It filters the users and groups maps and writes the JSON back through
 * ProjectsMigrator.updateConfig, with the revision raised by one and a fresh modified time. When
 * no row exists or parsing gives null, nothing is written.
 */
package org.jalrenor.access.server.db.migration;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.flywaydb.core.api.migration.jdbc.JdbcMigration;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;

@Slf4j
public class AbstractV7_62_0_0__RemoveNonAdminEntitiesFromDefaultProject implements JdbcMigration {
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String CONFIG_KEY_NAME = "projects.default.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String KEY_COLUMN = "config_key";
    private static final String REVISION_COLUMN = "revision";
    private static final String CREATED_COLUMN = "created";
    private static final String CONFIGURATION_COLUMN = "configuration";
    /**
     * String.format fills %s with the config key inside the quotes, so the finished query has no
     * bind parameters.
     */
    private static final String CONFIG_SELECT =
            "SELECT * FROM " + CONFIGS_TABLE + " " +
                    " WHERE "
                    + KEY_COLUMN + " = '" + "%s' ";

    @Override
    public void migrate(Connection connection) throws Exception {
        log.info("Remove non admin entities from projects configuration.");
        removeNonAdminFromProjectsConfigurations(connection);
    }

    private void removeNonAdminFromProjectsConfigurations(Connection connection) throws SQLException {
        // Only the default project is touched; other project rows are not read.
        getDbConfiguration(connection, String.format(CONFIG_SELECT, CONFIG_KEY_NAME)).ifPresent(dbConfig -> {
            String configuration = getConfigurationAsString(dbConfig);
            Optional.ofNullable(jsonUtils.readValue(configuration, ProjectEntity.class)).ifPresent(projectEntity -> {
                removeUsersAndGroupsFromProjectsConfigurations(projectEntity);
                String config = jsonUtils.writeValueAsString(projectEntity);
                dbConfig.setConfiguration(config.getBytes(StandardCharsets.UTF_8));
                dbConfig.setRevision(dbConfig.getRevision() + 1);
                dbConfig.setModified(ClockUtils.epochMillis());
                ProjectsMigrator.updateConfig(connection, dbConfig, dbConfig.getKey());
            });
        });
    }

    private void removeUsersAndGroupsFromProjectsConfigurations(ProjectEntity projectEntity) {
        // Both maps are rebuilt rather than edited in place, keeping only the entries that pass
        // isNotViewerRole.
        projectEntity.setUsers(projectEntity.getUsers().entrySet().stream()
                .filter(this::isNotViewerRole)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));

        projectEntity.setGroups(projectEntity.getGroups().entrySet().stream()
                .filter(this::isNotViewerRole)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
    }

    private boolean isNotViewerRole(Map.Entry<String, ProjectMembership> entity) {
        List<String> entityRoles = entity.getValue().getRoles();
        // Only a role list of exactly one element equal to "Viewer" matches, case-sensitively:
        // ["Viewer"] is removed, while ["Viewer", "Admin"] or an empty list is kept.
        boolean isViewerRole = entityRoles.size() == 1 && entityRoles.contains("Viewer");
        return !isViewerRole;
    }

    /**
     * Reads only the first row and ignores any further matches. created is carried over unchanged,
     * while modified is left unset here and filled in by the caller before the update.
     */
    private Optional<ProjectsMigrator.DbPConfig> getDbConfiguration(Connection connection, String sql)
            throws SQLException {

        try (PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            if (!resultSet.next()) {
                return Optional.empty();
            }
            return Optional.of(ProjectsMigrator.DbPConfig.builder()
                    .key(resultSet.getString(KEY_COLUMN))
                    .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                    .revision(resultSet.getLong(REVISION_COLUMN))
                    .created(resultSet.getLong(CREATED_COLUMN))
                    .build());
        }
    }

    @Nonnull
    private String getConfigurationAsString(ProjectsMigrator.DbPConfig dbConfig) {
        // Decodes the stored bytes as UTF-8, the same charset used when the rewritten JSON is
        // turned back into bytes.
        return IOUtils.toString(dbConfig.getConfiguration(), StandardCharsets.UTF_8.name());
    }
}
