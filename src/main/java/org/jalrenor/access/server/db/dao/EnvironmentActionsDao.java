/*
 * Reads and writes the rows linking a role to an environment together with the actions the role
 * grants there, stored both as a long and as a Base64-encoded BitSet. Every query goes through one
 * SqlDaoHelper built in the constructor with getFromResultSet as its row mapper, so all find
 * methods decode rows the same way. Writes encode bitSetActions with BitSetUtils.toBase64String
 * and reads decode it with fromBase64StringToBitSet, so the two conversions must stay in step.
 */
package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jalrenor.access.server.db.entity.DbEnvironmentActions;
import org.jalrenor.access.server.utils.BitSetUtils;
import org.jalrenor.storage.SqlDaoHelper;
import org.springframework.stereotype.Repository;

/**
 * Data access for access_role_environment_actions: the actions a role grants in an environment.
 */
@Repository
public class EnvironmentActionsDao {
    private static final String TABLE_NAME = "access_role_environment_actions";
    private static final String ROLE_ID_COLUMN = "role_id";
    private static final String ENVIRONMENT_ID_COLUMN = "environment_id";
    /**
     * create streams its values in exactly this order and declares 4 of them, so this list, that
     * lambda and that count change together.
     */
    private static final String ALL_COLUMNS = "role_id, environment_id, actions, bit_set_actions";

    private final SqlDaoHelper<DbEnvironmentActions> sqlDaoHelper;

    public EnvironmentActionsDao(SqlDaoHelperFactory sqlDaoHelperFactory) {
        this.sqlDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(TABLE_NAME, this::getFromResultSet);
    }

    /**
     * Inserts all rows in pages. The 4 is the number of values each lambda call yields and must
     * equal the number of columns listed.
     */
    public int create(List<DbEnvironmentActions> actions) throws SQLException {
        return sqlDaoHelper.paginationCreate(TABLE_NAME + " (" + ALL_COLUMNS + ")", 4,
                action -> Stream.of(action.getRoleId(), action.getEnvironmentId(), action.getActions(),
                        BitSetUtils.toBase64String(action.getBitSetActions())),
                actions.toArray(DbEnvironmentActions[]::new));
    }

    /**
     * Writes the actions of each (role, environment) row given.
     */
    public int update(List<DbEnvironmentActions> actions) throws SQLException {
        // Sums the per-row update counts. A pair with no existing row adds 0 and is not inserted,
        // and an empty list returns 0.
        int updated = 0;
        for (DbEnvironmentActions action : actions) {
            updated += sqlDaoHelper.executeUpdate("UPDATE " + TABLE_NAME
                            + " SET actions = ?, bit_set_actions = ? WHERE role_id = ? AND environment_id = ?",
                    action.getActions(), BitSetUtils.toBase64String(action.getBitSetActions()), action.getRoleId(),
                    action.getEnvironmentId());
        }
        return updated;
    }

    public List<DbEnvironmentActions> findActionsByRoleId(long roleId) throws SQLException {
        return sqlDaoHelper.findAllByProperty(ROLE_ID_COLUMN, roleId);
    }

    public List<DbEnvironmentActions> findActionsByRoleIds(Collection<Long> roleIds) throws SQLException {
        // ImmutableSet.copyOf drops duplicate ids before paging and throws on a null id.
        return sqlDaoHelper.findByFieldWithPagination("*", TABLE_NAME + " WHERE " + ROLE_ID_COLUMN, ImmutableSet.copyOf(roleIds));
    }

    public List<DbEnvironmentActions> findByEnvironmentId(long environmentId) throws SQLException {
        return sqlDaoHelper.findAllByProperty(ENVIRONMENT_ID_COLUMN, environmentId);
    }

    /**
     * True when no role other than the given one has actions in the environment.
     */
    public boolean verifyNoEnvironmentActions(long environmentId, long exceptRoleId) throws SQLException {
        // Example: if environment 5 has rows for roles 1 and 2, verifyNoEnvironmentActions(5, 1)
        // counts one row and returns false. With only role 1 present it counts 0 and returns true.
        return sqlDaoHelper.executeCount("SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE environment_id = ? AND role_id <> ?",
                environmentId, exceptRoleId) == 0;
    }

    /**
     * Removes the role's actions in the given environments.
     */
    public int delete(List<Long> environmentIds, long roleId) throws SQLException {
        // The fixed role_id placeholder is bound from roleId through the decorator, and
        // environmentIds supply the paged values for environment_id. An environment without a row
        // for this role removes nothing.
        return sqlDaoHelper.paginationDelete(TABLE_NAME + " WHERE " + ROLE_ID_COLUMN + " = ? AND " + ENVIRONMENT_ID_COLUMN,
                1, Stream::of, SqlDaoHelper.buildDecorator(roleId), environmentIds.toArray());
    }

    public int deleteByRoleId(long roleId) throws SQLException {
        return sqlDaoHelper.deleteByProperty(ROLE_ID_COLUMN, roleId);
    }

    public int deleteByRoleIds(List<Long> roleIds) throws SQLException {
        // Each role id is passed unchanged as a value, through Function.identity.
        return sqlDaoHelper.paginationDelete(ROLE_ID_COLUMN, List.of(), Function.identity(), roleIds.toArray());
    }

    public int deleteAll() throws SQLException {
        return sqlDaoHelper.deleteAll();
    }

    /**
     * Column names here must match ALL_COLUMNS. The Base64 text is turned back into the BitSet
     * that create and update encoded.
     */
    private DbEnvironmentActions getFromResultSet(ResultSet resultSet) throws SQLException {
        return DbEnvironmentActions.builder()
                .roleId(resultSet.getLong(ROLE_ID_COLUMN))
                .environmentId(resultSet.getLong(ENVIRONMENT_ID_COLUMN))
                .actions(resultSet.getLong("actions"))
                .bitSetActions(BitSetUtils.fromBase64StringToBitSet(resultSet.getString("bit_set_actions")))
                .build();
    }
}
