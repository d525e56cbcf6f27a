/*
 * Flyway Java migration that copies legacy permissions into the V2 permission tables. It reads the
 * legacy permission, action and custom-data tables in full, joins them by perm_id into legacy
 * permissions, groups those by display name and converts each group into one V2 permission through
 * a chain of resource-specific converters. Each V2 permission is then split into permission,
 * action and target rows with freshly generated ids and batch inserted, followed by a table
 * mapping each legacy name to its V2 name and resource type. migrate fixes the order: id
 * generators and mappers first, then the subclass's lock on the legacy tables (unless skipped),
 * then the data copy. The mappers, generators and the list of unconverted permissions are instance
 * state shared by these steps.
 */
package org.jalrenor.access.server.db.migration;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.util.Strings;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.ArtifactConverter;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.BuildConverter;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.DestinationConverter;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.LegacyPermissionConverter;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.PipeIntegConverter;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.PipeNodePoolConverter;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.PipeSourceConverter;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.ReleaseBundleConverter;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.mappers.LegacyPermissionActionsMapper;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.mappers.LegacyPermissionMigrationMapper;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.mappers.PermissionActionMapperV2;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.mappers.PermissionMapperV2;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.mappers.PermissionTargetMapperV2;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.DbPermissionActionV2;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.DbPermissionMapper;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.DbPermissionTargetV2;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.DbPermissionV2;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyDbPermission;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyDbPermissionAction;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyDbPermissionCustomData;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyPermission;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.Permission;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.ResourceType;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.storage.id.RangeBasedIdGenerator;
import org.jalrenor.storage.util.DaoUtils;
import org.mapstruct.factory.Mappers;

@Slf4j
public abstract class AbstractV7_82_0_1__PermissionsV2DataMigration extends BaseJavaMigration {

    public static final JsonUtils jsonUtils = JsonUtils.getInstance();

    private static final String LEGACY_PERMISSIONS_TABLE = "access_permissions";
    private static final String LEGACY_PERMISSION_ACTIONS_TABLE = "access_permission_action";
    private static final String LEGACY_PERMISSION_CUSTOM_DATA_TABLE = "access_permissions_custom_data";
    private static final String PERM_ID_COLUMN = "perm_id";
    private static final String PERM_NAME_COLUMN = "perm_name";
    private static final String LEGACY_DISPLAY_NAME_COLUMN = "display_name";
    private static final String RESOURCE_TYPE_COLUMN = "resource_type";
    private static final String CREATED_COLUMN = "created";
    private static final String MODIFIED_COLUMN = "modified";
    /**
     * Columns read by toLegacyDbPermission; that method reads them by label, so their order here
     * does not matter.
     */
    private static final String ALL_RELEVANT_LEGACY_PERMISSIONS_COLUMNS =
        PERM_ID_COLUMN + ", " + PERM_NAME_COLUMN + ", " + LEGACY_DISPLAY_NAME_COLUMN + ", " + RESOURCE_TYPE_COLUMN +
        ", " + CREATED_COLUMN + ", " + MODIFIED_COLUMN;
    private static final String LEGACY_GROUP_ID_COLUMN = "group_id";
    private static final String LEGACY_USER_ID_COLUMN = "user_id";
    private static final String ACTION_COLUMN = "action";
    private static final String ACTION_ID_COLUMN = "action_id";
    /**
     * Columns read by toLegacyDbPermissionActions, again by label; group_id and user_id may be
     * NULL.
     */
    private static final String ALL_RELEVANT_LEGACY_PERMISSIONS_ACTIONS_COLUMNS =
        PERM_ID_COLUMN + ", " + LEGACY_GROUP_ID_COLUMN + ", " + LEGACY_USER_ID_COLUMN +
        ", " + ACTION_COLUMN + ", " + ACTION_ID_COLUMN;
    private static final String LEGACY_CUSTOM_DATA_COLUMN = "data";

    /**
     * Target V2 tables: one permission row, plus action and target rows that point back to it by
     * perm_id.
     */
    private static final String PERMISSIONS_TABLE_V2 = "access_permissions_v2";
    private static final String PERM_NAME_COLUMN_V2 = "name";
    private static final String CREATED_BY_COLUMN_V2 = "created_by";
    private static final String MODIFIED_BY_COLUMN_V2 = "modified_by";
    private static final String REALM_COLUMN = "realm";
    private static final String LOWER_NAME = "lower_name";
    private static final String PERMISSIONS_ACTIONS_TABLE_V2 = "access_permissions_actions_v2";
    private static final String ACTIONS_COLUMN_V2 = "actions";
    private static final String USER_ID_COLUMN = "user_id";
    private static final String GROUP_ID_COLUMN = "group_id";
    private static final String PERMISSIONS_TARGETS_TABLE_V2 = "access_permissions_targets_v2";
    private static final String TARGET_ID_COLUMN = "target_id";
    private static final String TARGET_NAME_COLUMN = "target_name";
    private static final String TARGET_IS_ANT_PATTERN_COLUMN = "is_target_ant_pattern";
    private static final String INCLUDE_PATTERNS_COLUMN = "include_patterns";
    private static final String EXCLUDE_PATTERNS_COLUMN = "exclude_patterns";

    /**
     * Mapping table with one row per legacy permission whose resource type resolves: the legacy
     * name, the V2 resource type, and the legacy display name as the V2 name.
     */
    private static final String PERMISSIONS_PERMISSIONS_MAPPER = "access_permission_names_mapper";
    private static final String MAPPER_PERM_NAME_V2 = "name_v2";
    private static final String MAPPER_PERM_RESOURCE_TYPE_V2 = "resource_type_v2";
    private static final String MAPPER_PERM_NAME_V1 = "name_identifier_v1";

    private static final String MIGRATION_IN_PROGRESS_MSG = "Migration in progress: ";

    private static final String SELECT = "SELECT ";
    private static final String FROM = " FROM ";
    /**
     * Format template for the table name. Each insert appends its column list and VALUES clause,
     * so a single String.format fills the table first and then the columns in order.
     */
    private static final String INSERT_INTO_TABLE = "INSERT INTO %s ";
    protected static final String SQL_EXECUTION_DELIMITER = "@";
    /**
     * Read by skipLegacyTablesLock. The system property takes precedence, and the environment
     * variable is used only when the property is unset.
     */
    protected static final String JF_ACCESS_SKIP_LEGACY_TABLES_LOCK_SYS_PROP = "jf.access.skip_pv2_legacy_tables_lock";
    protected static final String JF_ACCESS_SKIP_LEGACY_TABLES_LOCK_ENV_PROP = "JF_ACCESS_SKIP_PV2_LEGACY_TABLES_LOCK";

    /**
     * Mappers and converter are created by initMappers, so they are null until migrate has run
     * that step.
     */
    private LegacyPermissionMigrationMapper legacyPermissionMapper;
    private PermissionMapperV2 permissionMapperV2;
    private PermissionActionMapperV2 permissionActionMapperV2;
    private PermissionTargetMapperV2 permissionTargetMapperV2;
    /**
     * Three generators, one per id space, keyed separately in access_unique_ids. initIdGenerator
     * must initialize them before any nextId call.
     */
    private RangeBasedIdGenerator permissionsIdGenerator;
    private RangeBasedIdGenerator actionsIdGenerator;
    private RangeBasedIdGenerator targetsIdGenerator;
    /**
     * Collects every legacy permission whose display-name group failed conversion. It is recreated
     * on each migrate and reported in the final summary.
     */
    private List<LegacyPermission> notConvertedPerms;
    private LegacyPermissionConverter legacyPermissionConverter;

    /**
     * Order matters. The generators and converter must exist before migratePermissions uses them.
     * The lock runs before any legacy row is read, so if it throws, nothing is read or inserted.
     */
    @Override
    public void migrate(Context context) throws Exception {
        log.info("Migrate permissions V2");

        Connection connection = context.getConnection();
        initIdGenerator(connection);
        initMappers();
        handleLockLegacyPermissionsTables(connection);
        migratePermissions(connection);
    }

    private void handleLockLegacyPermissionsTables(Connection connection) throws IOException, SQLException {
        if (skipLegacyTablesLock()) {
            log.info("Skip legacy permissions tables lock");
            return;
        }

        try {
            lockLegacyPermissionsTables(connection);
        } catch (Exception e) {
            // Base hint first, then any database-specific hints from the subclass hook, then the
            // retry instruction.
            String errMsg = getLockTablesErrorMsg(connection);
            errMsg += getLockTablesAdditionalSolutionsErrMsg(connection);
            errMsg += "Before running the migration again, please go to 'access_schema_version' table and delete the row with version '7.82.0.1'. (\"DELETE from access_schema_version where version='7.82.0.1'\")\n\n";

            log.error(errMsg, e);
            throw e;
        }
    }

    /**
     * Returns true if the tables lock should be skipped according to environment properties, otherwise returns false
     */
    private boolean skipLegacyTablesLock() {
        try {
            // System.getProperty uses the environment value only as its default. For example,
            // property unset and env "TRUE" gives "TRUE", which is lowercased and matched.
            String skipLegacyTablesLock = System.getProperty(
                    JF_ACCESS_SKIP_LEGACY_TABLES_LOCK_SYS_PROP, System.getenv(JF_ACCESS_SKIP_LEGACY_TABLES_LOCK_ENV_PROP));
            if (skipLegacyTablesLock == null) {
                return false;
            }

            // Only "true" or "1", in any letter case, enable skipping. Values such as "yes" or
            // "on" leave the lock in place.
            return Stream
                    .of("true", "1")
                    .anyMatch(s -> s.equals(Strings.toLowerCase(skipLegacyTablesLock)));
        } catch (Exception e) {
            // Any failure while reading the settings, such as a security exception, falls back to
            // performing the lock.
            return false;
        }
    }

    /**
     * Database-specific hook that creates the locks on the three legacy tables. Any exception it
     * throws is caught, explained and rethrown by handleLockLegacyPermissionsTables.
     */
    protected abstract void lockLegacyPermissionsTables(Connection connection) throws IOException, SQLException;

    /**
     * Hook for subclasses to add database-specific suggestions. The default adds nothing to the
     * error message.
     */
    protected String getLockTablesAdditionalSolutionsErrMsg(Connection connection) {
        return "";
    }

    /**
     * If the metadata lookup fails, the exception is swallowed and the user name in the message is
     * left empty rather than aborting the error path.
     */
    protected String getLockTablesErrorMsg(Connection connection) {
        String dbUsername = "";
        try {
            dbUsername = connection.getMetaData().getUserName();
        } catch(Exception ignored){}
        return "\nMigration failed since creating lock triggers on legacy permissions tables failed.\n" +
                "Suggested solutions:\n" +
                "*   Grant the user '" + dbUsername +"' the permissions to create TRIGGER.\n";
    }

    /**
     * Each generator gets its own MigrationDatabaseHelper over the same Flyway connection, so the
     * ids it reserves are written inside the migration's connection.
     */
    private void initIdGenerator(Connection connection) throws SQLException {
        permissionsIdGenerator = new RangeBasedIdGenerator(new MigrationDatabaseHelper(connection), 1000, "access_unique_ids", "permissions", 30);
        actionsIdGenerator = new RangeBasedIdGenerator(new MigrationDatabaseHelper(connection), 1000, "access_unique_ids", "permissions_actions", 30);
        targetsIdGenerator = new RangeBasedIdGenerator(new MigrationDatabaseHelper(connection), 1000, "access_unique_ids", "permissions_targets", 30);

        // initialize must complete before nextId is called in v2PermissionsToV2DbPermissionsParts.
        permissionsIdGenerator.initialize();
        actionsIdGenerator.initialize();
        targetsIdGenerator.initialize();
    }

    private void initMappers() {
        // The MapStruct-generated mapper gets its actionsMapper field assigned by hand right after
        // creation. This happens before mergeLegacyDbPermissionsParts calls
        // dbPermissionToPermission.
        legacyPermissionMapper = Mappers.getMapper(LegacyPermissionMigrationMapper.class);
        legacyPermissionMapper.actionsMapper = new LegacyPermissionActionsMapper();
        permissionMapperV2 = Mappers.getMapper(PermissionMapperV2.class);
        permissionActionMapperV2 = new PermissionActionMapperV2();
        permissionTargetMapperV2 = new PermissionTargetMapperV2();
        legacyPermissionConverter = getPermissionConverter();
        // A fresh list per run, so a repeated migrate does not report permissions from an earlier
        // run.
        notConvertedPerms = new ArrayList<>();
    }

    /**
     * Pipeline: read the three legacy tables, join them, convert groups to V2, split into DB rows
     * with ids, build name-mapper rows, insert the V2 rows, then insert the mapper rows, and
     * finally log a summary. Any SQLException stops the pipeline at that step.
     */
    private void migratePermissions(Connection connection) throws SQLException {
        long start = ClockUtils.epochMillis();
        List<LegacyDbPermission> legacyDbPermissions = getAllLegacyPermissionsFromDb(connection);
        log.info("{}Found {} rows in the access permissions table before migration", MIGRATION_IN_PROGRESS_MSG, legacyDbPermissions.size());

        List<LegacyDbPermissionAction> legacyDbPermissionsActions = getAllLegacyPermissionsActionsFromDb(connection);
        log.info("{}Found {} rows in the access permissions actions table before migration", MIGRATION_IN_PROGRESS_MSG, legacyDbPermissionsActions.size());

        List<LegacyDbPermissionCustomData> legacyDbPermissionsCustomData = getAllLegacyPermissionsCustomDataFromDb(connection);
        log.info("{}Found {} rows in the access permissions custom data table before migration", MIGRATION_IN_PROGRESS_MSG, legacyDbPermissionsCustomData.size());

        List<LegacyPermission> legacyPermissions = mergeLegacyDbPermissionsParts(legacyDbPermissions, legacyDbPermissionsCustomData, legacyDbPermissionsActions);
        log.info("{}Assembled {} legacy Permissions before migration", MIGRATION_IN_PROGRESS_MSG, legacyPermissions.size());

        List<Permission> permissions = convertLegacyPermissions(legacyPermissions);
        log.info("{}Converted {} legacy Permissions to V2. Separating the Permission V2 full model to DB models", MIGRATION_IN_PROGRESS_MSG, permissions.size());

        List<DbPermissionV2> dbPermissionsV2 = new ArrayList<>();
        List<DbPermissionActionV2> dbPermissionActionsV2 = new ArrayList<>();
        List<DbPermissionTargetV2> dbPermissionTargetsV2 = new ArrayList<>();
        v2PermissionsToV2DbPermissionsParts(permissions, dbPermissionsV2, dbPermissionActionsV2, dbPermissionTargetsV2);
        log.info("{}Permissions V2 full model was seperated to DB models, starting generating legacy permissions mappers", MIGRATION_IN_PROGRESS_MSG);

        // Built from all legacy permissions, not only converted ones. A permission whose group
        // failed conversion still gets a mapper row if its resource type resolves.
        List<DbPermissionMapper> dbPermissionsMapper = permissionsToDbPermissionMapper(legacyPermissions);
        log.info("{}Permissions V2 DB models are ready to be inserted to the relevant tables. Rows that will be inserted - " +
                "dbPermissionsV2 [{}] dbPermissionActionsV2 [{}] dbPermissionTargetsV2[{}] dbPermissionsMapper [{}]",
            MIGRATION_IN_PROGRESS_MSG, dbPermissionsV2.size(), dbPermissionActionsV2.size(), dbPermissionTargetsV2.size(), dbPermissionsMapper.size());

        log.info("{}Inserting Permissions V2 DB models to the DB - dbPermissionsV2 [{}] dbPermissionActionsV2 [{}] dbPermissionTargetsV2[{}]",
            MIGRATION_IN_PROGRESS_MSG, dbPermissionsV2.size(), dbPermissionActionsV2.size(), dbPermissionTargetsV2.size());
        insertV2DbPermissionsToDb(connection, dbPermissionsV2, dbPermissionActionsV2, dbPermissionTargetsV2);

        log.info("{}Permissions V2 DB models were inserted to the DB, inserting the permissions name mappers - dbPermissionsMapper [{}]",
            MIGRATION_IN_PROGRESS_MSG, dbPermissionsMapper.size());
        insertDbPermissionsMapperToDb(connection, dbPermissionsMapper);

        // Truncated to whole seconds; for example, 2999 ms elapsed logs as 2 seconds.
        long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(ClockUtils.epochMillis() - start);
        String summaryLog = String.format("Migration Summary: Conversion of %d legacy permissions to %d v2 permissions succeeded in %d seconds", legacyPermissions.size(), permissions.size(), elapsedSeconds);
        // When some groups failed, the summary is logged as a warning with the full list of
        // unconverted legacy permissions appended.
        if (notConvertedPerms.isEmpty()) {
            log.info(summaryLog);
        } else {
            String notConvertedLog = String.format("%n%d Permissions were not migrated. permissions: %s", notConvertedPerms.size(), notConvertedPerms);
            log.warn(summaryLog + notConvertedLog);
        }
    }

    /**
     * Permission rows go in first, then actions and targets, which carry the same perm_id as their
     * parent.
     */
    private void insertV2DbPermissionsToDb(Connection connection, List<DbPermissionV2> dbPermissionsV2, List<DbPermissionActionV2> dbPermissionActionsV2, List<DbPermissionTargetV2> dbPermissionTargetsV2) throws SQLException {
        insertDbPermissionsToDb(connection, dbPermissionsV2);
        insertDbActionsToDb(connection, dbPermissionActionsV2);
        insertDbTargetsToDb(connection, dbPermissionTargetsV2);
    }

    private void v2PermissionsToV2DbPermissionsParts(List<Permission> permissions, List<DbPermissionV2> dbPermissionsV2, List<DbPermissionActionV2> dbPermissionActionsV2, List<DbPermissionTargetV2> dbPermissionTargetsV2) {
        // One permission id is drawn per V2 permission and passed to all three mappers, so the
        // permission row and its action and target rows share that perm_id.
        permissions.forEach(permission -> {
            long permId = permissionsIdGenerator.nextId();
            dbPermissionsV2.add(permissionMapperV2.permissionV2ToDbPermissionV2(permission, permId));
            dbPermissionActionsV2.addAll(permissionActionMapperV2.permissionV2ToDbPermissionActions(permission, permId));
            dbPermissionTargetsV2.addAll(permissionTargetMapperV2.permissionV2ToDbPermissionTargets(permission, permId));
        });

        // Action and target ids are assigned in a second pass, in list order. For example, two
        // permissions yielding 3 and 2 action rows consume 5 consecutive nextId calls from
        // actionsIdGenerator.
        dbPermissionActionsV2.forEach(dbActions -> dbActions.setActionId(actionsIdGenerator.nextId()));
        dbPermissionTargetsV2.forEach(dbTarget -> dbTarget.setTargetId(targetsIdGenerator.nextId()));
    }

    private void insertDbPermissionsToDb(Connection connection, List<DbPermissionV2> dbPermissions) throws SQLException {
        // The getters are listed in the same order as the eight columns, so adding a column means
        // adding its getter at the matching position.
        DbMigrationUtils.executeBatchUpdate(
            connection,
            String.format(
                INSERT_INTO_TABLE + "(%s, %s, %s, %s, %s, %s, %s, %s)" +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                PERMISSIONS_TABLE_V2,
                PERM_ID_COLUMN, PERM_NAME_COLUMN_V2, CREATED_COLUMN, CREATED_BY_COLUMN_V2, MODIFIED_COLUMN, MODIFIED_BY_COLUMN_V2, LOWER_NAME, REALM_COLUMN),
            dbPermissions,
            DbPermissionV2::getPermId,
            DbPermissionV2::getName,
            DbPermissionV2::getCreated,
            DbPermissionV2::getCreateBy,
            DbPermissionV2::getModified,
            DbPermissionV2::getModifiedBy,
            DbPermissionV2::getLowerName,
            DbPermissionV2::getRealm);
    }

    private void insertDbPermissionsMapperToDb(Connection connection, List<DbPermissionMapper> dbPermissionMappers) throws SQLException {
        // Three values per mapper row, in column order: V2 name, V2 resource type, legacy name
        // identifier.
        DbMigrationUtils.executeBatchUpdate(
            connection,
            String.format(
                INSERT_INTO_TABLE + "(%s, %s, %s)" +
                    "VALUES (?, ?, ?)",
                PERMISSIONS_PERMISSIONS_MAPPER,
                MAPPER_PERM_NAME_V2, MAPPER_PERM_RESOURCE_TYPE_V2, MAPPER_PERM_NAME_V1),
                dbPermissionMappers,
                DbPermissionMapper::getNameV2,
                DbPermissionMapper::getResourceType,
                DbPermissionMapper::getNameIdentifierV1);
    }

    private void insertDbActionsToDb(Connection connection, List<DbPermissionActionV2> dbActions) throws SQLException {
        // Split by which principal is set because each kind is written to a different column. An
        // action with both ids set lands in both lists; one with neither is not inserted.
        List<DbPermissionActionV2> dbUserActions = dbActions.stream().filter(action -> action.getUserId() != null).toList();
        List<DbPermissionActionV2> dbGroupActions = dbActions.stream().filter(action -> action.getGroupId() != null).toList();

        // Each batch is skipped when its list is empty.
        if (!dbUserActions.isEmpty()) {
            DbMigrationUtils.executeBatchUpdate(
                connection,
                String.format(INSERT_INTO_TABLE + "(%s, %s, %s, %s, %s)" +
                    "VALUES (?, ?, ?, ?, ?)",
                    PERMISSIONS_ACTIONS_TABLE_V2,
                    ACTION_ID_COLUMN, PERM_ID_COLUMN, RESOURCE_TYPE_COLUMN, USER_ID_COLUMN, ACTIONS_COLUMN_V2),
                    dbUserActions,
                    DbPermissionActionV2::getActionId,
                    DbPermissionActionV2::getPermId,
                    DbPermissionActionV2::getResourceType,
                    DbPermissionActionV2::getUserId,
                    DbPermissionActionV2::getActions);
        }

        if (!dbGroupActions.isEmpty()) {
            DbMigrationUtils.executeBatchUpdate(
                connection,
                String.format(
                    INSERT_INTO_TABLE + "(%s, %s, %s, %s, %s)" +
                        "VALUES (?, ?, ?, ?, ?)",
                    PERMISSIONS_ACTIONS_TABLE_V2,
                    ACTION_ID_COLUMN, PERM_ID_COLUMN, RESOURCE_TYPE_COLUMN, GROUP_ID_COLUMN, ACTIONS_COLUMN_V2),
                    dbGroupActions,
                    DbPermissionActionV2::getActionId,
                    DbPermissionActionV2::getPermId,
                    DbPermissionActionV2::getResourceType,
                    DbPermissionActionV2::getGroupId,
                    DbPermissionActionV2::getActions);
        }
    }

    private void insertDbTargetsToDb(Connection connection, List<DbPermissionTargetV2> dbTargets) throws SQLException {
        // Unlike actions, targets are sent to executeBatchUpdate even when the list is empty.
        DbMigrationUtils.executeBatchUpdate(
            connection,
            String.format(
                INSERT_INTO_TABLE+ "(%s, %s, %s, %s, %s, %s, %s)" +
                    "VALUES (?, ?, ?, ?, ?, ?, ?)",
                PERMISSIONS_TARGETS_TABLE_V2,
                TARGET_ID_COLUMN, PERM_ID_COLUMN, RESOURCE_TYPE_COLUMN, TARGET_NAME_COLUMN, TARGET_IS_ANT_PATTERN_COLUMN, INCLUDE_PATTERNS_COLUMN, EXCLUDE_PATTERNS_COLUMN),
            dbTargets,
            DbPermissionTargetV2::getTargetId,
            DbPermissionTargetV2::getPermId,
            DbPermissionTargetV2::getResourceType,
            DbPermissionTargetV2::getTargetName,
            t -> DaoUtils.booleanAsByte(t.isTargetAntPattern()),
            DbPermissionTargetV2::getIncludePatterns,
            DbPermissionTargetV2::getExcludePatterns);
    }

    private List<LegacyPermission> mergeLegacyDbPermissionsParts(List<LegacyDbPermission> legacyDbPermissions, List<LegacyDbPermissionCustomData> legacyDbPermissionsCustomData, List<LegacyDbPermissionAction> legacyDbPermissionsActions) {
        // Actions are grouped by their perm_id. A permission with no action rows gets null from
        // get below, not an empty list.
        Map<Long, List<LegacyDbPermissionAction>> permissionIdToPermissionsActionsList = legacyDbPermissionsActions
            .stream()
            .collect(Collectors.groupingBy(LegacyDbPermissionAction::getPermId));

        // Custom data is grouped by the perm_id that toLegacyDbPermissionCustomData stores as id.
        Map<Long, List<LegacyDbPermissionCustomData>> dbCustomDataByPermissionId = legacyDbPermissionsCustomData.stream()
            .collect(Collectors.groupingBy(LegacyDbPermissionCustomData::getId));

        // Output keeps one legacy permission per row of the legacy permissions table, in read
        // order.
        return legacyDbPermissions.stream()
            .map(legacyPerm ->
                mapLegacyDbPermissionToLegacyPermission(
                    legacyPerm,
                    getLegacyDbCustomDataForPermission(dbCustomDataByPermissionId, legacyPerm),
                    permissionIdToPermissionsActionsList.get(legacyPerm.getPermId()))
            ).toList();
    }

    /**
     * If no custom-data row exists for the permission this returns null. If several exist, the
     * first in read order is used and the rest are ignored.
     */
    private static LegacyDbPermissionCustomData getLegacyDbCustomDataForPermission(Map<Long, List<LegacyDbPermissionCustomData>> dbCustomDataByPermissionId, LegacyDbPermission legacyPerm) {
        return dbCustomDataByPermissionId.getOrDefault(legacyPerm.getPermId(), List.of()).stream().findFirst().orElse(null);
    }

    private List<Permission> convertLegacyPermissions(List<LegacyPermission> legacyPermissions) {
        // Legacy permissions sharing a display name are merged into at most one V2 permission.
        // groupingBy throws NullPointerException on a null display name, failing the migration,
        // and group order follows a HashMap, so V2 id order is not tied to legacy order.
        return legacyPermissions.stream()
            .collect(Collectors.groupingBy(LegacyPermission::getDisplayName))
            .values()
            .stream()
            .map(this::convertPermissions)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .toList();
    }

    /**
     * groupingBy only creates non-empty groups, so get(0) always has an element. On failure the
     * whole group is recorded in notConvertedPerms and dropped from the result.
     */
    private Optional<Permission> convertPermissions(List<LegacyPermission> legacyPermsByDisplayName) {
            Optional<Permission> permission = legacyPermissionConverter.fromLegacy(legacyPermsByDisplayName);
            if (permission.isEmpty()) {
                log.warn("Permissions conversion failed. Number of permissions {}. Permissions display name: {}. Permissions names: {}.",
                    legacyPermsByDisplayName.size(),
                    legacyPermsByDisplayName.get(0).getDisplayName(),
                    legacyPermsByDisplayName.stream().map(LegacyPermission::getName).toList());
                notConvertedPerms.addAll(legacyPermsByDisplayName);
            }
            return permission;
    }

    private List<DbPermissionMapper> permissionsToDbPermissionMapper(List<LegacyPermission> legacyPermissions) {
        List<DbPermissionMapper> dbPermissionMappers = new ArrayList<>();

        for (LegacyPermission oldPerm : legacyPermissions) {
            Optional<String> resourceTypeV2;
            try {
                // ResourceType.fromKey signals an unrecognised legacy key with
                // IllegalArgumentException. That permission is logged and left out of the mapper
                // table; the rest continue.
                resourceTypeV2 = legacyPermissionConverter.resourceTypeFromLegacy(ResourceType.fromKey(oldPerm.getResourceType()));
            } catch (IllegalArgumentException e) {
                log.warn("Unknown resource type value of permission, {}", oldPerm);
                continue;
            }

            // A known legacy type that has no V2 equivalent in the converter is also skipped with
            // a warning.
            if (resourceTypeV2.isEmpty()) {
                log.warn("Could not get resource type of permission, {}", oldPerm);
                continue;
            }

            // The legacy display name, which is also the grouping key used for conversion, is
            // stored as the V2 name.
            dbPermissionMappers.add(DbPermissionMapper.builder()
                .nameIdentifierV1(oldPerm.getName())
                .resourceType(resourceTypeV2.get())
                .nameV2(oldPerm.getDisplayName())
                .build());
        }

        return dbPermissionMappers;
    }

    private LegacyPermission mapLegacyDbPermissionToLegacyPermission(LegacyDbPermission permission,
                                                                     LegacyDbPermissionCustomData customData,
                                                                     Collection<LegacyDbPermissionAction> actions) {
        return legacyPermissionMapper.dbPermissionToPermission(permission, customData, actions);
    }

    private LegacyPermissionConverter getPermissionConverter() {
        // The resource-specific converters are handed to LegacyPermissionConverter, which uses
        // them both for fromLegacy and for resourceTypeFromLegacy.
        return new LegacyPermissionConverter(List.of(
            new ArtifactConverter(),
            new BuildConverter(),
            new ReleaseBundleConverter(),
            new PipeSourceConverter(),
            new PipeIntegConverter(),
            new PipeNodePoolConverter(),
            new DestinationConverter()));
    }

    /**
     * Each read loads the whole table into memory. The three lists are joined later in Java rather
     * than in SQL.
     */
    private List<LegacyDbPermission> getAllLegacyPermissionsFromDb(Connection connection) throws SQLException {
        return DbMigrationUtils.readQuery(
            connection,
            resultSet -> toLegacyDbPermission(resultSet),
            SELECT + ALL_RELEVANT_LEGACY_PERMISSIONS_COLUMNS + FROM + LEGACY_PERMISSIONS_TABLE);
    }

    private List<LegacyDbPermissionAction> getAllLegacyPermissionsActionsFromDb(Connection connection) throws SQLException {
        return DbMigrationUtils.readQuery(
            connection,
            resultSet -> toLegacyDbPermissionActions(resultSet),
            SELECT + ALL_RELEVANT_LEGACY_PERMISSIONS_ACTIONS_COLUMNS + FROM + LEGACY_PERMISSION_ACTIONS_TABLE);
    }

    private List<LegacyDbPermissionCustomData> getAllLegacyPermissionsCustomDataFromDb(Connection connection) throws SQLException {
        return DbMigrationUtils.readQuery(
            connection,
            resultSet -> toLegacyDbPermissionCustomData(resultSet),
            SELECT + PERM_ID_COLUMN + ", " + LEGACY_CUSTOM_DATA_COLUMN + FROM + LEGACY_PERMISSION_CUSTOM_DATA_TABLE);
    }

    /**
     * getLong returns 0 for SQL NULL, so a missing created or modified value becomes 0.
     */
    private LegacyDbPermission toLegacyDbPermission(ResultSet resultSet) throws SQLException {
        return LegacyDbPermission.builder()
            .permId(resultSet.getLong(PERM_ID_COLUMN))
            .name(resultSet.getString(PERM_NAME_COLUMN))
            .displayName(resultSet.getString(LEGACY_DISPLAY_NAME_COLUMN))
            .resourceType(resultSet.getString(RESOURCE_TYPE_COLUMN))
            .created(resultSet.getLong(CREATED_COLUMN))
            .modified(resultSet.getLong(MODIFIED_COLUMN))
            .build();
    }

    private LegacyDbPermissionAction toLegacyDbPermissionActions(ResultSet resultSet) throws SQLException {
        return LegacyDbPermissionAction.builder()
            .actionId(resultSet.getLong(ACTION_ID_COLUMN))
            .permId(resultSet.getLong(PERM_ID_COLUMN))
            .action(resultSet.getString(ACTION_COLUMN))
            .groupId(getLongOrNull(resultSet, LEGACY_GROUP_ID_COLUMN))
            .userId(getLongOrNull(resultSet, LEGACY_USER_ID_COLUMN))
            .build();
    }

    /**
     * getObject is used because getLong would turn NULL into 0. Casting to Number accepts
     * whichever numeric type the driver returns, for example Integer, Long or BigDecimal.
     */
    private static Long getLongOrNull(ResultSet resultSet, String columnLabel) throws SQLException {
        Object value = resultSet.getObject(columnLabel);
        return value == null ? null : ((Number) value).longValue();
    }

    /**
     * perm_id is stored as the builder's id, which is the key mergeLegacyDbPermissionsParts groups
     * custom data on. The data column is kept as raw bytes.
     */
    private LegacyDbPermissionCustomData toLegacyDbPermissionCustomData(ResultSet resultSet) throws SQLException {
        return LegacyDbPermissionCustomData.builder()
            .id(resultSet.getLong(PERM_ID_COLUMN))
            .customData(resultSet.getBytes(LEGACY_CUSTOM_DATA_COLUMN))
            .build();
    }
}
