/*
 * Stores project memberships in access_project_users, where each row links a project, a user and a
 * role id. A SqlDaoHelper maps the rows with ProjectV2MembersMapper.toDbProjectUser. Reads filter
 * by project, user, role or combinations of these, some through fixed SQL with positional
 * parameters and some through the helper's property and pagination methods. One query joins
 * access_roles to filter by role name. Deletes target a project, a user, a role, or a subset of a
 * project's users.
 */
package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableSet;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.jalrenor.access.server.db.entity.DbProjectUser;
import org.jalrenor.access.server.service.db.mappers.ProjectV2MembersMapper;
import org.jalrenor.storage.SqlDaoHelper;
import org.springframework.stereotype.Repository;

/**
 * This class performs simple CRUD operations over db for project users
 *
 */
@Repository
public class ProjectUsersDao {
    private static final String TABLE_NAME = "access_project_users";
    private static final String ROLES_TABLE_NAME = "access_roles";

    private static final String PROJECT_ID_COLUMN = "project_id";
    private static final String USER_ID_COLUMN = "user_id";
    private static final String ROLE_ID_COLUMN = "role_id";
    private static final String ROLE_NAME_COLUMN = "name";

    private static final String ALL_COLUMNS = PROJECT_ID_COLUMN + ", " + USER_ID_COLUMN + ", " + ROLE_ID_COLUMN;

    /**
     * Bind the project id first, then the user id.
     */
    private static final String GET_USER_QUERY = "SELECT * FROM " + TABLE_NAME + " WHERE " +
            PROJECT_ID_COLUMN + " = ? AND " + USER_ID_COLUMN + " = ?";
    private final SqlDaoHelper<DbProjectUser> sqlDaoHelper;

    public ProjectUsersDao(SqlDaoHelperFactory sqlDaoHelperFactory, ProjectV2MembersMapper projectV2MembersMapper) {
        this.sqlDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(TABLE_NAME, projectV2MembersMapper::toDbProjectUser);
    }

    public int create(Collection<DbProjectUser> dbProjectUsers) throws SQLException {
        // The 3 matches the three columns in ALL_COLUMNS; the lambda emits project id, user id and
        // role id in that same order.
        return sqlDaoHelper.paginationCreate(TABLE_NAME + " (" + ALL_COLUMNS + ")",
                3,
                dbProjectUser -> Stream.of(dbProjectUser.projectId(), dbProjectUser.userId(), dbProjectUser.roleId()),
                dbProjectUsers.toArray(DbProjectUser[]::new));
    }

    public List<DbProjectUser> findByUser(long projectId, long userId) throws SQLException {
        // Returns every row matching the project and user pair, not only the first.
        return sqlDaoHelper.findAllByQuery(GET_USER_QUERY, projectId, userId);
    }

    public Optional<DbProjectUser> findFirstByRoleId(long roleId) throws SQLException {
        // An empty Optional means no membership row references this role.
        return sqlDaoHelper.findFirstByProperty(ROLE_ID_COLUMN, roleId);
    }

    public List<DbProjectUser> findAll(long projectId) throws SQLException {
        return sqlDaoHelper.findAllByProperty(PROJECT_ID_COLUMN, projectId);
    }

    public List<DbProjectUser> findByUserIds(List<Long> userIds) throws SQLException {
        // A null or empty list returns an empty list without a query; ImmutableSet.copyOf
        // collapses duplicate user ids.
        if (userIds == null || userIds.isEmpty()) return Collections.emptyList();
        return sqlDaoHelper.findByFieldWithPagination("*", "access_project_users WHERE user_id", ImmutableSet.copyOf(userIds));
    }

    public List<DbProjectUser> findAll(long projectId, long roleId) throws SQLException {
        // Bound in order: project id, then role id.
        String query = "SELECT * " +
                " FROM " + TABLE_NAME +
                " WHERE " + PROJECT_ID_COLUMN + " = ? AND " + ROLE_ID_COLUMN + " = ?";
        return sqlDaoHelper.findAllByQuery(query, projectId, roleId);
    }

    /**
     * Filters by role name. The join requires the role to belong to the same project as
     * the membership row, so a name shared by roles in different projects only matches each
     * project's own role.
     */
    public List<DbProjectUser> findAllForRoleName(String roleName) throws SQLException {
        String query = "SELECT * " +
                " FROM " + TABLE_NAME +
                " JOIN " + ROLES_TABLE_NAME + " ON " +
                ROLES_TABLE_NAME + "." + PROJECT_ID_COLUMN + " = " + TABLE_NAME + "." + PROJECT_ID_COLUMN + " AND " +
                ROLES_TABLE_NAME + ".id  = " + TABLE_NAME + "." + ROLE_ID_COLUMN +
                " WHERE " + ROLES_TABLE_NAME + "." + ROLE_NAME_COLUMN + " = ?";
        // roleName is the only bound parameter; SELECT * over the join hands columns of both
        // tables to the mapper.
        return sqlDaoHelper.findAllByQuery(query, roleName);
    }

    public List<DbProjectUser> findAllUsersAssignedToRole(Long roleId) throws SQLException {
        // Uses the same filter as findFirstByRoleId but returns every matching row.
        return sqlDaoHelper.findAllByProperty(ROLE_ID_COLUMN, roleId);
    }


    public void delete(long projectId, Set<Long> userIds) throws SQLException {
        // Removes the given users from this one project only: the decorator built from projectId
        // fills the project_id placeholder, and the user ids fill the paged list.
        sqlDaoHelper.paginationDelete(TABLE_NAME + " WHERE " + PROJECT_ID_COLUMN + " = ? AND " + USER_ID_COLUMN + " ",
                1, Stream::of, SqlDaoHelper.buildDecorator(projectId), userIds.toArray());
    }

    public int deleteByRoleId(Long roleId) throws SQLException {
        return sqlDaoHelper.deleteByProperty(ROLE_ID_COLUMN, roleId);
    }

    public int deleteAllForProject(long projectId) throws SQLException {
        return sqlDaoHelper.deleteByProperty(PROJECT_ID_COLUMN, projectId);
    }

    public int deleteByUserId(long userId) throws SQLException {
        // Removes this user's memberships in every project.
        return sqlDaoHelper.deleteByProperty(USER_ID_COLUMN, userId);
    }

    public int deleteAll() throws SQLException {
        return sqlDaoHelper.deleteAll();
    }

    public boolean exists(long projectId, long roleId, long userId) throws SQLException {
        // The placeholders run project, role, user, and the arguments below must keep that order.
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " +
                PROJECT_ID_COLUMN + " = ? AND " +
                ROLE_ID_COLUMN + " = ? AND " +
                USER_ID_COLUMN + " = ?";

        return sqlDaoHelper.findFirstByQuery(query, projectId, roleId, userId).isPresent();
    }

    public List<DbProjectUser> findAllByProjectIds(Collection<Long> projectIds) throws SQLException {
        // A null or empty collection returns an empty list without a query.
        if (projectIds == null || projectIds.isEmpty()) return Collections.emptyList();
        return sqlDaoHelper.findByFieldWithPagination("*", "access_project_users WHERE project_id",ImmutableSet.copyOf(projectIds));
    }
}
