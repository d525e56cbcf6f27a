/*
 * Tracks federation servers by name together with the time of their last successful exchange.
 * Every read and write is delegated to the servers DAO, and SQL failures are wrapped in
 * AccessStorageException. Besides insert-or-update and delete by name, it takes part in backups.
 * Export returns the raw DB rows, and import clears the table before writing the supplied rows
 * back.
 */
package org.jalrenor.access.server.db.service;

import com.fasterxml.jackson.core.type.TypeReference;

import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.db.dao.AccessFederationServersDao;
import org.jalrenor.access.server.db.entity.DbFederationServer;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.service.server.FederationServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A {@code service} that knows to store and retrieve federation servers from storage
 *
 */
@Service
public class FederationServerStorageServiceImpl implements FederationServerStorageService, Backupable<List> {

    private final AccessFederationServersDao accessFederationServersDao;

    @Autowired
    public FederationServerStorageServiceImpl(AccessFederationServersDao accessFederationServersDao) {
        this.accessFederationServersDao = accessFederationServersDao;
    }

    @Nonnull
    @Override
    public void insertOrUpdate(@Nonnull FederationServer server, long lastSuccess) throws AccessStorageException {
        try {
            // Only the server's name and the given lastSuccess are stored here; no other
            // FederationServer field reaches the DB entity.
            accessFederationServersDao.insertOrUpdate(new DbFederationServer(server.getName(), lastSuccess));
        } catch (SQLException e) {
            throw new AccessStorageException("Could not save federation server '" + server.getName() + "'", e);
        }
    }

    @Override
    public boolean delete(String serverName) {
        try {
            // Returns false when no row had that name, as when the DAO reports 0 deleted. Any
            // positive count, including more than one row, gives true.
            return accessFederationServersDao.deleteByName(serverName) > 0;
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to delete server '" + serverName + "'", e);
        }
    }

    // Backup service

    @Override
    public String backupKey() {
        return "federation_servers";
    }

    @Override
    public List exportContent() {
        // Export and import both work on DbFederationServer entities directly, with no model
        // mapping, matching the type reference from type().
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
    public void importContent(List content) {
        try {
            // The table is emptied first, so servers absent from the backup no longer exist after
            // import. insertOrUpdate then writes each supplied row.
            accessFederationServersDao.deleteAllServers();
            List<DbFederationServer> servers = (List<DbFederationServer>) content;
            for (DbFederationServer server : servers) {
                accessFederationServersDao.insertOrUpdate(server);
            }
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to import federation servers data", e);
        }
    }

    @Override
    public TypeReference type() {
        // The anonymous TypeReference keeps List<DbFederationServer> at runtime, so the backup
        // reader builds entities rather than maps.
        return new TypeReference<List<DbFederationServer>>() {
        };
    }
}
