/*
 * Reconciles V2 project user and group role rows with the memberships stored in each V1 project
 * configuration. migrate loads every config and the project key to ID map, then processConfig
 * parses each config and calls reconcileMembers once for users and once for groups.
 * reconcileMembers drops names with no DB ID, resolves role keys per member, and compares the
 * result with the member's current V2 role set. Only members whose sets differ are rewritten,
 * through persistMemberChanges, which deletes before it inserts. Per-project counters are summed
 * into one final log line.
 */
package org.jalrenor.access.server.db.migration;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.common.JsonUtils;

/**
 * Base Java-based migration to align V2 project user/group role assignments with V1 config data.
 *
 * <p>For each project with a V1 config in access_configurations:
 * <ol>
 *   <li>Extracts the complete users and groups from {@link ProjectEntity}</li>
 *   <li>Validates that users and groups still exist in Access DB; orphaned users and groups are skipped</li>
 *   <li>Resolves role keys to role IDs via {@code access_roles}</li>
 *   <li>Replaces the authoritative user/group rows in V2 tables with the resolved valid set from V1 config data</li>
 * </ol></p>
 *
 * <p><b>Authoritative semantics:</b>
 * For each valid V1 project user/group, the V2 DB should contain exactly the resolved roles from V1, nothing more.
 * If V2 has the same user/group with a different role set (e.g. leftover
 * {@code developer} while V1 says only {@code release-manager}), this migration forces the V2
 * set to match V1 — the V2 extra role is deleted and the missing role inserted.</p>
 *
 * @see org.jalrenor.access.server.db.migration.ProjectsMigrator
 */
@Slf4j
public abstract class AbstractV7_1172_0_1__AlignProjectUsersAndGroups extends BaseJavaMigration {

    private static final String PROJECT_USERS_TABLE = "access_project_users";
    private static final String PROJECT_GROUPS_TABLE = "access_project_groups";

    private static final String DELETE_USER_ROLES =
            "DELETE FROM " + PROJECT_USERS_TABLE + " WHERE project_id = ? AND user_id = ?";

    private static final String DELETE_GROUP_ROLES =
            "DELETE FROM " + PROJECT_GROUPS_TABLE + " WHERE project_id = ? AND group_id = ?";

    private static final String INSERT_PROJECT_USER =
            "INSERT INTO " + PROJECT_USERS_TABLE + " (project_id, user_id, role_id) VALUES (?, ?, ?)";

    private static final String INSERT_PROJECT_GROUP =
            "INSERT INTO " + PROJECT_GROUPS_TABLE + " (project_id, group_id, role_id) VALUES (?, ?, ?)";

    private static final String SELECT_ALL_USER_ROLES =
            "SELECT user_id, role_id FROM " + PROJECT_USERS_TABLE + " WHERE project_id = ?";

    private static final String SELECT_ALL_GROUP_ROLES =
            "SELECT group_id, role_id FROM " + PROJECT_GROUPS_TABLE + " WHERE project_id = ?";

    /**
     * Sentinel ID that isValidId treats as "no match", alongside null.
     */
    private static final long NOT_FOUND = -1L;

    @Override
    public void migrate(Context context) throws Exception {
        // Called before the first getRoleIdByRoleKey lookup in this run, so that any role data
        // held by UsersAndGroupUtils is reset first.
        UsersAndGroupUtils.clearRoleIdCache();

        Connection connection = context.getConnection();
        List<ProjectsMigrator.DbPConfig> configs = UsersAndGroupUtils.getDbPConfigs(connection);
        if (configs.isEmpty()) {
            log.info("[Projects V2 DB migration] - [V7_1172_0_1] - No V1 project configs found, skipping.");
            return;
        }

        // Loaded once and shared by all configs, so each config needs only a map lookup to find
        // its project ID.
        Map<String, Long> projectKeyToId = ProjectsMigrator.getAllProjectKeyAndId(connection);

        int totalReconciled = 0;
        int totalSkippedOrphaned = 0;
        int totalRolesNotFound = 0;
        int totalSkippedAligned = 0;

        for (ProjectsMigrator.DbPConfig config : configs) {
            ReconcileResult result = processConfig(connection, config, projectKeyToId);
            // A null result means the config was skipped, either because it did not parse or
            // because its project has no ID, so it adds nothing to the totals.
            if (result != null) {
                totalReconciled += result.reconciled();
                totalSkippedOrphaned += result.skippedOrphaned();
                totalRolesNotFound += result.rolesNotFound();
                totalSkippedAligned += result.skippedAligned();
            }
        }

        log.info("[Projects V2 DB migration] - [V7_1172_0_1] - Complete. " +
                        "reconciled={}, skipped_orphaned={}, roles_not_found={}, skipped_already_aligned={}",
                totalReconciled, totalSkippedOrphaned, totalRolesNotFound, totalSkippedAligned);
    }

    /**
     * Returns null when the config cannot be used. Otherwise it returns the user counts and group
     * counts added field by field.
     */
    private ReconcileResult processConfig(Connection connection, ProjectsMigrator.DbPConfig config,
                                          Map<String, Long> projectKeyToId) throws SQLException {
        ProjectEntity projectEntity = parseProjectEntity(config);
        if (projectEntity == null) {
            return null;
        }

        String projectKey = projectEntity.getProjectKey();
        Long projectId = projectKeyToId.get(projectKey);
        if (!isValidId(projectId)) {
            log.debug("[V7_1172_0_1] Project '{}' not found in access_projects, skipping.", projectKey);
            return null;
        }

        // A missing users or groups map becomes an empty map, so reconcileMembers returns all-zero
        // counts for it instead of failing.
        Map<String, ProjectMembership> users = projectEntity.getUsers() != null
                ? projectEntity.getUsers()
                : Map.of();
        Map<String, ProjectMembership> groups = projectEntity.getGroups() != null
                ? projectEntity.getGroups()
                : Map.of();

        ReconcileResult userResult = reconcileMembers(connection, projectId, projectKey, users, true);
        ReconcileResult groupResult = reconcileMembers(connection, projectId, projectKey, groups, false);

        return new ReconcileResult(
                userResult.reconciled() + groupResult.reconciled(),
                userResult.skippedOrphaned() + groupResult.skippedOrphaned(),
                userResult.rolesNotFound() + groupResult.rolesNotFound(),
                userResult.skippedAligned() + groupResult.skippedAligned()
        );
    }

    /**
     * The boolean isUsers picks the ID lookup, the tables and the log wording, so one path serves
     * both users and groups. Current V2 roles are read once per project and kind, not once per
     * member.
     */
    private ReconcileResult reconcileMembers(Connection connection, Long projectId, String projectKey,
                                             Map<String, ProjectMembership> members,
                                             boolean isUsers) throws SQLException {
        if (members.isEmpty()) {
            return new ReconcileResult(0, 0, 0, 0);
        }

        Map<String, Long> idsByName = isUsers
                ? UsersAndGroupUtils.batchGetUserIdsByKeys(connection, members.keySet())
                : UsersAndGroupUtils.batchGetGroupIdsByKeys(connection, members.keySet());
        Map<String, Long> validMembers = resolveValidMembers(idsByName, members.keySet(), projectKey, isUsers);
        if (validMembers.isEmpty()) {
            // Every name is orphaned here, so the whole member count is reported as skipped and
            // the V2 tables are not read or changed.
            return new ReconcileResult(0, members.size(), 0, 0);
        }

        Map<Long, Set<Long>> currentV2Roles = loadCurrentRolesByMember(connection, projectId, isUsers);
        List<MemberRoleInsert> inserts = new ArrayList<>();
        List<Long> membersToDelete = new ArrayList<>();
        int rolesNotFound = 0;
        int skippedAligned = 0;

        for (Map.Entry<String, Long> validEntry : validMembers.entrySet()) {
            MemberRoleResolution resolution = resolveMemberRoles(
                    connection, projectId, projectKey, validEntry.getKey(), validEntry.getValue(),
                    members.get(validEntry.getKey()).getRoles(), isUsers
            );
            rolesNotFound += resolution.rolesNotFound();

            // A member with no resolvable roles, or no roles at all, gets empty inserts and is
            // never added to membersToDelete, so its existing V2 rows stay in place.
            if (!resolution.inserts().isEmpty()) {
                Set<Long> resolvedRoleIds = resolution.inserts().stream()
                        .map(MemberRoleInsert::roleId)
                        .collect(Collectors.toSet());
                // A member with no V2 rows yet gets an empty set, which never equals a non-empty
                // resolved set, so that member is always written.
                Set<Long> existingRoleIds = currentV2Roles.getOrDefault(validEntry.getValue(), Set.of());

                // The sets are compared as a whole. For example, V2 {3} and resolved {5} differ,
                // so the member's rows are deleted and role 5 is inserted. Resolved {3, 5} against
                // V2 {5, 3} is equal and counted as already aligned. V2 rows for members not named
                // in the config are never touched.
                if (!resolvedRoleIds.equals(existingRoleIds)) {
                    membersToDelete.add(validEntry.getValue());
                    inserts.addAll(resolution.inserts());
                } else {
                    skippedAligned++;
                }
            }
        }

        persistMemberChanges(connection, projectId, membersToDelete, inserts, isUsers);
        // reconciled counts inserted rows, not members: one member given two roles adds 2. The
        // orphan count is the difference between the configured and valid name counts.
        return new ReconcileResult(inserts.size(), members.size() - validMembers.size(), rolesNotFound, skippedAligned);
    }

    /**
     * Keeps the iteration order of memberNames by using a LinkedHashMap. Names whose ID is null or
     * -1 are logged and left out.
     */
    private Map<String, Long> resolveValidMembers(Map<String, Long> idsByName,
                                                  Set<String> memberNames,
                                                  String projectKey,
                                                  boolean isUsers) {
        Map<String, Long> validMembers = new LinkedHashMap<>();
        for (String memberName : memberNames) {
            Long memberId = idsByName.get(memberName);
            if (isValidId(memberId)) {
                validMembers.put(memberName, memberId);
                continue;
            }

            log.warn("[V7_1172_0_1] {} '{}' not found in DB for project '{}', skipping (orphaned).",
                    isUsers ? "User" : "Group", memberName, projectKey);
        }
        return validMembers;
    }

    private Map<Long, Set<Long>> loadCurrentRolesByMember(Connection connection, Long projectId, boolean isUsers) throws SQLException {
        String sql = isUsers ? SELECT_ALL_USER_ROLES : SELECT_ALL_GROUP_ROLES;
        String memberColumn = isUsers ? "user_id" : "group_id";
        Map<Long, Set<Long>> result = new HashMap<>();

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, projectId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    long memberId = rs.getLong(memberColumn);
                    long roleId = rs.getLong("role_id");
                    // Groups rows by member, so a member with rows (7,3) and (7,5) maps to {3, 5}.
                    result.computeIfAbsent(memberId, k -> new HashSet<>()).add(roleId);
                }
            }
        }
        return result;
    }

    /**
     * Looks up each role key in the project's scope. Unknown keys are counted and skipped, and a
     * key that resolves to an ID already seen adds no second insert.
     */
    private MemberRoleResolution resolveMemberRoles(Connection connection, Long projectId, String projectKey,
                                                    String memberName, Long memberId,
                                                    List<String> roles,
                                                    boolean isUsers) throws SQLException {
        if (roles == null || roles.isEmpty()) {
            return new MemberRoleResolution(List.of(), 0);
        }

        List<MemberRoleInsert> inserts = new ArrayList<>();
        int rolesNotFound = 0;
        Set<Long> seenRoleIds = new HashSet<>();

        for (String roleName : roles) {
            Long roleId = UsersAndGroupUtils.getRoleIdByRoleKey(connection, roleName, projectId);
            if (!isValidId(roleId)) {
                log.warn("[V7_1172_0_1] Role '{}' not found in access_roles for project '{}', " +
                        "skipping assignment for {} '{}'.", roleName, projectKey,
                        isUsers ? "user" : "group", memberName);
                rolesNotFound++;
                continue;
            }

            // Set.add returns false for a repeat, so roles ["dev", "dev"] give one insert row and
            // not a duplicate.
            if (seenRoleIds.add(roleId)) {
                inserts.add(new MemberRoleInsert(projectId, memberId, roleId));
            }
        }

        if (inserts.isEmpty()) {
            log.warn("[V7_1172_0_1] All roles unresolvable for {} '{}' in project '{}'; preserving existing V2 assignments.",
                    isUsers ? "user" : "group", memberName, projectKey);
        }

        return new MemberRoleResolution(inserts, rolesNotFound);
    }

    private void persistMemberChanges(Connection connection, Long projectId, List<Long> membersToDelete,
                                      List<MemberRoleInsert> inserts, boolean isUsers) throws SQLException {
        // The delete must run before the insert. The delete removes every role row of the member,
        // so running it second would wipe the rows just inserted.
        if (!membersToDelete.isEmpty()) {
            String deleteSql = isUsers ? DELETE_USER_ROLES : DELETE_GROUP_ROLES;
            // The two lambdas bind project_id and then user_id or group_id for each member ID in
            // the list.
            DbMigrationUtils.executeBatchUpdate(
                    connection,
                    deleteSql,
                    membersToDelete,
                    memberId -> projectId,
                    memberId -> memberId
            );
        }

        if (!inserts.isEmpty()) {
            String insertSql = isUsers ? INSERT_PROJECT_USER : INSERT_PROJECT_GROUP;
            // Each insert supplies project_id, member ID and role_id in the column order of the
            // INSERT statement.
            DbMigrationUtils.executeBatchUpdate(
                    connection,
                    insertSql,
                    inserts,
                    MemberRoleInsert::projectId,
                    MemberRoleInsert::memberId,
                    MemberRoleInsert::roleId
            );
        }
    }

    /**
     * Decodes the stored bytes as UTF-8 JSON. A null payload or a RuntimeException during parsing
     * is logged with the config key and turns into null, so one bad config skips only its own
     * project.
     */
    private ProjectEntity parseProjectEntity(ProjectsMigrator.DbPConfig config) {
        if (config.configuration == null) {
            log.warn("[V7_1172_0_1] Project config '{}' has null configuration, skipping.", config.key);
            return null;
        }
        try {
            String json = new String(config.configuration, StandardCharsets.UTF_8);
            return JsonUtils.getInstance().readValue(json, ProjectEntity.class);
        } catch (RuntimeException e) {
            log.warn("[V7_1172_0_1] Failed to parse project config '{}', skipping. Cause: {}",
                    config.key, e.getMessage());
            return null;
        }
    }

    private boolean isValidId(Long id) {
        // The comparison unboxes id, which the null check before it makes possible.
        return id != null && id != NOT_FOUND;
    }

    /**
     * Count totals for one member kind, or the sum of both kinds for a whole project, as used by
     * migrate.
     */
    record ReconcileResult(int reconciled, int skippedOrphaned, int rolesNotFound, int skippedAligned) {
    }

    /**
     * One row to insert into the project users or project groups table. memberId holds a user ID
     * or a group ID, depending on isUsers.
     */
    record MemberRoleInsert(Long projectId, Long memberId, Long roleId) {
    }

    /**
     * The deduplicated insert rows for one member, plus how many of its role keys found no role.
     */
    record MemberRoleResolution(List<MemberRoleInsert> inserts, int rolesNotFound) {
    }
}
