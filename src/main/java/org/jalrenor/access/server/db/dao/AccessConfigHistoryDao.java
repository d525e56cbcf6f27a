/*
 * Appends one history row for each configuration change through AccessJdbcHelper, binding the
 * fields of a DbConfigHistory to a fixed INSERT.
 */
package org.jalrenor.access.server.db.dao;

import java.sql.SQLException;

import org.jalrenor.access.server.db.entity.DbConfigHistory;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.springframework.stereotype.Repository;

/**
 * Data access for access_configs_history: one row per stored change of a configuration.
 */
@Repository
public class AccessConfigHistoryDao {
    /**
     * Eight placeholders in column order. createConfigHistory binds its getters in the same order,
     * so a new column has to be added in both places.
     */
    private static final String INSERT_SQL = "INSERT INTO access_configs_history "
            + "(id, config_name, origin_user, origin_user_ip, logged_in_principal, trace_id, created, data) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    private final AccessJdbcHelper jdbcHelper;

    public AccessConfigHistoryDao(AccessJdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    public int createConfigHistory(DbConfigHistory history) throws SQLException {
        // Returns the update count reported by the helper for the single insert.
        return jdbcHelper.executeUpdate(INSERT_SQL, history.getId(), history.getConfigName(), history.getOriginUser(),
                history.getOriginUserIp(), history.getLoggedInPrincipal(), history.getTraceId(), history.getCreated(),
                history.getData());
    }
}
