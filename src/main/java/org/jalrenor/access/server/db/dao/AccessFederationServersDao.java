/*
 * Stores, for each federation server, its name and the time it last succeeded, in
 * access_federation_servers. Writes use the factory's AccessJdbcHelper with fixed SQL, and lookups
 * and deletes use a SqlDaoHelper mapped by getFromResultSet. insertOrUpdate is the upsert entry
 * point: it tries the update first and falls back to an insert.
 */
package org.jalrenor.access.server.db.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.db.entity.DbFederationServer;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.storage.SqlDaoHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AccessFederationServersDao {
    private static final String TABLE = "access_federation_servers";
    private static final String INSERT_SERVER_SQL = "INSERT INTO " + TABLE + " (server_name, last_success) VALUES(?, ?)";
    /**
     * last_success comes before server_name here, so update must pass its arguments in that order.
     */
    private static final String UPDATE_SERVER_SQL = "UPDATE " + TABLE + " SET last_success = ? " + " WHERE server_name = ?";
    public static final String SERVER_NAME_COLUMN = "server_name";

    private final AccessJdbcHelper jdbcHelper;
    private final SqlDaoHelper<DbFederationServer> serversDaoHelper;

    @Autowired
    public AccessFederationServersDao(SqlDaoHelperFactory sqlDaoHelperFactory) {
        this.jdbcHelper = sqlDaoHelperFactory.getAccessJdbcHelper();
        this.serversDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(TABLE, this::getFromResultSet);
    }

    /**
     * An update count of 0 means no row has this name, so the server is inserted. Otherwise the
     * update count is returned and no insert runs.
     */
    public int insertOrUpdate(@Nonnull DbFederationServer server) throws SQLException {
        int updateRes = update(server);
        if (updateRes == 0) {
            return insert(server);
        } else {
            return updateRes;
        }
    }

    private int insert(@Nonnull DbFederationServer server) throws SQLException {
        return jdbcHelper.executeUpdate(INSERT_SERVER_SQL, server.getName(), server.getLastSuccess());
    }

    public int update(@Nonnull DbFederationServer server) throws SQLException {
        return jdbcHelper.executeUpdate(UPDATE_SERVER_SQL, server.getLastSuccess(), server.getName());
    }

    public int deleteByName(String name) throws SQLException {
        // Returns the number of rows deleted for this name, which is 0 if the name is unknown.
        return this.serversDaoHelper.deleteByProperty(SERVER_NAME_COLUMN, name);
    }

    @Nonnull
    public Optional<DbFederationServer> findByName(@Nonnull String name) throws SQLException {
        return this.serversDaoHelper.findFirstByProperty(SERVER_NAME_COLUMN, name);
    }

    public List<DbFederationServer> getAll() throws SQLException {
        return this.serversDaoHelper.getAll();
    }

    public int deleteAllServers() throws SQLException {
        return serversDaoHelper.deleteAll();
    }

    private DbFederationServer getFromResultSet(ResultSet resultSet) throws SQLException {
        return new DbFederationServer(
                resultSet.getString(SERVER_NAME_COLUMN),
                resultSet.getLong("last_success"));
    }

}
