package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.server.db.entity.DbRole;
import org.jalrenor.access.server.utils.BitSetUtils;
import org.jalrenor.storage.SqlDaoHelper;
import org.springframework.stereotype.Repository;

@Repository
public class RolesDao {

    private static final String ROLE_TABLE = "access_roles";
    private static final String PROJECT_ID_COLUMN = "project_id";
    private static final String NAME_COLUMN = "name";
    private static final String KEY_COLUMN = "role_key";
    private static final String ID_COLUMN = "id";
    private final SqlDaoHelper<DbRole> sqlDaoHelper;

    public RolesDao(SqlDaoHelperFactory sqlDaoHelperFactory) {

        // Rows are mapped by getFromResultSet below.
        this.sqlDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(ROLE_TABLE, this::getFromResultSet);
    }

    /**
     * Create role entry in access_roles table
     */
    public int create(DbRole dbRole) throws SQLException {
        return sqlDaoHelper.create(dbRole);
    }


    public int update(DbRole dbRole) throws SQLException {
        return sqlDaoHelper.update(ID_COLUMN, dbRole.getId(), dbRole);
    }

    public List<DbRole> findRolesByProjectId(long projectId) throws SQLException {
        return sqlDaoHelper.findAllByProperty(PROJECT_ID_COLUMN, projectId);
    }

    /**
     * Get project roles by role name
     *
     * @param roleName name to search for
     * @return Collection<DbRole>
     */
    public List<DbRole> findByName(String roleName) throws SQLException {
        return sqlDaoHelper.findAllByProperty(NAME_COLUMN, roleName);
    }

    public Map<String, BitSet> findByNameJoinedWithProject(String roleName) throws SQLException {
        String sql = "SELECT * FROM access_roles " +
                "JOIN access_projects ON access_roles.project_id = access_projects.id " +
                "WHERE access_roles.name = ?";

        // The joined rows carry columns from both tables, so only project_key and bit_set_actions
        // are read by name. Collectors.toMap throws if two rows share a project key.
        return sqlDaoHelper.findAllByQuery(sql, rs -> Map.entry(rs.getString("project_key"), converToBitSet(rs.getString("bit_set_actions"))), roleName)
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Retrieves a specific role related to specific Project by its Name and the Project ID
     *
     * @param roleName Role to retrieve
     * @param projectId related Project ID to retrieve the Role from
     * @return Optional DbRole
     */
    public Optional<DbRole> findRoleByRoleNameAndProjectId(String roleName, long projectId) throws SQLException {
        // The lookup goes by role_key derived from the name, not by name. For example, "Project
        // Admin" becomes "project_admin".
        String roleKey = toSnakeCase(roleName);
        return sqlDaoHelper.findFirstByProperties(List.of(KEY_COLUMN, PROJECT_ID_COLUMN), roleKey, projectId);
    }

    /**
     * Retrieves specific roles related to specific Project by their keys
     *
     * @param roleKeys Roles to retrieve
     * @param projectId related Project ID to retrieve the Role from
     * @return DbRole list
     */
    public List<DbRole> findAllRolesByRoleNameAndProjectId(Collection<String> roleKeys, long projectId) throws SQLException {
        // An empty or null key collection returns an empty list without running a query.
        if (roleKeys == null || roleKeys.isEmpty()) {
            return List.of();
        }

        // This matches rows whose project_id equals projectId and whose role_key is in the set,
        // fetched in pages. Duplicate keys collapse.
        return sqlDaoHelper.findByMultiColumnAndInClauseWithPagination("*",
                ROLE_TABLE,
                List.of(PROJECT_ID_COLUMN),
                List.of(projectId),
                KEY_COLUMN,
                ImmutableSet.copyOf(roleKeys));
    }


    /**
     * Retrieves a specific role by its ID
     *
     * @param roleId role ID to retrieve
     * @return Optional DbRole
     */
    public Optional<DbRole> findById(long roleId) throws SQLException {
        return sqlDaoHelper.findFirstByProperty(ID_COLUMN, roleId);
    }

    private DbRole getFromResultSet(final ResultSet resultSet) throws SQLException {
        // Under JDBC, SQL NULL reads as 0 from getLong and as false from getBoolean.
        return DbRole.builder().
                id(resultSet.getLong("id")).
                name(resultSet.getString("name")).
                roleKey(resultSet.getString(KEY_COLUMN)).
                description(resultSet.getString("description")).
                modified(resultSet.getLong("modified")).
                created(resultSet.getLong("created")).
                actions(resultSet.getLong("actions")).
                bitSetActions(converToBitSet(resultSet.getString("bit_set_actions"))).
                predefined(resultSet.getBoolean("predefined")).
                projectId(resultSet.getLong(PROJECT_ID_COLUMN)).
                build();
    }

    private BitSet converToBitSet(final String bitSetActions) {
        // A role whose actions are all per environment is stored without a role-level bit set.
        return bitSetActions == null ? null : BitSetUtils.fromBase64StringToBitSet(bitSetActions);
    }

    /**
     * Delete a role via name and project id
     *
     * @param roleName  role name to delete
     * @param projectId related project ID of role
     */
    public int delete(String roleName, long projectId) throws SQLException {
        // This matches on name, whereas findRoleByRoleNameAndProjectId matches on the derived
        // role_key.
        return sqlDaoHelper.deleteByProperties(List.of(
                Pair.of(NAME_COLUMN, roleName),
                Pair.of(PROJECT_ID_COLUMN, projectId)));
    }

    /**
     * Deletes all roles attached to a specified project
     *
     * @param projectId The ID of the project assigned to the roles.
     */
    public int delete(long projectId) throws SQLException {
        return sqlDaoHelper.deleteByProperty(PROJECT_ID_COLUMN, projectId);
    }

    public void deleteAll() throws SQLException {
        sqlDaoHelper.deleteAll();
    }

    public List<DbRole> findRolesByIds(Collection<Long> ids) throws SQLException {
        return sqlDaoHelper.findByFieldWithPagination("*", ROLE_TABLE + " WHERE " + ID_COLUMN, ImmutableSet.copyOf(ids));
    }

    @SuppressWarnings("SqlResolve")
    public int updateProjectAdminMask(long roleId, long projectAdminMask, String projectAdminBitSetMask) throws SQLException {
        // Both the numeric mask and the bitset string are written in one statement. The parameter
        // order is actions, bit_set_actions, id.
        return sqlDaoHelper.executeUpdate("UPDATE " + ROLE_TABLE + " SET " + "actions" + " = ?" + ", "
                + "bit_set_actions" + " = ?"
                + " WHERE " + ID_COLUMN + " = ? ", projectAdminMask, projectAdminBitSetMask, roleId);
    }

    private String toSnakeCase(String name) {
        // Each run of non-word characters becomes one underscore, then the result is lowercased.
        // "Release-Manager v2" becomes "release_manager_v2". A leading separator yields a leading
        // "_", and a null name throws.
        return Strings.join(Arrays.asList(name.split("\\W+")), '_').toLowerCase();
    }

    // Find all roles which are related to certain Projects
    public List<DbRole> findRolesByProjectIds(Collection<Long> projectIds) throws SQLException {
        // An empty or null collection returns an empty list without running a query.
        if (projectIds == null || projectIds.isEmpty()) {
            return List.of();
        }
        return sqlDaoHelper.findByFieldWithPagination("*", ROLE_TABLE + " WHERE " + PROJECT_ID_COLUMN, ImmutableSet.copyOf(projectIds));
    }
}
