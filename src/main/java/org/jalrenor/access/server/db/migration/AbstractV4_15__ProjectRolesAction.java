/*
 * Rewrites stored role definitions from an old action-bitmask layout to a new one, then copies the
 * resulting role set into the project configuration rows. migrate first calls convertRoleActions,
 * which reads the global roles row and recomputes each custom role's mask through mapRoleAction.
 * It replaces every other role with the canned role of the same name and inserts the result under
 * a new key, leaving the old row unchanged. The returned roles, or the canned roles when nothing
 * usable is stored, then feed addRolesToProjects. That method overwrites the roles of each project
 * row matched by a LIKE pattern and bumps its revision. A write that does not affect exactly one
 * row throws and stops the migration.
 */
package org.jalrenor.access.server.db.migration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.common.EnvironmentsConstants;
import org.jalrenor.access.server.db.migration.ProjectsMigrator.DbPConfig;
import org.jalrenor.access.server.db.migration.ProjectsMigrator.ProjectEntity;
import org.jalrenor.access.server.db.migration.ProjectsMigrator.RoleEntity;
import org.jalrenor.access.server.db.migration.ProjectsMigrator.RolesEntity;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;
import org.springframework.util.CollectionUtils;

/**
 * Migrate the global and project role actions from old role actions to new role actions.
 */
@Slf4j
public class AbstractV4_15__ProjectRolesAction extends BaseJavaMigration {

    public static final JsonUtils jsonUtils = JsonUtils.getInstance();

    /**
     * Canned role masks are already in the new MappedRoleActions bit layout, because stored
     * non-custom roles are swapped for these objects without any conversion.
     */
    public static final RoleEntity DEFAULT_VIEWER = RoleEntity.builder()
            .name("Viewer")
            .description("Viewer Role")
            .type(RoleType.PREDEFINED)
            .mask(1L)
            .build();

    public static final RoleEntity DEFAULT_CONTRIBUTOR = RoleEntity.builder()
            .name("Contributor")
            .description("Contributor Role")
            .type(RoleType.PREDEFINED)
            .mask(3L)
            .build();

    public static final RoleEntity DEFAULT_DEVELOPER = RoleEntity.builder()
            .name("Developer")
            .description("Developer Role")
            .type(RoleType.PREDEFINED)
            .mask(63L)
            .build();
    public static final RoleEntity DEFAULT_RELEASER = RoleEntity.builder()
            .name("Releaser")
            .description("Releaser Role")
            .type(RoleType.PREDEFINED)
            .mask(992L)
            .build();
    /**
     * 1023 sets bits 0 through 9, which are all the positions defined in MappedRoleActions.
     */
    public static final RoleEntity PROJECT_ADMIN = RoleEntity.builder()
            .name("Project Admin")
            .description("Project Admin Role")
            .environments(EnvironmentsConstants.GLOBAL_ENVIRONMENTS)
            .type(RoleType.ADMIN)
            .mask(1023L)
            .build();
    public static final List<RoleEntity> CANNED_ROLES = List.of(DEFAULT_DEVELOPER, DEFAULT_CONTRIBUTOR, DEFAULT_VIEWER, DEFAULT_RELEASER, PROJECT_ADMIN);

    /**
     * Used as a LIKE pattern, where % matches any text, so each row whose key has this prefix and
     * suffix is selected.
     */
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    private static final String ROLES_KEY_NAME = "roles.global.configuration";

    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String KEY_COLUMN = "config_key";
    private static final String REVISION_COLUMN = "revision";
    private static final String CREATED_COLUMN = "created";
    private static final String MODIFIED_COLUMN = "modified";
    private static final String CONFIGURATION_COLUMN = "configuration";
    /**
     * Filled in with String.format, so the key becomes part of the SQL text rather than a bound
     * parameter.
     */
    private static final String WHERE_CLAUSE = " WHERE config_key = '%s'";
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + WHERE_CLAUSE;

    private static final String CONFIG_SELECT_LIKE = "SELECT * FROM " + CONFIGS_TABLE + " " + " WHERE config_key LIKE '%s' ";

    private static final String ERR_INSERT_FAILED = "Failed to update `%s` config to db";

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Convert role actions");
        Connection connection = context.getConnection();
        RolesEntity rolesEntity = convertRoleActions(connection);
        addRolesToProjects(connection, rolesEntity);
    }

    private void addRolesToProjects(Connection connection, RolesEntity rolesEntity) throws SQLException, IOException {
        // Roles with no environments get DEV added. Collectors.toMap throws IllegalStateException
        // when two roles share a name, so role names must be unique here.
        Map<String, RoleEntity> roleEntityMap = rolesEntity.getRoles()
                .stream()
                .map(roleEntity -> {
                    RoleEntity.RoleEntityBuilder roleEntityBuilder = roleEntity.toBuilder();
                    if (CollectionUtils.isEmpty(roleEntity.getEnvironments())) {
                        roleEntityBuilder.environment("DEV");
                    }
                    return roleEntityBuilder.build();
                })
                .collect(Collectors.toMap(RoleEntity::getName, Function.identity()));
        try (PreparedStatement statement = connection.prepareStatement(String.format(CONFIG_SELECT_LIKE, CONFIG_KEY_NAME));
             ResultSet resultSet = statement.executeQuery()) {
            // Each matching project row is updated in turn, and all of them receive the same role
            // map instance.
            while (resultSet.next()) {
                DbPConfig dbConfig = DbPConfig.builder()
                        .key(resultSet.getString(KEY_COLUMN))
                        .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                        .revision(resultSet.getLong(REVISION_COLUMN))
                        .created(resultSet.getLong(CREATED_COLUMN))
                        .build();
                String configuration = IOUtils.toString(dbConfig.getConfiguration(), StandardCharsets.UTF_8.name());
                Optional.ofNullable(jsonUtils.readValue(configuration, ProjectEntity.class))
                        .ifPresent(projectEntity -> {
                            // The project's previous roles are replaced wholesale, not merged with
                            // the new ones.
                            projectEntity.setRoles(roleEntityMap);
                            String config = jsonUtils.writeValueAsString(projectEntity);
                            dbConfig.setConfiguration(config.getBytes(StandardCharsets.UTF_8));
                            dbConfig.setRevision(dbConfig.getRevision() + 1);
                            dbConfig.setModified(ClockUtils.epochMillis());
                            // The key read from this row goes into the WHERE clause, so the update
                            // targets the row just read.
                            updateConfig(connection, dbConfig, dbConfig.getKey());
                        });
            }
        }
    }

    @SuppressWarnings("CheckReturnValue")
    private RolesEntity convertRoleActions(Connection connection) throws SQLException, IOException {
        try (PreparedStatement statement = connection.prepareStatement(String.format(CONFIG_SELECT, ROLES_KEY_NAME));
             ResultSet resultSet = statement.executeQuery()
        ) {
            // Only the first row for the global roles key is used; with no row the canned roles
            // are returned and nothing is inserted.
            if (resultSet.next()) {
                DbPConfig dbConfig = DbPConfig.builder()
                        .key(resultSet.getString(KEY_COLUMN))
                        .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                        .revision(resultSet.getLong(REVISION_COLUMN))
                        .created(resultSet.getLong(CREATED_COLUMN))
                        .build();
                String configuration = IOUtils.toString(dbConfig.getConfiguration(), StandardCharsets.UTF_8.name());
                Map<String, RoleEntity> roleMap = CANNED_ROLES.stream().collect(Collectors.toMap(RoleEntity::getName, Function.identity()));
                // Custom roles get their mask recomputed from the old bits, while every other role
                // is replaced by the canned role looked up by its name.
                Optional<RolesEntity> optionalRolesEntity = Optional.ofNullable(jsonUtils.readValue(configuration, RolesEntity.class))
                        .map(rolesEntity -> {
                            // Convert ROLE Actions Bits
                            rolesEntity.getRoles().replaceAll(roleEntity -> RoleType.CUSTOM == roleEntity.getType() ? convertRoleActions(roleEntity) : roleMap.get(roleEntity.getName()));
                            return rolesEntity;
                        });
                optionalRolesEntity.ifPresentOrElse(rolesEntity -> {
                            String config = jsonUtils.writeValueAsString(rolesEntity);
                            dbConfig.setConfiguration(config.getBytes(StandardCharsets.UTF_8));
                            dbConfig.setRevision(dbConfig.getRevision() + 1);
                            dbConfig.setModified(ClockUtils.epochMillis());
                            // The converted roles go into a new row under a separate key. The
                            // revision and modified values set on dbConfig are not used, because
                            // the insert writes revision 1 and the current time as both created
                            // and modified.
                            insertConfig(connection, dbConfig, "roles.v2.global.configuration");
                        }, () ->
                                log.info("Roles not persisted, nothing to migrate"));
                // When the stored JSON parses to null, the canned roles from roleMap are handed to
                // the projects instead.
                return optionalRolesEntity.orElseGet(() -> RolesEntity.builder()
                        .roles(roleMap.values())
                        .build());
            }
        }
        return RolesEntity.builder()
                .roles(CANNED_ROLES)
                .build();
    }

    /**
     * Builds the new mask by testing each old action bit, mapping every set bit to a new action
     * and OR-ing the results. Example: old mask 5 has READ (bit 0) and UPDATE (bit 2), which map
     * to READ_ARTIFACT (1) and WRITE_ARTIFACT (2), giving 3. Bits above position 10 are never
     * tested and so are dropped.
     */
    private RoleEntity convertRoleActions(RoleEntity roleEntity) {
        AtomicLong maskResult = new AtomicLong();

        Arrays.stream(RoleActions.values())
                .map(action -> {
                    if ((roleEntity.getMask() & action.getMask()) > 0) {
                        return mapRoleAction(action);
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .distinct()
                .forEach(action -> maskResult.set(setActionEnabled(maskResult.get(), action)));
        // Only the mask changes; name, type and other fields are copied from the input role.
        return roleEntity.toBuilder()
                .mask(maskResult.get())
                .build();
    }

    /**
     * OR keeps the bits already set, so the order in which actions arrive does not change the
     * result.
     */
    private long setActionEnabled(long mask, MappedRoleActions roleAction) {
        return mask | roleAction.getMask();
    }

    /**
     * Several old actions collapse into WRITE_ARTIFACT, and the caller's distinct leaves one entry
     * for them. A constant not listed here returns null and is filtered out by the caller.
     */
    private MappedRoleActions mapRoleAction(RoleActions action) {
        switch (action) {
            case READ:
                return MappedRoleActions.READ_ARTIFACT;
            case DEPLOY_CACHE:
            case UPDATE:
            case ANNOTATE_REPOSITORY:
            case ANNOTATE_BUILD:
            case ANNOTATE_RELEASE_BUNDLE:
            case CREATE:
                return MappedRoleActions.WRITE_ARTIFACT;
            case DELETE_REPOSITORY:
                return MappedRoleActions.DELETE_ARTIFACT;
            case DELETE_BUILD:
                return MappedRoleActions.DELETE_BUILD;
            case TRIGGER:
                return MappedRoleActions.TRIGGER_PIPELINE;
            case DISTRIBUTE:
                return MappedRoleActions.DISTRIBUTE;
            default:
        }
        return null;
    }


    /**
     * SneakyThrows lets this be called from the ifPresent lambda, which cannot throw the checked
     * SQLException.
     */
    @SneakyThrows
    private void updateConfig(Connection connection, DbPConfig defaultProjectConfig, String configKey) {
        // The placeholders bind revision, modified, configuration and key in that order; zero or
        // several updated rows throw with the key in the message.
        int res = DbMigrationUtils.executeUpdate(connection, "UPDATE " + CONFIGS_TABLE + " SET " + REVISION_COLUMN + "= ?," +
                        " " + MODIFIED_COLUMN + "= ?, " + CONFIGURATION_COLUMN + "= ? " + " WHERE " + KEY_COLUMN + " = ?", defaultProjectConfig.getRevision(), defaultProjectConfig.getModified(),
                defaultProjectConfig.getConfiguration(), configKey);
        if (res != 1) {
            String err = String.format(ERR_INSERT_FAILED, configKey);
            throw new IllegalStateException(err);
        }
    }

    @SneakyThrows
    private void insertConfig(Connection connection, DbPConfig defaultProjectConfig, String configKey) {
        long now = ClockUtils.epochMillis();
        // The values are positional with no column list, so this assumes the table's columns are
        // key, revision, created, modified and configuration in that order.
        int res = DbMigrationUtils.executeUpdate(connection, "INSERT INTO " + CONFIGS_TABLE + "  VALUES (?,?,?,?,?)", configKey, 1L, now, now,
                defaultProjectConfig.getConfiguration());
        if (res != 1) {
            String err = String.format(ERR_INSERT_FAILED, configKey);
            throw new IllegalStateException(err);
        }
    }

    // Role action bits as stored before this migration
    private enum RoleActions {
        READ(0, "r", "read"),
        DEPLOY_CACHE(1, "w", "deploy"),
        UPDATE(2, "u", "update"),
        DELETE_REPOSITORY(3, "dr", "deleteRepository"),
        DELETE_BUILD(4, "db", "deleteBuild"),
        ANNOTATE_REPOSITORY(5, "ar", "annotateRepository"),
        ANNOTATE_BUILD(6, "ab", "annotateBuild"),
        ANNOTATE_RELEASE_BUNDLE(7, "arb", "annotateReleaseBundle"),
        TRIGGER(8, "t", "trigger"),
        CREATE(9, "c", "create"),
        DISTRIBUTE(10, "di", "distribute");

        private final int mask;
        private final String string;
        private final String displayName;

        RoleActions(int bitPos, String string, String displayName) {
            // Each constant's mask is a single bit, e.g. CREATE at position 9 gives 512; positions
            // run from 0 to 10.
            this.mask = 1 << bitPos;
            this.string = string;
            this.displayName = displayName;
        }

        public int getMask() {
            return mask;
        }

        public String getString() {
            return string;
        }

        public String getDisplayName() {
            return displayName;
        }


    }
    /**
     * New action layout that converted masks are built from, one bit per constant, e.g. DISTRIBUTE
     * at position 7 gives 128.
     */
    private enum MappedRoleActions {
        // Reading Artifacts
        READ_ARTIFACT(0, "ra", "readArtifact"),
        // Deploying, Updating, Annotating Artifacts
        WRITE_ARTIFACT(1, "wa", "writeArtifact"),
        // Deleting Artifacts
        DELETE_ARTIFACT(2, "da", "deleteArtifact"),
        // Deleting Builds
        DELETE_BUILD(3, "db", "deleteBuild"),
        //Triggering Pipelines
        TRIGGER_PIPELINE(4, "tp", "triggerPipeline"),
        //Triggering Security Scans
        TRIGGER_SECURITY_SCAN(5, "tss", "triggerSecurityScan"),
        //Manage Pipelines
        MANAGE_PIPELINE(6, "mp", "managePipeline"),
        //Distribute
        DISTRIBUTE(7, "di", "distribute"),
        //Manage security policies
        MANAGE_SECURITY_POLICIES(8, "msp", "manageSecurityPolicies"),
        //Manage Security and Compliance
        MANAGE_SECURITY_AND_COMPLIANCE(9, "msc", "manageSecurityAndCompliance")
        ;


        private final long mask;
        private final String string;
        private final String displayName;

        MappedRoleActions(long bitPos, String string, String displayName) {
            // The shift is done in int before widening to long, which holds for the positions 0 to
            // 9 used here.
            this.mask = 1 << bitPos;
            this.string = string;
            this.displayName = displayName;
        }

        public long getMask() {
            return mask;
        }

    }
}
