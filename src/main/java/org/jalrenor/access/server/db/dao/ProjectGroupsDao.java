/*
 * Manages the access_project_groups link table, where each row ties a group to a role within a
 * project. Lookups filter by project, group or role id, by role name through a join with
 * access_roles, or by collections of ids through the helper's paginated IN queries. The
 * id-collection finders return an empty list without querying when the group or project ids are
 * null or empty. Bulk inserts and deletes go through the helper's pagination methods under
 * @Transactional, while single-key deletes call deleteByProperty directly.
 */
package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableSet;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jalrenor.access.server.db.entity.DbProjectGroup;
import org.jalrenor.access.server.service.db.mappers.ProjectV2MembersMapper;
import org.jalrenor.storage.SqlDaoHelper;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class ProjectGroupsDao {

    private static final String TABLE_NAME = "access_project_groups";
    private static final String ROLES_TABLE_NAME = "access_roles";

    private static final String ROLE_NAME_COLUMN = "name";
    private static final String PROJECT_ID_COLUMN = "project_id";
    private static final String GROUP_ID_COLUMN = "group_id";
    private static final String ROLE_ID_COLUMN = "role_id";

    private static final String ALL_COLUMNS = "project_id, group_id, role_id";
    /**
     * The constant is padded with spaces on both sides so it can sit between a table or column
     * name and the next column name in the concatenated queries.
     */
    public static final String WHERE = " WHERE ";

    private static final String GET_GROUP_QUERY = "SELECT * FROM " + TABLE_NAME + WHERE + PROJECT_ID_COLUMN + " = ? AND " + GROUP_ID_COLUMN + " = ?";

    private final SqlDaoHelper<DbProjectGroup> sqlDaoHelper;

    public ProjectGroupsDao(SqlDaoHelperFactory sqlDaoHelperFactory, ProjectV2MembersMapper mapper) {
        sqlDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(TABLE_NAME, mapper::toDbProjectGroup);
    }

    @Transactional
    public int create(Collection<DbProjectGroup> dbProjectGroups) throws SQLException {
        // Each group contributes three values in project, group, role order, matching ALL_COLUMNS,
        // and 3 is that per-row value count. The collection is copied to an array in its iteration
        // order.
        return sqlDaoHelper.paginationCreate(
                TABLE_NAME + " (" + ALL_COLUMNS + ")",
                3,
                dbProjectGroup -> Stream.of(dbProjectGroup.projectId(), dbProjectGroup.groupId(), dbProjectGroup.roleId()),
                dbProjectGroups.toArray(DbProjectGroup[]::new)
        );
    }

    /**
     * The filter leaves out role_id, so every role row for that group in the project is returned.
     */
    public List<DbProjectGroup> find(long projectId, long groupId) throws SQLException {
        return sqlDaoHelper.findAllByQuery(GET_GROUP_QUERY, projectId, groupId);
    }

    public List<DbProjectGroup> findAllGroupsAssignedToRoles(Long roleId) throws SQLException {
        return sqlDaoHelper.findAllByProperty(ROLE_ID_COLUMN, roleId);
    }

    public Optional<DbProjectGroup> findFirstByRoleId(long roleId) throws SQLException {
        return sqlDaoHelper.findFirstByProperty(ROLE_ID_COLUMN, roleId);
    }

    public List<DbProjectGroup> findAll(long projectId) throws SQLException {
        return sqlDaoHelper.findAllByProperty(PROJECT_ID_COLUMN, projectId);
    }

    @Transactional
    public void delete(long projectId, Set<Long> groupIds) throws SQLException {
        // The project id is bound once through the decorator. The group ids supply the values
        // compared with group_id, one value per entry, so only the listed groups of that one
        // project are removed.
        sqlDaoHelper.paginationDelete(TABLE_NAME + WHERE + PROJECT_ID_COLUMN + " = ? AND " + GROUP_ID_COLUMN,
                1, Stream::of, SqlDaoHelper.buildDecorator(projectId), groupIds.toArray());
    }

    public int deleteByRoleId(Long roleId) throws SQLException {
        return sqlDaoHelper.deleteByProperty(ROLE_ID_COLUMN, roleId);
    }

    @Transactional
    public int deleteByRoleIds(List<Long> ids) throws SQLException {
        // The bare column name with an empty decorator list removes rows whose role_id is any of
        // the ids, across all projects.
        return sqlDaoHelper.paginationDelete(ROLE_ID_COLUMN, List.of(), Function.identity(), ids.toArray());
    }

    public void deleteAllForProject(long projectId) throws SQLException {
        sqlDaoHelper.deleteByProperty(PROJECT_ID_COLUMN, projectId);
    }

    public int deleteByGroupId(long groupId) throws SQLException {
        return sqlDaoHelper.deleteByProperty(GROUP_ID_COLUMN, groupId);
    }

    public int deleteAll() throws SQLException {
        return sqlDaoHelper.deleteAll();
    }

    public List<DbProjectGroup> findAll(long projectId, long roleId) throws SQLException {
        String query = "SELECT * " +
                " FROM " + TABLE_NAME +
                WHERE + PROJECT_ID_COLUMN + " = ?" +
                " AND " + ROLE_ID_COLUMN + " = ?";
        return sqlDaoHelper.findAllByQuery(query, projectId, roleId);
    }

    public List<DbProjectGroup> findAllByRole(String role) throws SQLException {
        // The join matches both project_id and role id, so a role only links to group rows of its
        // own project. The filter is on role name alone, so a name used in several projects
        // returns rows from each of them.
        String query = "SELECT * " +
                " FROM " + TABLE_NAME +
                " JOIN " + ROLES_TABLE_NAME + " ON " + ROLES_TABLE_NAME + "." + PROJECT_ID_COLUMN + " = " + TABLE_NAME + "." + PROJECT_ID_COLUMN +
                " AND " + ROLES_TABLE_NAME + ".id  = " + TABLE_NAME + "." + ROLE_ID_COLUMN +
                WHERE + ROLES_TABLE_NAME + "." + ROLE_NAME_COLUMN + " = ?";
        return sqlDaoHelper.findAllByQuery(query, role);
    }

    public boolean exists(long projectId, long roleId, long groupId) throws SQLException {
        String query = "SELECT *" +
                " FROM " + TABLE_NAME +
                WHERE + PROJECT_ID_COLUMN + " = ?" +
                " AND " + ROLE_ID_COLUMN + " = ?" +
                " AND " + GROUP_ID_COLUMN + " = ?";

        // True when the exact project, role and group triple has at least one row.
        return sqlDaoHelper.findFirstByQuery(query, projectId, roleId, groupId).isPresent();

    }

    public List<DbProjectGroup> findByGroupIds(List<Long> groupIds) throws SQLException {
        if (groupIds == null || groupIds.isEmpty()) {
            return List.of();
        }
        // ImmutableSet.copyOf drops duplicate ids before they reach the paginated lookup.
        return sqlDaoHelper.findByFieldWithPagination("*", TABLE_NAME + WHERE + GROUP_ID_COLUMN,
                ImmutableSet.copyOf(groupIds));
    }

    public List<DbProjectGroup> findByRoleIdsAndGroupIds(List<Long> roleIds, List<Long> groupIds) throws SQLException {
        if (groupIds == null || groupIds.isEmpty()) {
            return Collections.emptyList();
        }
        // A single role pushes both filters to the database: role_id must equal that role and
        // group_id must be among groupIds. With roles [7] and groups [1, 2], only rows for role 7
        // with group 1 or 2 come back.
        if (roleIds.size() == 1) {
            return sqlDaoHelper.findByMultiColumnAndInClauseWithPagination("*", TABLE_NAME, List.of(ROLE_ID_COLUMN),
                    List.of(roleIds.getFirst()), GROUP_ID_COLUMN, ImmutableSet.copyOf(groupIds));
        }
        // With several roles, every row for those roles is loaded and then filtered by group in
        // memory. Each row does a contains lookup on the group id list.
        List<DbProjectGroup> groupsByRoleId = sqlDaoHelper.findByFieldWithPagination("*", TABLE_NAME + WHERE + ROLE_ID_COLUMN,
                ImmutableSet.copyOf(roleIds));
        // Example: with roles [7, 8] and groups [1], rows (role 7, group 1) and (role 8, group 1)
        // are kept, and (role 8, group 3) is dropped.
        return groupsByRoleId.stream().filter(dbGroup -> groupIds.contains(dbGroup.groupId())).collect(Collectors.toList());
    }

    public List<DbProjectGroup> findAllByProjectIds(Collection<Long> projectIds) throws SQLException {
        // Any Collection is accepted, so a set or a list works, and duplicates collapse in the
        // ImmutableSet copy.
        if (projectIds == null || projectIds.isEmpty()) {
            return List.of();
        }
        return sqlDaoHelper.findByFieldWithPagination("*", TABLE_NAME + WHERE + PROJECT_ID_COLUMN,
                ImmutableSet.copyOf(projectIds));
    }
}
