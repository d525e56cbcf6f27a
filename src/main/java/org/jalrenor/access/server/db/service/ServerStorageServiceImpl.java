/*
 * Stores server records through a DAO, using a mapper to convert between the model Server and the
 * database DbServer in both directions. Each DAO call is wrapped so that a SQLException surfaces
 * as AccessStorageException. Saving chooses insert or update by whether the id is blank, and
 * stamps the id and timestamps before the row is written. The class also takes part in backup:
 * export returns every stored server, import deletes all rows and inserts the given list, and
 * type() tells the reader which element class to build for that list.
 */
package org.jalrenor.access.server.db.service;

import com.fasterxml.jackson.core.type.TypeReference;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.server.db.dao.AccessServersDao;
import org.jalrenor.access.server.db.entity.DbServer;
import org.jalrenor.access.server.db.entity.mapping.type.ServerMapper;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.model.Server;
import org.jalrenor.access.server.model.ServerImpl;
import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.util.ClockUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServerStorageServiceImpl implements ServerStorageService, Backupable<List> {

    private final AccessServersDao accessServersDao;
    private ServerMapper serverMapper;

    @Autowired
    public ServerStorageServiceImpl(AccessServersDao accessServersDao, ServerMapper serverMapper) {
        this.accessServersDao = accessServersDao;
        this.serverMapper = serverMapper;
    }

    @Nonnull
    @Override
    public Server saveServer(@Nonnull Server server) throws AccessStorageException {
        try {
            int affectedRows;
            // A blank id (null, empty or whitespace) marks a new server, which gets a random UUID
            // and created and modified times taken from the clock.
            if (StringUtils.isBlank(server.getId())) {
                // create
                server = ServerImpl.buildFrom(server)
                        .id(UUID.randomUUID().toString())
                        .created(System.currentTimeMillis())
                        .modified(System.currentTimeMillis())
                        .build();
                affectedRows = accessServersDao.insertServer(serverToDbServer(server));
            } else {
                // An update keeps the caller's id and created time and refreshes only the modified
                // time.
                server = ServerImpl.buildFrom(server)
                        .modified(System.currentTimeMillis())
                        .build();
                affectedRows = accessServersDao.updateServer(serverToDbServer(server));
            }

            // Exactly one row must change. For example, updating with an id that has no row
            // returns 0 and throws here, so a made-up id never creates a record.
            if (affectedRows != 1) {
                throw new AccessStorageException("Save server '" + server.getId() + "' failed, affected rows: " + affectedRows);
            }
            // The rebuilt instance is returned, not the argument, so the caller sees the generated
            // id and timestamps.
            return server;
        } catch (SQLException e) {
            // The id is rebuilt before any DAO call, so on a failed insert the message already
            // holds the generated id.
            throw new AccessStorageException("Could not save server '" + server.getId() + "'", e);
        }
    }

    @Nonnull
    @Override
    public Optional<Server> findServerByUniqueName(@Nonnull String uniqueName) throws AccessStorageException {
        try {
            Optional<DbServer> dbServer = accessServersDao.findServerByUniqueName(uniqueName);
            return dbServer.map(this::dbServerToServer);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find server by unique name '" + uniqueName + "'", e);
        }
    }

    @Nonnull
    @Override
    public Optional<Server> findServerWithLastModifiedPrivateKey() throws AccessStorageException {
        try {
            Optional<DbServer> dbServer = accessServersDao.findServerWithLastModifiedPrivateKey();
            return dbServer.map(this::dbServerToServer);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find server with last modified private key", e);
        }
    }

    @Nonnull
    @Override
    public List<Server> findAllServers() throws AccessStorageException {
        try {
            List<DbServer> allServers = accessServersDao.getAllServers();
            // An empty table yields an empty list, not an exception.
            return allServers.stream().map(this::dbServerToServer).collect(Collectors.toList());
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to export servers data", e);
        }
    }

    @Override
    public boolean heartbeat(String uniqueName) {
        try {
            // The result is true when at least one row took the new timestamp. An unknown name
            // gives false rather than an exception.
            return accessServersDao.heartbeat(uniqueName, ClockUtils.epochMillis()) > 0;
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to update heartbeat timestamp", e);
        }
    }

    //------------------------------------------------------ private methods

    private DbServer serverToDbServer(Server server) {
        return serverMapper.serverToDbServer(server);
    }

    private Server dbServerToServer(DbServer server) {
        return serverMapper.dbServerToServer(server);
    }

    //------------------------------------------------------ Backupable implementation

    @Override
    public String backupKey() {
        // This key names the servers section in a backup.
        return "servers";
    }

    @Override
    public List exportContent() {
        // Export reuses findAllServers, whose error message already speaks of exporting.
        return findAllServers();
    }

    @Override
    public void importContent(List content) {
        try {
            // Existing rows are removed before inserting. The servers go straight to the DAO
            // rather than through saveServer, so they keep their ids and timestamps, and the
            // affected-row count is not checked.
            accessServersDao.deleteAllServers();
            // The raw list is treated as servers without a check. Its elements are expected to be
            // the ServerImpl instances named by type().
            List<Server> servers = content;
            for (Server server : servers) {
                accessServersDao.insertServer(serverToDbServer(server));
            }
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to import servers data", e);
        }
    }

    @Override
    public TypeReference type() {
        // The anonymous subclass keeps the generic type List<ServerImpl> at runtime, so a Jackson
        // reader can build concrete ServerImpl elements for importContent.
        return new TypeReference<List<ServerImpl>>() {
        };
    }
}
