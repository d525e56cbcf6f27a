/*
 * Migrates stored access-control configuration: the global roles JSON and each project JSON in the
 * access_platform_config table, plus rows of the access_roles and access_role_environment_actions
 * tables. It also edits the same shapes inside an import JSON held in memory as maps. migrateRoles
 * drives the database path: convertRoleActions reads and rewrites the global roles row against the
 * roles in CannedRoles, then addRolesToProjects merges the resulting roles into every matching
 * project row. Config rows are carried as DbPConfig, parsed with the shared jsonUtils into the
 * nested entity types, changed, and written back through updateConfig with the revision bumped and
 * the modified time set. The add*Actions* methods walk the plain maps of an import config and hand
 * each Project Admin environment action to a consumer supplied by the caller.
 */
package org.jalrenor.access.server.db.migration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.Singular;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.storage.util.DaoUtils;
import org.springframework.util.CollectionUtils;

/**
 * Helpers for migrating projects and roles configuration.
 */
@Slf4j
public final class ProjectsMigrator {

    /**
     * Private so the class, which holds only static helpers and nested types, cannot be
     * instantiated.
     */
    private ProjectsMigrator() {
    }

    /**
     * Shared JSON reader and writer used on the database path to parse and re-serialize the
     * configuration blobs.
     */
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    /**
     * SQL LIKE pattern rather than a format string: the % matches any middle segment, so once
     * formatted into CONFIG_SELECT_LIKE it selects keys such as projects.alpha.configuration.
     */
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    /**
     * Config key of the single row that holds the global roles JSON; also exposed as
     * GLOBAL_ROLES_CONFIG_NAME.
     */
    private static final String ROLES_KEY_NAME = "roles.v2.global.configuration";
    /**
     * Table holding one JSON configuration per config_key row, with the revision, created and
     * modified bookkeeping columns named below.
     */
    private static final String CONFIGS_TABLE = "access_platform_config";
    public static final String KEY_COLUMN = "config_key";
    /**
     * Incremented by one on every rewrite made through this class.
     */
    private static final String REVISION_COLUMN = "revision";
    private static final String CREATED_COLUMN = "created";
    private static final String MODIFIED_COLUMN = "modified";
    /**
     * Column holding the JSON as bytes; readers here decode it as UTF-8 and writers encode it the
     * same way.
     */
    public static final String CONFIGURATION_COLUMN = "configuration";
    /**
     * Appended to a SELECT or UPDATE with the key substituted by String.format, so the key is
     * placed directly in the SQL text between single quotes.
     */
    private static final String WHERE_CLAUSE = " WHERE " + KEY_COLUMN + " = '%s'";
    /**
     * Selects the row for one exact key; used with ROLES_KEY_NAME to read the global roles.
     */
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + WHERE_CLAUSE;
    /**
     * Selects every row whose key matches a LIKE pattern; with CONFIG_KEY_NAME this yields all
     * project configurations.
     */
    private static final String CONFIG_SELECT_LIKE = "SELECT * FROM " + CONFIGS_TABLE + " " + " WHERE config_key LIKE '%s' ";
    /**
     * Message for updateConfig when the UPDATE does not change exactly one row.
     */
    private static final String ERR_INSERT_FAILED = "Failed to update `%s` config to db";


    /**
     * Per-environment action masks of a role: one row per role_id and environment_id pair.
     */
    private static final String ROLE_ENV_ACTIONS_TABLE = "access_role_environment_actions";
    /**
     * Bound with a single role id; read by getEnvironmentActionsForRole.
     */
    public static final String SELECT_ENV_ACTIONS_FOR_ROLE = "SELECT " +
            "role_id, environment_id, actions " +
            "FROM " +
            ROLE_ENV_ACTIONS_TABLE +
            " WHERE role_id = ?";

    /**
     * Parameters are the new actions mask first, then the role id and environment id that identify
     * the row.
     */
    private static final String UPDATE_ENV_ACTIONS_FOR_ROLE = "UPDATE " +
            ROLE_ENV_ACTIONS_TABLE +
            " SET actions = ? " +
            "WHERE role_id = ? AND environment_id = ?";

    /**
     * Table of role rows that toDbRole builds and insertRole writes.
     */
    private static final String ROLES_TABLE = "access_roles";
    /**
     * Looks up roles by exact name across all projects; getProjectAdminRoles binds Project Admin.
     */
    private static final String SELECT_ROLE = "SELECT id, role_key, name, description, created, modified, actions, predefined, project_id " +
            "FROM " +
            ROLES_TABLE +
            " WHERE name = ?";

    /**
     * Plain Jackson mapper, used by addActionsToRole to turn typed environment actions back into
     * maps.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Matched against whole config keys, where each dot matches any character and .* any run, so
     * projects.alpha.configuration matches while roles.v2.global.configuration does not.
     */
    public static final Pattern PROJECTS_CONFIGURATION = Pattern.compile("projects.*.configuration");

    /**
     * Public name for the global roles key, compared against import entries in
     * addRoleActionsToProjectAndProjectAdminRoleV1.
     */
    public static final String GLOBAL_ROLES_CONFIG_NAME = ROLES_KEY_NAME;


    /**
     * One row of access_platform_config. The readers here fill key, configuration, revision and
     * created but not modified, which stays 0 until a writer sets it just before updateConfig.
     */
    @Data
    @Builder
    public static class DbPConfig {
        String key;
        byte[] configuration;
        long revision;
        long created;
        long modified;
    }

    /**
     * One access_roles row; id and project_id are read with getLong, so a SQL NULL arrives as 0.
     */
    @Builder(toBuilder = true)
    public record DbRole(Long id,
                         String roleKey,
                         String name,
                         String description,
                         Long created,
                         Long modified,
                         Long projectId,
                         Long actions,
                         boolean predefined) {
    }

    /**
     * One access_role_environment_actions row: the actions mask a role has in one environment.
     */
    @Builder(toBuilder = true)
    public record DbEnvironmentActions(Long roleId,
                                       Long environmentId,
                                       Long actions) {
    }

    /**
     * This function migrate roles.v2.global.configuration config value to new version and persists the updated value
     * in DB, then adds the roles to all projects.
     * @param connection DB connection
     * @param roleConvertor Converts a role into a builder of its migrated form
     * @param usePerEnvActions Whether canned roles keep their per environment actions
     * @param convertCustomRoles Whether canned roles are converted
     * @throws IOException If the migration fails
     * @throws SQLException If there is an issue with the database
     */
    public static void migrateRoles(Connection connection,
                                    Function<RoleEntity, RoleEntity.RoleEntityBuilder> roleConvertor,
                                    boolean usePerEnvActions,
                                    boolean convertCustomRoles) throws IOException, SQLException {
        log.info("Convert role actions");
        // The builder-returning converter is composed with build so convertRoleActions gets a
        // plain RoleEntity-to-RoleEntity operator, while addRolesToProjects keeps the builder form
        // so it can add a default environment before building.
        RolesEntity rolesEntity = convertRoleActions(
                connection,
                roleEntity -> roleConvertor.andThen(RoleEntity.RoleEntityBuilder::build).apply(roleEntity),
                usePerEnvActions,
                convertCustomRoles);

        // Runs after the global row is rewritten because projects receive the roles returned by
        // that step, including canned roles appended there.
        addRolesToProjects(connection, rolesEntity, roleConvertor);
    }

    /**
     * This method handles the migration of role actions as part of the overall migration process.
     * It retrieves the existing role configurations from the database, converts the role actions,
     * and updates the configurations as needed.
     *
     * @param connection             The database connection.
     * @param roleConverter          The converter function for custom roles.
     * @param rolesPerEnvironmentActions  Flag indicating whether environment role actions are being migrated.
     * @param convertCanned Flag indicating whether canned roles are being migrated.
     *
     * @return RolesEntity containing the updated role configurations.
     * @throws SQLException If there is an issue with the database.
     */
    private static RolesEntity convertRoleActions(Connection connection,
                                                    UnaryOperator<RoleEntity> roleConverter,
                                                    boolean rolesPerEnvironmentActions,
                                                    boolean convertCanned) throws SQLException {
        // Reads the single global roles row; the key is formatted into the SQL text.
        try (PreparedStatement statement = connection.prepareStatement(
                String.format(CONFIG_SELECT, ROLES_KEY_NAME));
             ResultSet resultSet = statement.executeQuery()) {
            // Canned roles already in their target shape, keyed by name; toMap would throw on a
            // repeated name, and the nine canned names are distinct.
            Map<String, RoleEntity> roleMap = CannedRoles.LEGACY_CANNED_ROLES.stream()
                    .map(r->convertCannedRoles(r, rolesPerEnvironmentActions, convertCanned))
                    .collect(Collectors.toMap(RoleEntity::getName, Function.identity()));

            // With no global roles row, only the canned roles are returned and nothing is written.
            if (!resultSet.next()) {
                return RolesEntity.builder().roles(roleMap.values()).build();
            }

            // modified is not read because it is replaced before the row is written back.
            DbPConfig dbConfig = DbPConfig.builder()
                    .key(resultSet.getString(KEY_COLUMN))
                    .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                    .revision(resultSet.getLong(REVISION_COLUMN))
                    .created(resultSet.getLong(CREATED_COLUMN))
                    .build();

            // Same UTF-8 decoding as getConfigurationAsString.
            String configuration = IOUtils.toString(dbConfig.getConfiguration(), StandardCharsets.UTF_8.name());

            // Edits the parsed roles list in place, so the deserialized list must be mutable.
            Optional<RolesEntity> optionalRolesEntity = Optional.of(jsonUtils.readValue(configuration, RolesEntity.class))
                    .map(rolesEntity -> {
                        // Example: stored roles Viewer (predefined), Old Role (predefined, not
                        // canned) and My Role (custom) become canned Viewer and converted My Role,
                        // then every other canned role is appended; Old Role is dropped.
                        List<RoleEntity> roles = rolesEntity.getRoles();
                        // Remove predefined roles that are not part of this migration scope.
                        roles.removeIf(roleEntity->RoleType.PREDEFINED == roleEntity.getType() &&
                                !roleMap.containsKey(roleEntity.getName()));
                        // Convert custom roles and replace all other roles with their canned form.
                        roles.replaceAll(roleEntity -> RoleType.CUSTOM == roleEntity.getType() ?
                                roleConverter.apply(roleEntity) :
                                roleMap.get(roleEntity.getName()));
                        // Add any missing predefined roles to global roles.
                        Set<String> currenRoleNames = roles.stream().map(RoleEntity::getName).collect(Collectors.toSet());
                        // Appends canned roles the stored config lacked, so each canned name is
                        // present afterwards; a stored role that already has a canned name blocks
                        // the canned copy.
                        roleMap.entrySet()
                                .stream()
                                .filter(e -> !currenRoleNames.contains(e.getKey()))
                                .forEach(e -> roles.add(e.getValue()));
                        return rolesEntity;
                    });

            // Persists the rewritten roles: re-serialize, bump the revision by one, stamp
            // modified, then update the row by its key.
            optionalRolesEntity.ifPresentOrElse(
                    rolesEntity -> {
                        String config = jsonUtils.writeValueAsString(rolesEntity);
                        dbConfig.setConfiguration(config.getBytes(StandardCharsets.UTF_8));
                        dbConfig.setRevision(dbConfig.getRevision() + 1);
                        dbConfig.setModified(ClockUtils.epochMillis());
                        // updateConfig throws unless exactly one row changes, which ends the
                        // migration with that exception.
                        updateConfig(connection, dbConfig, ROLES_KEY_NAME);
                    },
                    () -> log.info("Roles not persisted, nothing to migrate"));
            // The rewritten entity is returned so addRolesToProjects works from the same roles
            // that were stored.
            return optionalRolesEntity.orElseGet(() -> RolesEntity.builder().roles(roleMap.values()).build());
        }
    }

    @SneakyThrows
    static void updateConfig(Connection connection, DbPConfig dbPConfig, String configKey) {
        // Revision, modified time and the JSON bytes are bound in that order; the key goes into
        // the WHERE text.
        int res = DbMigrationUtils.executeUpdate(
                connection,
                "UPDATE " + CONFIGS_TABLE + " SET " +
                        REVISION_COLUMN + "= ?, " +
                        MODIFIED_COLUMN + "= ?, " +
                        CONFIGURATION_COLUMN + "= ? " +
                        String.format(WHERE_CLAUSE, configKey),
                dbPConfig.getRevision(),
                dbPConfig.getModified(),
                dbPConfig.getConfiguration());
        // Zero rows means no row has this key and more than one means the key is shared; both
        // abort.
        if (res != 1) {
            throw new IllegalStateException(String.format(ERR_INSERT_FAILED, configKey));
        }
    }

    /**
     * This method handles the part of the migration that involves adding roles to projects.
     * It retrieves the existing project configurations from the database and adds roles as needed.
     *
     * @param connection              The database connection.
     * @param rolesEntity             Roles entity updated from DB.
     * @param roleConverter           The converter function for the project roles.
     * @throws SQLException            If there is an issue with the database.
     */
    private static void addRolesToProjects(Connection connection,
                                             RolesEntity rolesEntity,
                                             Function<RoleEntity, RoleEntity.RoleEntityBuilder> roleConverter) throws SQLException {
        // Create a map from the list of roles for quick access
        Map<String, RoleEntity> roleEntityMap = rolesEntity.getRoles().stream()
                .map(roleEntity -> {
                    // Each global role gets environment DEV when it has none, so a role carried
                    // only as environmentActions also lists DEV as an environment.
                    RoleEntity.RoleEntityBuilder roleEntityBuilder = roleEntity.toBuilder();
                    // Set environments to DEV for any global roles missing environments.
                    if(CollectionUtils.isEmpty(roleEntity.getEnvironments())) {
                        roleEntityBuilder.environment("DEV");
                    }
                    return roleEntityBuilder.build();
                })
                .collect(Collectors.toMap(RoleEntity::getName, Function.identity()));

        // Prepare the SQL statement
        try (PreparedStatement statement = connection.prepareStatement(
                String.format(CONFIG_SELECT_LIKE, CONFIG_KEY_NAME));
             ResultSet resultSet = statement.executeQuery()) {
            // Iterate over the projects
            while (resultSet.next()) {
                // Same row mapping as convertRoleActions; modified is only set just before the
                // write.
                DbPConfig dbConfig = DbPConfig.builder()
                        .key(resultSet.getString(KEY_COLUMN))
                        .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                        .revision(resultSet.getLong(REVISION_COLUMN))
                        .created(resultSet.getLong(CREATED_COLUMN))
                        .build();

                String configuration = getConfigurationAsString(dbConfig);

                // Every matched project row is rewritten and its revision bumped, even when its
                // roles end up equal to the global set.
                Optional.of(jsonUtils.readValue(configuration, ProjectEntity.class)).ifPresent(projectEntity -> {
                    // Copy the map of roles to avoid modifying the original map
                    Map<String, RoleEntity> rolesMap = Maps.newHashMap(roleEntityMap);
                    // Starts from all global roles, then project roles override them by name. A
                    // project role survives only if it is custom or shares a name with a global
                    // role, so any other predefined or admin role of the project is dropped. The
                    // new map is keyed by role name, whatever keys the project used.
                    if (!CollectionUtils.isEmpty(projectEntity.getRoles())) {
                        // Convert the roles in the map to the new roles and add them
                        projectEntity.getRoles().values().stream()
                                .filter(roleEntity ->
                                        roleEntity.getType() == RoleType.CUSTOM ||
                                        rolesMap.containsKey(roleEntity.getName())
                                )
                                .map(roleEntity -> {
                                    // The converter returns a builder so a missing environment
                                    // list can be checked here before build; an empty or unset
                                    // list gets DEV, as with the global roles.
                                    RoleEntity.RoleEntityBuilder roleEntityBuilder = roleConverter.apply(roleEntity);
                                    if(CollectionUtils.isEmpty(roleEntityBuilder.environments)) {
                                        roleEntityBuilder.environment("DEV");
                                    }
                                    return roleEntityBuilder.build();
                                })
                                .forEach(role -> rolesMap.put(role.getName(), role));
                    }

                    // Update the project roles and save to the database
                    projectEntity.setRoles(rolesMap);
                    String config = jsonUtils.writeValueAsString(projectEntity);
                    dbConfig.setConfiguration(config.getBytes(StandardCharsets.UTF_8));
                    // Same write-back as the global row: revision plus one, modified set to now,
                    // updated by this row's key.
                    dbConfig.setRevision(dbConfig.getRevision() + 1);
                    dbConfig.setModified(ClockUtils.epochMillis());
                    // Each project row is written while the SELECT's result set is still open on
                    // the same connection.
                    updateConfig(connection, dbConfig, dbConfig.getKey());
                });
            }
        }
    }

    /**
     * Retrieves a map of project keys to their respective IDs from the database.
     *
     * @param connection The database connection.
     * @return A map where the keys are project keys and the values are their IDs.
     * @throws SQLException If there is an issue with the database.
     */
    static Map<String, Long> getAllProjectKeyAndId(Connection connection) throws SQLException {
        // Create a map to hold the IDs
        Map<String, Long> ids = new HashMap<>();

        // Prepare the SQL statement
        String sql = "SELECT id, project_key FROM access_projects";
        // A repeated project_key keeps the id of the row read last.
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            // Iterate over the result set
            while (resultSet.next()) {
                // Put the project key and ID into the map
                ids.put(resultSet.getString("project_key"), resultSet.getLong("id"));
            }
        }

        // Return the map of IDs
        return ids;
    }

    /**
     * Retrieves a map of environment names to their respective IDs from the database.
     *
     * @param connection The database connection.
     * @return A map where the keys are environment names and the values are their IDs.
     * @throws SQLException If there is an issue with the database.
     */
    static Map<String, Long> getAllEnvironmentNameAndId(Connection connection) throws SQLException {
        // Create a map to hold the IDs
        Map<String, Long> ids = new HashMap<>();

        // Prepare the SQL statement
        String sql = "SELECT id, environment_key FROM access_environments";
        // Environment keys come from all projects, so one key used by several projects maps to the
        // id of whichever of those rows is read last.
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            // Iterate over the result set
            while (resultSet.next()) {
                // Put the environment name and ID into the map
                ids.put(resultSet.getString("environment_key"), resultSet.getLong("id"));
            }
        }

        // Return the map of IDs
        return ids;
    }

    /**
     * Turns a canned role into the RoleEntity shape chosen by the two flags, copying name,
     * description and type in every case.
     */
    public static RoleEntity convertCannedRoles(NewRoleEntity roleEntity,
                                                boolean usePerEnvActions,
                                                boolean convertCustomRoles) {
        RoleEntity.RoleEntityBuilder builder = RoleEntity.builder()
                .name(roleEntity.getName())
                .description(roleEntity.getDescription())
                .type(roleEntity.getType());

        // With convertCustomRoles false, the per-environment actions and the top-level mask are
        // kept as they are.
        if(!convertCustomRoles) {
            builder.environmentActions(roleEntity.getEnvironmentActions())
                    .mask(roleEntity.getMask());
        } else if (usePerEnvActions) {
            // Per-environment actions are kept; the top-level mask stays at 0 because the builder
            // never sets it on this branch.
            builder.environmentActions(roleEntity.getEnvironmentActions());
        } else {
            // Flattened form: the environment names become the environments list and the first
            // environment's mask becomes the single mask. Example: Application Admin with DEV and
            // PROD yields environments [DEV, PROD] and mask APPLICATION_ADMIN. get(0) needs at
            // least one environment action; each canned role has one.
            builder.environments(roleEntity.getEnvironmentActions()
                            .stream()
                            .map(EnvironmentRoleEntity::getName)
                            .collect(Collectors.toList()))
                    .mask(roleEntity.getEnvironmentActions().get(0).getMask());
        }

        return builder.build();
    }

    /**
     * Role as written into the global roles JSON and each project JSON, holding a list of
     * environment names that share one mask, per-environment masks, or both.
     */
    @Builder(toBuilder = true)
    @Data
    public static class RoleEntity {
        private String name;
        private String description;
        private RoleType type;
        @Singular
        private List<String> environments;
        @Singular
        private List<EnvironmentRoleEntity> environmentActions;
        /**
         * Bit set of RoleActions masks, combined with OR.
         */
        private long mask;

        private static long setActionEnabled(long mask, RoleActions roleAction) {
            return mask | roleAction.getMask();
        }

        /**
         * ORs the masks of all listed actions; a null or empty list gives 0. Example: actions with
         * masks 1 and 4 give 5. The AtomicLong only serves as a holder the lambda can update.
         */
        public static long fromRoleActionsList(List<RoleActions> actions) {
            if (CollectionUtils.isEmpty(actions)) {
                return 0;
            }
            AtomicLong maskResult = new AtomicLong();
            actions.forEach(action -> maskResult.set(RoleEntity.setActionEnabled(maskResult.get(), action)));

            return maskResult.get();
        }

        /**
         * Enabling ORs the action's bits in; disabling clears exactly those bits with AND NOT and
         * leaves the rest. Example: mask 5 with an action of mask 4 disabled becomes 1.
         */
        public void setAction(RoleActions roleAction, boolean enabled) {
            if (enabled) {
                setMask(setActionEnabled(getMask(), roleAction));
            } else {
                setMask(getMask() & ~roleAction.getMask());
            }
        }

        /**
         * True when any bit of the action's mask is set in this role's mask, not necessarily all
         * of them.
         */
        public boolean isActionSet(RoleActions roleAction) {
            return (getMask() & roleAction.getMask()) > 0;
        }
    }

    /**
     * Role in the per-environment form used by the canned roles, imports and NewProjectEntity:
     * each EnvironmentRoleEntity carries its own mask, and mask is a separate top-level value that
     * toDbRole stores as the role's actions.
     */
    @Data
    @Builder(toBuilder = true)
    public static class NewRoleEntity {
        private String name;
        private String description;
        private RoleType type;
        @Singular
        private List<EnvironmentRoleEntity> environmentActions;
        long mask;
    }

    /**
     * Actions of a role in one named environment; insertRole matches name against environment_key.
     */
    @Data
    @Builder(toBuilder = true)
    public static class EnvironmentRoleEntity {
        String id;
        String name;
        long mask;

        /**
         * Same bit rules as RoleEntity.setAction, applied to this environment's mask only.
         */
        public void setAction(RoleActions roleAction, boolean enabled) {
            if (enabled) {
                setMask(setActionEnabled(getMask(), roleAction));
            } else {
                setMask(getMask() & ~roleAction.getMask());
            }
        }

        public boolean isActionSet(RoleActions roleAction) {
            return (getMask() & roleAction.getMask()) > 0;
        }


        private static long setActionEnabled(long mask, RoleActions roleAction) {
            return mask | roleAction.getMask();
        }

        /**
         * Same OR fold as RoleEntity.fromRoleActionsList, returning 0 for a null or empty list.
         */
        public static long fromRoleActionsList(List<RoleActions> actions) {
            if (CollectionUtils.isEmpty(actions)) {
                return 0;
            }
            AtomicLong maskResult = new AtomicLong();
            actions.forEach(action -> maskResult.set(EnvironmentRoleEntity.setActionEnabled(maskResult.get(), action)));
            return maskResult.get();
        }
    }

    /**
     * Decodes the stored JSON bytes as UTF-8, the charset the writers here encode with.
     */
    @Nonnull
    public static String getConfigurationAsString(DbPConfig dbConfig) {
        return IOUtils.toString(dbConfig.getConfiguration(), StandardCharsets.UTF_8.name());
    }

    /**
     * Runs the caller's SQL as given and maps only the first row; further rows are ignored and no
     * row gives an empty Optional. The SQL must return the config_key, configuration, revision and
     * created columns.
     */
    public static Optional<DbPConfig> getSingleDbConfiguration(Connection connection, String sql) throws SQLException {

        try (PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {

            if (resultSet.next()) {
                return Optional.of(DbPConfig.builder()
                        .key(resultSet.getString(KEY_COLUMN))
                        .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                        .revision(resultSet.getLong(REVISION_COLUMN))
                        .created(resultSet.getLong(CREATED_COLUMN))
                        .build());
            }
        }

        return Optional.empty();
    }

    public static Set<DbPConfig> getDbConfiguration(Connection connection, String sql) throws SQLException {

        try (PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {

            Set<DbPConfig> configs = Sets.newHashSet();

            while (resultSet.next()) {
                configs.add(DbPConfig.builder()
                        .key(resultSet.getString(KEY_COLUMN))
                        .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                        .revision(resultSet.getLong(REVISION_COLUMN))
                        .created(resultSet.getLong(CREATED_COLUMN))
                        .build());
            }

            return configs;
        }
    }

    /**
     * JSON shape of the global roles row: an object whose roles list holds RoleEntity values.
     */
    @Data
    @Builder
    public static class RolesEntity {
        @Singular
        private List<RoleEntity> roles;
    }

    /**
     * Same wrapper for roles in the per-environment NewRoleEntity form.
     */
    @Data
    @Builder
    public static class NewRolesEntity {
        @Singular
        private List<NewRoleEntity> roles;
    }

    /**
     * Immutable set of a project's resources, stored per entry in ProjectEntity.resources.
     */
    @Value
    @Builder
    public static class ProjectResourcesEntity {
        @Singular
        private Set<ProjectResourceEntity> resources;
    }

    /**
     * Quota nested in ProjectEntity; NewProjectEntity uses the model-package StorageQuotaEntity
     * with the same simple name instead.
     */
    @Data
    @Builder
    public static class StorageQuotaEntity {
        long storageQuotaBytes;
        boolean softLimit;
    }

    /**
     * Project JSON as read and rewritten by addRolesToProjects, where its roles map is replaced
     * wholesale and keyed by role name.
     */
    @Data
    @Builder
    public static class ProjectEntity {
        String name;
        String description;

        @Singular(value = "role")
        Map<String, RoleEntity> roles;

        @Singular
        Map<String, ProjectMembership> users;
        @Singular
        Map<String, ProjectMembership> groups;
        @Singular
        Map<String, ProjectResourcesEntity> resources;

        boolean projectAdminCanManageMembers;
        boolean projectAdminCanManageResources;
        boolean projectAdminCanManageSecurityAssets;
        boolean projectAdminCanIndexResources;

        boolean projectAdminCanAllowIgnoreRules;

        long storageQuotaBytes;
        StorageQuotaEntity storageQuota;

        String projectKey;
    }

    /**
     * Project JSON in the per-environment role form, read by addActionsToProject. Its resources
     * and storage quota use the model-package types, not the nested ProjectResourcesEntity and
     * StorageQuotaEntity of the same simple names.
     */
    @Data
    @Builder(toBuilder = true)
    public static class NewProjectEntity {
        String name;
        String description;

        @Singular(value = "role")
        Map<String, NewRoleEntity> roles;

        @Singular
        Map<String, ProjectMembership> users;
        @Singular
        Map<String, ProjectMembership> groups;
        @Singular
        Map<String, org.jalrenor.access.server.model.project.ProjectResourcesEntity> resources;
        @Singular
        Map<String, ProjectEnvironmentEntity> environments;

        boolean projectAdminCanManageMembers;
        boolean projectAdminCanManageResources;
        boolean projectAdminCanIndexResources;

        org.jalrenor.access.server.model.project.StorageQuotaEntity storageQuota;

        String projectKey;
    }

    /**
     * Environment entry of NewProjectEntity with an id, a name and an integer order.
     */
    @Data
    @Builder
    public static class ProjectEnvironmentEntity {
        String id;

        String name;

        int order;
    }

    /**
     * Canned roles in their per-environment form and the action masks they are built from. Static
     * fields initialize top to bottom, so each mask and role must be declared before anything that
     * reads it; List.of in LEGACY_CANNED_ROLES would throw on a role that was still null.
     */
    public static final class CannedRoles {

        private CannedRoles() {
        }

        /**
         * The three actions a project admin does not get from the canned role.
         */
        private static final Set<RoleActions> manageRoles = Set.of(
                RoleActions.MANAGE_MEMBERS,
                RoleActions.MANAGE_RESOURCES,
                RoleActions.TRIGGER_SECURITY);

        /**
         * OR of every RoleActions mask except the three in manageRoles; it reads manageRoles while
         * initializing, which is why manageRoles is declared above it.
         */
        private static final Long projectAdminMaskWithoutManageRoles = Arrays.stream(RoleActions.values())
                .filter(action -> !CannedRoles.manageRoles.contains(action))
                .map(RoleActions::getMask)
                .reduce(0L, (m1, m2) -> m1 | m2);

        private static final long DISTRIBUTE_RELEASE_BUNDLE = RoleActions.DISTRIBUTE_RELEASE_BUNDLE.getMask();

        /**
         * Read access to repositories, release bundles, builds, pipelines and applications merged
         * into one mask.
         */
        private static final long READ_ARTIFACT =
                RoleActions.READ_REPOSITORY.getMask() |
                        RoleActions.READ_RELEASE_BUNDLE.getMask() |
                        RoleActions.READ_BUILD.getMask()  |
                        RoleActions.READ_SOURCES_PIPELINE.getMask() |
                        RoleActions.READ_APPLICATION.getMask() |
                        RoleActions.READ_POOLS_PIPELINE.getMask() |
                        RoleActions.READ_INTEGRATIONS_PIPELINE.getMask();
        /**
         * Write actions that Contributor and Developer add on top of READ_ARTIFACT.
         */
        private static final long WRITE_ARTIFACT =
                RoleActions.ANNOTATE_REPOSITORY.getMask() |
                        RoleActions.DEPLOY_CACHE_REPOSITORY.getMask() |
                        RoleActions.DEPLOY_BUILD.getMask() |
                        RoleActions.ANNOTATE_RELEASE_BUNDLE.getMask() |
                        RoleActions.ANNOTATE_BUILD.getMask() |
                        RoleActions.CREATE_RELEASE_BUNDLE.getMask();
        private static final long DELETE_ARTIFACT = RoleActions.DELETE_RELEASE_BUNDLE.getMask() | RoleActions.DELETE_OVERWRITE_REPOSITORY.getMask();
        private static final long DELETE_BUILD = RoleActions.DELETE_BUILD.getMask();
        private static final long TRIGGER_PIPELINES = RoleActions.TRIGGER_PIPELINE.getMask();

        /**
         * Includes READ_APPLICATION, so a role that can promote can also read applications.
         */
        private static final long PROMOTE_APPLICATION = RoleActions.READ_APPLICATION.getMask() |
                RoleActions.PROMOTE_APPLICATION.getMask();

        /**
         * A superset of PROMOTE_APPLICATION, adding create, delete and bind.
         */
        private static final long APPLICATION_ADMIN = RoleActions.PROMOTE_APPLICATION.getMask()
                | RoleActions.CREATE_APPLICATION.getMask()
                | RoleActions.DELETE_APPLICATION.getMask()
                | RoleActions.BIND_APPLICATION.getMask()
                | RoleActions.READ_APPLICATION.getMask();

        private static final long MANAGE_PIPELINES = RoleActions.MANAGE_SOURCES_PIPELINE.getMask() |
                RoleActions.MANAGE_INTEGRATIONS_PIPELINE.getMask() |
                RoleActions.MANAGE_POOLS_PIPELINE.getMask();



        private static final long MANAGE_SECURITY_POLICIES =
                RoleActions.ISSUES_SECURITY.getMask() |
                        RoleActions.LICENCES_SECURITY.getMask() |
                        RoleActions.RULES_SECURITY.getMask();

        private static final long MANAGE_SECURITY_AND_COMPLIENCE =
                RoleActions.READ_POLICIES_SECURITY.getMask() |
                        RoleActions.POLICIES_SECURITY.getMask() |
                        RoleActions.WATCHES_SECURITY.getMask() |
                        RoleActions.REPORTS_SECURITY.getMask();


        private static final long MANAGE_XRAY_DATA = RoleActions.MANAGE_XRAY_MD_BUILD.getMask() |
                RoleActions.MANAGE_XRAY_MD_REPOSITORY.getMask() |
                RoleActions.MANAGE_XRAY_MD_RELEASE_BUNDLE.getMask();

        /**
         * Holds ALLOW_MODEL_ML, which MODEL_DEVELOPER lacks.
         */
        private static final long MODEL_GOVERNOR = RoleActions.READ_MODEL_ML.getMask() |
                RoleActions.ALLOW_MODEL_ML.getMask() |
                RoleActions.CREATE_MODEL_ML.getMask() |
                RoleActions.BUILD_MODEL_ML.getMask() |
                RoleActions.DEPLOY_MODEL_ML.getMask() |
                RoleActions.QUERY_MODEL_ML.getMask();

        private static final long MANAGE_DATA_SOURCE = RoleActions.CREATE_DATASOURCE_ML.getMask() |
                RoleActions.DELETE_DATASOURCE_ML.getMask();

        /**
         * Starts from MANAGE_DATA_SOURCE, so it must be declared after it.
         */
        private static final long MODEL_DEVELOPER = MANAGE_DATA_SOURCE |
                RoleActions.READ_MODEL_ML.getMask() |
                RoleActions.CREATE_MODEL_ML.getMask() |
                RoleActions.BUILD_MODEL_ML.getMask() |
                RoleActions.DEPLOY_MODEL_ML.getMask() |
                RoleActions.QUERY_MODEL_ML.getMask() |
                RoleActions.CREATE_FEATURESET_ML.getMask() |
                RoleActions.QUERY_OFFLINE_FEATURESET_ML.getMask() |
                RoleActions.QUERY_ONLINE_FEATURESET_ML.getMask() |
                RoleActions.INVOKE_MODEL_ML.getMask() |
                RoleActions.LOG_DATA_MODEL_ML.getMask() |
                RoleActions.EXECUTE_MANUAL_FEATURESET_ML.getMask() |
                RoleActions.QUERY_DATASOURCE_ML.getMask();

        /**
         * Viewer: read actions in DEV only, with no PROD entry.
         */
        public static final NewRoleEntity DEFAULT_VIEWER =
                NewRoleEntity.builder()
                        .name("Viewer")
                        .description("Viewer Role")
                        .type(RoleType.PREDEFINED)
                        .environmentAction(EnvironmentRoleEntity.builder()
                                .name("DEV")
                                .mask(READ_ARTIFACT)
                                .build())
                        .build();

        /**
         * Contributor: DEV reads plus writes.
         */
        public static final NewRoleEntity DEFAULT_CONTRIBUTOR =
                NewRoleEntity.builder()
                        .name("Contributor")
                        .description("Contributor Role")
                        .type(RoleType.PREDEFINED)
                        .environmentAction(EnvironmentRoleEntity.builder()
                                .name("DEV")
                                .mask(READ_ARTIFACT | WRITE_ARTIFACT)
                                .build())
                        .build();

        /**
         * Developer: Contributor's mask plus deletes and pipeline triggering, DEV only.
         */
        public static final NewRoleEntity DEFAULT_DEVELOPER =
                NewRoleEntity.builder()
                        .name("Developer")
                        .description("Developer Role")
                        .type(RoleType.PREDEFINED)
                        .environmentAction(EnvironmentRoleEntity.builder()
                                .name("DEV")
                                .mask(READ_ARTIFACT | WRITE_ARTIFACT | DELETE_ARTIFACT | DELETE_BUILD | TRIGGER_PIPELINES)
                                .build())
                        .build();

        /**
         * Application admin gets the same mask in DEV and PROD.
         */
        public static final NewRoleEntity DEFAULT_APPLICATION_ADMIN =
                NewRoleEntity.builder()
                        .name("Application Admin")
                        .description("Application admin Role")
                        .type(RoleType.PREDEFINED)
                        .environmentAction(EnvironmentRoleEntity.builder()
                                .name("DEV")
                                .mask(APPLICATION_ADMIN)
                                .build())
                        .environmentAction(EnvironmentRoleEntity.builder()
                                .name("PROD")
                                .mask(APPLICATION_ADMIN)
                                .build())
                        .build();

        /**
         * Release Manager, DEV only.
         */
        public static final NewRoleEntity DEFAULT_RELEASER =
                NewRoleEntity.builder()
                        .name("Release Manager")
                        .description("Release Manager Role")
                        .type(RoleType.PREDEFINED)
                        .environmentAction(EnvironmentRoleEntity.builder()
                                .name("DEV")
                                .mask(MANAGE_PIPELINES | DISTRIBUTE_RELEASE_BUNDLE | PROMOTE_APPLICATION | MANAGE_SECURITY_POLICIES)
                                .build())
                        .build();

        public static final NewRoleEntity DEFAULT_SECURITY_MANAGER =
                NewRoleEntity.builder()
                        .name("Security Manager")
                        .description("Security Manager Role")
                        .type(RoleType.PREDEFINED)
                        .environmentAction(EnvironmentRoleEntity.builder()
                                .name("DEV")
                                .mask(READ_ARTIFACT | MANAGE_SECURITY_AND_COMPLIENCE | MANAGE_SECURITY_POLICIES | MANAGE_XRAY_DATA)
                                .build())
                        .environmentAction(EnvironmentRoleEntity.builder()
                                .name("PROD")
                                .mask(READ_ARTIFACT | MANAGE_SECURITY_AND_COMPLIENCE | MANAGE_SECURITY_POLICIES | MANAGE_XRAY_DATA)
                                .build())
                        .build();

        /**
         * The only canned role of type ADMIN rather than PREDEFINED; addActionsToProjectAdminRole
         * matches on both its name and this type. Both environments get every action except those
         * in manageRoles.
         */
        public static final NewRoleEntity PROJECT_ADMIN =
                NewRoleEntity.builder()
                        .name("Project Admin")
                        .description("Project Admin Role")
                        .environmentAction(EnvironmentRoleEntity.builder()
                                .name("DEV")
                                .mask(projectAdminMaskWithoutManageRoles)
                                .build())
                        .environmentAction(EnvironmentRoleEntity.builder()
                                .name("PROD")
                                .mask(projectAdminMaskWithoutManageRoles)
                                .build())
                        .type(RoleType.ADMIN)
                        .build();

        public static final NewRoleEntity DEFAULT_MODEL_GOVERNOR =
                NewRoleEntity.builder()
                        .name("Model Governor")
                        .description("Model Governor Role")
                        .type(RoleType.PREDEFINED)
                        .environmentAction(EnvironmentRoleEntity.builder()
                                .name("DEV")
                                .mask(MODEL_GOVERNOR)
                                .build())
                        .environmentAction(EnvironmentRoleEntity.builder()
                                .name("PROD")
                                .mask(MODEL_GOVERNOR)
                                .build())
                        .build();

        public static final NewRoleEntity DEFAULT_MODEL_DEVELOPER =
                NewRoleEntity.builder()
                        .name("Model Developer")
                        .description("Model Developer Role")
                        .type(RoleType.PREDEFINED)
                        .environmentAction(EnvironmentRoleEntity.builder()
                                .name("DEV")
                                .mask(MODEL_DEVELOPER)
                                .build())
                        .environmentAction(EnvironmentRoleEntity.builder()
                                .name("PROD")
                                .mask(MODEL_DEVELOPER)
                                .build())
                        .build();

        /**
         * The nine canned roles that convertRoleActions keys by name; list order does not affect
         * that map.
         */
        public static final List<NewRoleEntity> LEGACY_CANNED_ROLES = List.of(
                DEFAULT_DEVELOPER,
                DEFAULT_CONTRIBUTOR,
                DEFAULT_VIEWER,
                DEFAULT_RELEASER,
                DEFAULT_SECURITY_MANAGER,
                PROJECT_ADMIN,
                DEFAULT_APPLICATION_ADMIN,
                DEFAULT_MODEL_DEVELOPER,
                DEFAULT_MODEL_GOVERNOR);
    }

    /**
     * Maps the current row using the column names of SELECT_ROLE; JDBC getLong and getBoolean turn
     * SQL NULL into 0 and false.
     */
    public static DbRole getRoleFromResultSet(ResultSet resultSet) throws SQLException {
        return DbRole.builder()
                .id(resultSet.getLong("id"))
                .name(resultSet.getString("name"))
                .roleKey(resultSet.getString("role_key"))
                .description(resultSet.getString("description"))
                .modified(resultSet.getLong("modified"))
                .created(resultSet.getLong("created"))
                .actions(resultSet.getLong("actions"))
                .predefined(resultSet.getBoolean("predefined"))
                .projectId(resultSet.getLong("project_id"))
                .build();
    }

    /**
     * Returns every environment row of one role in result order, or an empty list when it has
     * none; the statement and result set are closed on exit.
     */
    public static List<DbEnvironmentActions> getEnvironmentActionsForRole(Connection connection, long roleId)
            throws SQLException {
        List<DbEnvironmentActions> environmentActions = new ArrayList<>();
        try (PreparedStatement preparedStatement = connection.prepareStatement(SELECT_ENV_ACTIONS_FOR_ROLE)) {
            preparedStatement.setLong(1, roleId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    DbEnvironmentActions action = DbEnvironmentActions.builder()
                            .roleId(resultSet.getLong("role_id"))
                            .environmentId(resultSet.getLong("environment_id"))
                            .actions(resultSet.getLong("actions"))
                            .build();
                    environmentActions.add(action);
                }
            }
        }
        return environmentActions;
    }

    /**
     * Reuses one prepared statement, rebinding all three parameters for each entry and running the
     * update at once, so earlier updates stand if a later one throws. An empty list runs nothing.
     */
    public static void updateEnvironmentActionsForRole(Connection connection,
                                                       List<DbEnvironmentActions> environmentActions) throws SQLException {
        try (PreparedStatement preparedStatement = connection.prepareStatement(UPDATE_ENV_ACTIONS_FOR_ROLE)) {
            for (DbEnvironmentActions action : environmentActions) {
                preparedStatement.setLong(1, action.actions());
                preparedStatement.setLong(2, action.roleId());
                preparedStatement.setLong(3, action.environmentId());
                preparedStatement.executeUpdate();
            }
        }
    }

    /**
     * Generic write-back for any entity: serializes it, bumps the revision, stamps modified and
     * updates the row with dbConfig's key; updateConfig throws unless exactly one row changes.
     * dbConfig is changed in place, so the caller's object carries the new revision.
     */
    public static void updateDbConfig(DbPConfig dbConfig, Connection connection, Object projectEntity) {
        String updatedConf = jsonUtils.writeValueAsString(projectEntity);
        dbConfig.setConfiguration(updatedConf.getBytes(StandardCharsets.UTF_8));
        dbConfig.setRevision(dbConfig.getRevision() + 1);
        dbConfig.setModified(ClockUtils.epochMillis());
        updateConfig(connection, dbConfig, dbConfig.getKey());
    }

    /**
     * Returns the access_roles rows whose name is in roleNames, across all projects, in database
     * order.
     */
    public static List<DbRole> getRolesByName(Connection connection, List<String> roleNames) throws SQLException {
        List<DbRole> roles = new ArrayList<>();
        // Returning early avoids building IN (), which is not valid SQL.
        if (roleNames.isEmpty()) {
            return roles;
        }
        // One bind parameter per role name
        String placeholders = roleNames.stream().map(name -> "?").collect(Collectors.joining(","));
        // Example: [Viewer, Developer] gives placeholders ?,? and WHERE name IN (?,?).
        String query = ("SELECT id, role_key, name, description, created, modified, actions, predefined, project_id " +
                "FROM " +
                ROLES_TABLE +
                " WHERE name IN (%s)").formatted(placeholders);
        try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            // JDBC parameters are 1-based, hence i + 1.
            for (int i = 0; i < roleNames.size(); i++) {
                preparedStatement.setString(i + 1, roleNames.get(i));
            }
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    roles.add(getRoleFromResultSet(resultSet));
                }
            }
        }
        return roles;
    }

    /**
     * Builds a new instance on each call, so callers can change it without touching the shared
     * CannedRoles.DEFAULT_APPLICATION_ADMIN. The environment masks repeat APPLICATION_ADMIN; the
     * top-level mask is copied from the canned role's own mask field.
     */
    public static NewRoleEntity getDefaultApplicationAdminRole() {
        return NewRoleEntity.builder()
                .name("Application Admin")
                .description("Application admin Role")
                .type(RoleType.PREDEFINED)
                .environmentAction(EnvironmentRoleEntity.builder()
                        .name("DEV")
                        .mask(CannedRoles.APPLICATION_ADMIN)
                        .build())
                .environmentAction(EnvironmentRoleEntity.builder()
                        .name("PROD")
                        .mask(CannedRoles.APPLICATION_ADMIN)
                        .build())
                .mask(CannedRoles.DEFAULT_APPLICATION_ADMIN.getMask())
                .build();
    }

    /**
     * Mask of the first environment entry, DEV; PROD carries the same value.
     */
    public static long getModelGovernorMask() {
        return CannedRoles.DEFAULT_MODEL_GOVERNOR.getEnvironmentActions().getFirst().getMask();
    }

    /**
     * Mask of the first environment entry, DEV; PROD carries the same value.
     */
    public static long getModelDeveloperMask() {
        return CannedRoles.DEFAULT_MODEL_DEVELOPER.getEnvironmentActions().getFirst().getMask();
    }

    /**
     * Splits on each run of non-word characters, joins the parts with underscores and lowercases.
     * Example: Project Admin gives project_admin. A leading non-word character leaves an empty
     * first part and so a leading underscore; trailing empty parts are dropped by split.
     */
    public static String toSnakeCase(String name) {
        return Strings.join(Arrays.asList(name.split("\\W+")), '_').toLowerCase();
    }

    /**
     * Role row for one project: role_key is the snake-case name, created and modified share one
     * timestamp, and actions is the top-level mask. predefined is true for both PREDEFINED and
     * ADMIN, and any other type, including null, gives false.
     */
    public static DbRole toDbRole(NewRoleEntity roleEntity, long projectId, long id) {
        long now = ClockUtils.epochMillis();
        return DbRole.builder()
                .id(id)
                .roleKey(toSnakeCase(roleEntity.getName()))
                .name(roleEntity.getName())
                .created(now)
                .modified(now)
                .actions(roleEntity.getMask())
                .description(roleEntity.getDescription())
                .projectId(projectId)
                .predefined(roleEntity.getType() == RoleType.PREDEFINED || roleEntity.getType() == RoleType.ADMIN)
                .build();
    }

    /**
     * Inserts a role built by toDbRole, then one access_role_environment_actions row for each
     * environment action of roleEntity whose name is an environment key of the role's project;
     * other names are skipped.
     */
    public static void insertRole(Connection connection, DbRole role, NewRoleEntity roleEntity) throws SQLException {
        // Inserts the single role through the batch helper; predefined is written as a byte via
        // DaoUtils.booleanAsByte.
        DbMigrationUtils.executeBatchUpdate(connection,
                "INSERT INTO access_roles (id, role_key, name, description, created, modified, actions, predefined, project_id) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                List.of(role), DbRole::id, DbRole::roleKey, DbRole::name, DbRole::description, DbRole::created,
                DbRole::modified, DbRole::actions, dbRole -> DaoUtils.booleanAsByte(dbRole.predefined()), DbRole::projectId);
        // Environment keys of this role's project only, so an action named DEV links to that
        // project's DEV environment.
        Map<String, Long> envNameToId = new HashMap<>();
        try (PreparedStatement preparedStatement = connection.prepareStatement(
                "SELECT id, environment_key FROM access_environments WHERE project_id = ?")) {
            preparedStatement.setLong(1, role.projectId());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    envNameToId.put(resultSet.getString("environment_key"), resultSet.getLong("id"));
                }
            }
        }
        // Every inserted row shares the new role's id; the mask comes from each environment
        // action.
        DbMigrationUtils.executeBatchUpdate(connection,
                "INSERT INTO access_role_environment_actions (role_id, environment_id, actions) VALUES (?, ?, ?)",
                roleEntity.getEnvironmentActions().stream().filter(envAction -> envNameToId.containsKey(envAction.getName())).toList(),
                envAction -> role.id(), envAction -> envNameToId.get(envAction.getName()), EnvironmentRoleEntity::getMask);
    }

    /**
     * Id of the project keyed default, or -1 when there is no such project.
     */
    public static Long getDefaultProjectId(Connection connection) throws SQLException {
        String sql = "SELECT id FROM access_projects WHERE project_key = 'default'";
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            if (resultSet.next()) {
                return resultSet.getLong("id");
            }
        }
        return -1L;
    }

    /**
     * Every Project Admin role across all projects; the result set is closed together with its
     * statement.
     */
    public static List<DbRole> getProjectAdminRoles(Connection connection) throws SQLException {
        List<DbRole> roles = new ArrayList<>();
        try (PreparedStatement preparedStatement = connection.prepareStatement(SELECT_ROLE)) {
            preparedStatement.setString(1, "Project Admin");
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                roles.add(getRoleFromResultSet(resultSet));
            }
        }
        return roles;
    }

    /**
     * platformConfig is one import entry whose config value is the global roles JSON string. Only
     * the first role named Project Admin whose type matches PROJECT_ADMIN's type is changed, with
     * actionAdder editing its environment actions in place. The config string is rewritten even
     * when no such role exists.
     */
    public static void addActionsToProjectAdminRole(Map<String, Object> platformConfig,
                                                    Consumer<EnvironmentRoleEntity> actionAdder) {
        String role = (String) platformConfig.get("config");
        RolesEntity rolesEntity = JsonUtils.getInstanceSerializingNulls().readValue(role, RolesEntity.class);
        rolesEntity.getRoles().stream()
                .filter(entity -> CannedRoles.PROJECT_ADMIN.getName().equals(entity.getName()) &&
                        CannedRoles.PROJECT_ADMIN.getType().equals(entity.getType()))
                .findFirst()
                .ifPresent(roleEntity -> roleEntity.getEnvironmentActions().forEach(actionAdder));
        // Written back as a string so the entry keeps the shape it was read in.
        platformConfig.put("config", JsonUtils.getInstance().valueToString(rolesEntity));
        log.debug("Added actions to project admin roles.");
    }

    /**
     * Same edit for one project entry: the role stored under the map key Project Admin gets
     * actionAdder on each environment action. When the project has no roles map, the entry, config
     * string included, is left untouched.
     */
    public static void addActionsToProject(Map<String, Object> platformConfig,
                                           Consumer<EnvironmentRoleEntity> actionAdder) {
        String projectConf = (String) platformConfig.get("config");
        NewProjectEntity projectEntity = JsonUtils.getInstanceSerializingNulls()
                .readValue(projectConf, NewProjectEntity.class);
        if (projectEntity.getRoles() == null) {
            log.debug("No roles found in the project configuration, nothing to do.");
            return;
        }
        // computeIfPresent matches the map key, not the role's name field, and does nothing when
        // the key is absent.
        projectEntity.getRoles().computeIfPresent("Project Admin", (s, roleEntity) -> {
            roleEntity.getEnvironmentActions().forEach(actionAdder);
            return roleEntity;
        });
        platformConfig.put("config", JsonUtils.getInstance().valueToString(projectEntity));
        log.debug("Added actions to project roles.");
    }

    /**
     * Round-trips the role map through a JSON string to get typed environment actions, applies
     * actionAdder, then writes only environmentActions back into roleConfig as maps; other keys of
     * roleConfig keep their earlier values.
     */
    public static void addActionsToRole(Map<String, Object> roleConfig, Consumer<EnvironmentRoleEntity> actionAdder) {
        NewRoleEntity roleEntity = JsonUtils.getInstanceSerializingNulls()
                .readValue(JsonUtils.getInstance().valueToString(roleConfig), NewRoleEntity.class);
        roleEntity.getEnvironmentActions().forEach(actionAdder);
        // Converted back to plain maps so roleConfig stays a map of maps like the rest of the
        // import JSON.
        List<Map> updatedEnvActions = roleEntity.getEnvironmentActions().stream()
                .map(x -> objectMapper.convertValue(x, Map.class))
                .toList();
        roleConfig.put("environmentActions", updatedEnvActions);
        log.debug("Added actions to role entity.");
    }

    /**
     * Version 2 import layout: a top-level roles list of role maps, where each entry named Project
     * Admin is edited in place by addActionsToRole. The cast assumes that list-of-maps shape.
     */
    @SuppressWarnings("unchecked")
    public static void addRoleActionsToProjectAdminV2(JsonConfig config, Consumer<EnvironmentRoleEntity> actionAdder) {
        Object roles = config.get("roles");
        // No roles key means nothing to edit, and the import is left as is.
        if (roles != null) {
            List<Map<String, Object>> rolesConfigurations = (List<Map<String, Object>>) roles;
            rolesConfigurations.forEach(roleConfig -> {
                String roleName = (String) roleConfig.get("name");
                if ("Project Admin".equals(roleName)) {
                    addActionsToRole(roleConfig, actionAdder);
                }
            });
        } else {
            log.debug("No roles found in the import JSON, nothing to do.");
        }
    }

    /**
     * Version 1 import layout: platform_configurations entries keyed by config_key. Project
     * entries go to addActionsToProject and the global roles entry goes to
     * addActionsToProjectAdminRole; other entries are left alone.
     */
    @SuppressWarnings("unchecked")
    public static void addRoleActionsToProjectAndProjectAdminRoleV1(JsonConfig config,
                                                                     Consumer<EnvironmentRoleEntity> actionAdder) {
        Object platformConfigs = config.get("platform_configurations");
        if (platformConfigs != null) {
            List<Map<String, Object>> platformConfigurations = (List<Map<String, Object>>) platformConfigs;
            platformConfigurations.forEach(platformConfig -> {
                String configKey = (String) platformConfig.get(KEY_COLUMN);
                if (PROJECTS_CONFIGURATION.matcher(configKey).matches()) {
                    addActionsToProject(platformConfig, actionAdder);
                    // return only ends this entry's lambda, acting as continue so a project key is
                    // never also checked against the global roles key.
                    return;
                }
                if (GLOBAL_ROLES_CONFIG_NAME.equals(configKey)) {
                    addActionsToProjectAdminRole(platformConfig, actionAdder);
                }
            });
        } else {
            log.debug("No project configs found in the import JSON, nothing to do.");
        }
    }

}
