/*
 * Stores and reads node server records through the DAO, converting between the model and the
 * database entity with the mapper. Each method wraps a SQLException from the DAO in an
 * AccessStorageException. When saving, the service decides itself whether to insert or update and
 * stamps the timestamps, so callers never set them.
 */
package org.jalrenor.access.server.service.db;

import static org.jalrenor.common.ClockUtils.epochMillis;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.server.db.dao.AccessServersDao;
import org.jalrenor.access.server.db.entity.DbServer;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.model.NodeServer;
import org.jalrenor.access.server.model.NodeServerImpl;
import org.jalrenor.access.server.model.mapping.type.ServerMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServerStorageServiceImpl implements ServerStorageService {

    private final AccessServersDao accessServersDao;

    private final ServerMapper serverMapper;

    @Autowired
    public ServerStorageServiceImpl(AccessServersDao accessServersDao, ServerMapper serverMapper) {
        this.accessServersDao = accessServersDao;

        this.serverMapper = serverMapper;
    }

    @Override
    @Nonnull
    public NodeServer saveServer(@Nonnull NodeServer server) {
        try {
            // One clock reading is shared so that, on insert, created and modified are exactly
            // equal.
            long now = epochMillis();
            int affectedRows;
            // A null, empty or whitespace-only id means a new record: it gets a random UUID and
            // both timestamps. The update path keeps created as given and only refreshes modified.
            if (StringUtils.isBlank(server.getId())) {
                server = NodeServerImpl.buildFrom(server).id(UUID.randomUUID().toString()).created(now).modified(now).build();
                affectedRows = accessServersDao.insertServer(serverToDbServer(server));
            } else {
                server = NodeServerImpl.buildFrom(server).modified(now).build();
                affectedRows = accessServersDao.updateServer(serverToDbServer(server));
            }
            // Exactly one row must change. For example, an update whose id matches no stored row
            // returns 0, which raises an exception instead of returning the server as if it had
            // been saved.
            if (affectedRows != 1) {
                throw new AccessStorageException("Save server '" + server.getId() + "' failed, affected rows: " + affectedRows);
            }
            // This is the rebuilt server, not the argument, so callers must use the returned value
            // to see the generated id and timestamps.
            return server;
        } catch (SQLException e) {
            // Because server was reassigned before the DAO call, the message on the insert path
            // shows the newly generated id.
            throw new AccessStorageException("Could not save server '" + server.getId() + "'", e);
        }
    }

    @Override
    @Nonnull
    public Optional<NodeServer> findServerByUniqueName(@Nonnull String uniqueName) {
        try {
            Optional<DbServer> dbServer = accessServersDao.findServerByUniqueName(uniqueName);
            // The mapper runs only when a row was found; otherwise an empty Optional is returned.
            return dbServer.map(this::dbServerToServer);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find server by unique name '" + uniqueName + "'", e);
        }
    }

    @Override
    @Nonnull
    public Optional<NodeServer> findServerWithLastModifiedPrivateKey() {
        try {
            Optional<DbServer> dbServer = accessServersDao.findServerWithLastModifiedPrivateKey();
            return dbServer.map(this::dbServerToServer);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find server with last modified private key", e);
        }
    }

    @Override
    @Nonnull
    public List<NodeServer> findAllServers() {
        try {
            List<DbServer> allServers = accessServersDao.getAllServers();
            // An empty table yields an empty list, with every row mapped in the DAO's order.
            return allServers.stream().map(this::dbServerToServer).collect(Collectors.toList());
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to export servers data", e);
        }
    }

    @Override
    public boolean deleteServer(String serverUniqueName) {
        try {
            // Returns true if at least one row was removed, and false when no server has that
            // unique name.
            return accessServersDao.deleteServerByUniqueName(serverUniqueName) > 0;
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to delete server '" + serverUniqueName + "'", e);
        }
    }

    @Override
    public boolean heartbeat(String uniqueName) {
        try {
            // The heartbeat is stamped with the current clock. A result of false means no row
            // matched the unique name.
            return accessServersDao.heartbeat(uniqueName, epochMillis()) > 0;
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to update heartbeat timestamp", e);
        }
    }

    @Override
    public int deleteStaleServers(long askedTime, String serverId) {
        try {
            // Both arguments are passed unchanged to the DAO, and its row count is returned as is.
            return accessServersDao.deleteStaleServers(askedTime, serverId);
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to delete stale servers", e);
        }
    }

    /**
     * Wrapping the mapper in a private method lets the stream code above use a method reference.
     */
    private DbServer serverToDbServer(NodeServer server) {
        return serverMapper.serverToDbServer(server);
    }

    private NodeServer dbServerToServer(DbServer server) {
        return serverMapper.dbServerToServer(server);
    }

}
