/*
 * Stores one row per server instance in access_servers and maps rows to DbServer through
 * getFromResultSet. Inserts, full updates and stale-row deletion run through jdbcHelper with SQL
 * whose placeholder order must match the argument order, while lookups, property deletes and
 * heartbeats go through serversDaoHelper. A server is addressed by server_id or by server_name.
 * Heartbeats refresh last_heartbeat by name, and deleteStaleServers removes rows whose heartbeat
 * is older than a cutoff, sparing one named server.
 */
package org.jalrenor.access.server.db.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.db.entity.DbServer;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.storage.SqlDaoHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AccessServersDao {
    private static final String SERVERS_TABLE = "access_servers";
    private static final String SERVER_NAME_COLUMN = "server_name";

    /**
     * Nine columns and nine placeholders; insertServer supplies its values in exactly this column
     * order.
     */
    private static final String INSERT_SERVER_SQL = "INSERT INTO " + SERVERS_TABLE +
            " (server_id, created, modified, server_name, version,  prvkey_fingerprint, prv_ca_key_fingerprint, prvkey_last_modified, last_heartbeat) VALUES(?, ?, ? , ?, ? ,?, ?, ?, ?)";

    /**
     * Rewrites every column except server_id and created, matching the row by server_id, which
     * updateServer passes last.
     */
    private static final String UPDATE_SERVER_SQL = "UPDATE " + SERVERS_TABLE  +" SET " +
            "modified = ?, " +
            SERVER_NAME_COLUMN + " = ?, " +
            "version = ?," +
            "prvkey_fingerprint = ?, " +
            "prv_ca_key_fingerprint = ?, " +
            "prvkey_last_modified = ?, " +
            "last_heartbeat = ? " +
            " WHERE server_id = ?";

    private final AccessJdbcHelper jdbcHelper;
    private final SqlDaoHelper<DbServer> serversDaoHelper;

    @Autowired
    public AccessServersDao(SqlDaoHelperFactory sqlDaoHelperFactory) {
        this.jdbcHelper = sqlDaoHelperFactory.getAccessJdbcHelper();
        serversDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(SERVERS_TABLE, this::getFromResultSet);
    }

    public int insertServer(@Nonnull DbServer server) throws SQLException {
        return jdbcHelper.executeUpdate(INSERT_SERVER_SQL,
                server.getId(),
                server.getCreated(),
                server.getModified(),
                server.getUniqueName(),
                server.getVersion(),
                server.getPrivateKeyFingerprint(),
                server.getCaPrivateKeyFingerprint(),
                server.getPrivateKeyLastModified(),
                server.getLastHeartbeat());
    }

    public int updateServer(@Nonnull DbServer server) throws SQLException {
        return jdbcHelper.executeUpdate(UPDATE_SERVER_SQL,
                server.getModified(),
                server.getUniqueName(),
                server.getVersion(),
                server.getPrivateKeyFingerprint(),
                server.getCaPrivateKeyFingerprint(),
                server.getPrivateKeyLastModified(),
                server.getLastHeartbeat(),
                server.getId());
    }

    public int deleteServerById(String id) throws SQLException {
        return serversDaoHelper.deleteByProperty("server_id", id);
    }

    public int deleteServerByUniqueName(String name) throws SQLException {
        return serversDaoHelper.deleteByProperty(SERVER_NAME_COLUMN, name);
    }

    @Nonnull
    public Optional<DbServer> findServerByUniqueName(@Nonnull String name) throws SQLException {
        return serversDaoHelper.findFirstByProperty(SERVER_NAME_COLUMN, name);
    }

    @Nonnull
    public Optional<DbServer> findServerWithLastModifiedPrivateKey() throws SQLException {
        String query = "SELECT * FROM " + SERVERS_TABLE + " ORDER BY prvkey_last_modified DESC";
        // Sorting by key modification time descending and taking the first row yields the server
        // with the newest private key, or empty if the table has no rows.
        return serversDaoHelper.findFirstByQuery(query);
    }

    public List<DbServer> getAllServers() throws SQLException {
        return serversDaoHelper.getAll();
    }

    public int deleteAllServers() throws SQLException {
        return serversDaoHelper.deleteAll();
    }

    /**
     * Removes the servers whose last heartbeat is before the cutoff, except the named one.
     */
    public int deleteStaleServers(long heartbeatCutoff, String exceptServerName) throws SQLException {
        // The comparison is strict, so with cutoff 1000 a heartbeat of 900 is deleted and 1000 is
        // kept; the named server survives whatever its heartbeat. A NULL heartbeat never satisfies
        // the less-than test, so such rows stay.
        return jdbcHelper.executeUpdate("DELETE FROM " + SERVERS_TABLE + " WHERE last_heartbeat < ? AND "
                + SERVER_NAME_COLUMN + " <> ?", heartbeatCutoff, exceptServerName);
    }

    public int heartbeat(String uniqueName, long millis) throws SQLException {
        // Changes only last_heartbeat on rows with that name and returns how many rows changed.
        return serversDaoHelper.updateByProperty(Pair.of(SERVER_NAME_COLUMN, uniqueName), Pair.of("last_heartbeat", millis));
    }

    /**
     * getLong reads an SQL NULL as 0, so a server with no recorded heartbeat or key time maps to
     * 0.
     */
    private DbServer getFromResultSet(ResultSet resultSet) throws SQLException {
        return DbServer.builder()
                .id(resultSet.getString("server_id"))
                .created(resultSet.getLong("created"))
                .modified(resultSet.getLong("modified"))
                .uniqueName(resultSet.getString(SERVER_NAME_COLUMN))
                .version(resultSet.getString("version"))
                .privateKeyFingerprint(resultSet.getString("prvkey_fingerprint"))
                .caPrivateKeyFingerprint(resultSet.getString("prv_ca_key_fingerprint"))
                .privateKeyLastModified(resultSet.getLong("prvkey_last_modified"))
                .lastHeartbeat(resultSet.getLong("last_heartbeat"))
                .build();
    }
}
