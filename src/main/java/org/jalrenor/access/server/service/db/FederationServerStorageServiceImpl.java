/*
 * Keeps one record per federation server holding its name and the time of its last success, and
 * takes part in backup export and import of those records. insertOrUpdate stores only those two
 * values. Export returns the raw database rows, and import empties the table and then writes each
 * exported row back through the same upsert. Each SQLException becomes an AccessStorageException,
 * and import does nothing when saas is true.
 */
package org.jalrenor.access.server.service.db;

import com.fasterxml.jackson.core.type.TypeReference;

import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.db.dao.AccessFederationServersDao;
import org.jalrenor.access.server.db.entity.DbFederationServer;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.service.server.FederationServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class FederationServerStorageServiceImpl implements FederationServerStorageService, Backupable<List<DbFederationServer>> {

    private final AccessFederationServersDao accessFederationServersDao;

    @Autowired
    public FederationServerStorageServiceImpl(AccessFederationServersDao accessFederationServersDao) {
        this.accessFederationServersDao = accessFederationServersDao;
    }

    @Override
    public void insertOrUpdate(@Nonnull FederationServer server, long lastSuccess) throws AccessStorageException {
        try {
            // Only the server's name and the given lastSuccess reach the row; other data on
            // FederationServer is not stored here.
            accessFederationServersDao.insertOrUpdate(new DbFederationServer(server.getName(), lastSuccess));
        } catch (SQLException e) {
            throw new AccessStorageException("Could not save federation server '" + server.getName() + "'", e);
        }
    }

    @Override
    public boolean delete(String serverName) {
        try {
            // True when at least one row had this name; a count of 0 gives false.
            return accessFederationServersDao.deleteByName(serverName) > 0;
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to delete server '" + serverName + "'", e);
        }
    }

    @Override
    public String backupKey() {
        return "federation_servers";
    }

    @Override
    public List<DbFederationServer> exportContent() {
        return findAllServers();
    }

    private List<DbFederationServer> findAllServers() {
        try {
            return accessFederationServersDao.getAll();
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to export federation servers", e);
        }
    }

    @Override
    public void importContent(List<DbFederationServer> content, boolean saas) {
        if (saas) {
            log.debug("Skipping {} import in saas migration scope", backupKey());
            return;
        }

        try {
            // Clearing first makes the table match the backup exactly, so servers absent from it
            // do not survive the import.
            accessFederationServersDao.deleteAllServers();
            for (DbFederationServer server : content) {
                accessFederationServersDao.insertOrUpdate(server);
            }
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to import federation servers data", e);
        }
    }

    @SuppressWarnings("Convert2Diamond")
    @Override
    public TypeReference<List<DbFederationServer>> type() {
        // The anonymous subclass keeps the List<DbFederationServer> element type available at
        // runtime for deserializing the backup.
        return new TypeReference<List<DbFederationServer>>() {
        };
    }
}
