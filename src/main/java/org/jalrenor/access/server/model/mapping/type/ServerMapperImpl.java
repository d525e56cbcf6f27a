/*
 * Copies server records to and from database rows: the id, the created and modified times, the
 * unique name, the version, both key fingerprints, the key modification time and the last
 * heartbeat. Both directions copy the same nine fields and return null for null input.
 */
package org.jalrenor.access.server.model.mapping.type;

import org.jalrenor.access.server.db.entity.DbServer;
import org.jalrenor.access.server.model.NodeServerImpl;
import org.jalrenor.access.server.model.Server;
import org.springframework.stereotype.Component;

/**
 * Mapper implementation for {@link Server} and {@link DbServer}.
 *
 */
@Component
public class ServerMapperImpl implements ServerMapper {

    @Override
    public DbServer serverToDbServer(Server server) {
        if (server == null) {
            return null;
        }

        DbServer.Builder dbServer = DbServer.builder();

        // Fields are copied one by one rather than matched by name, so a field added to the server
        // model must be added here and in the reverse method.
        dbServer.id(server.getId());
        dbServer.created(server.getCreated());
        dbServer.modified(server.getModified());
        dbServer.uniqueName(server.getUniqueName());
        dbServer.version(server.getVersion());
        dbServer.privateKeyFingerprint(server.getPrivateKeyFingerprint());
        dbServer.caPrivateKeyFingerprint(server.getCaPrivateKeyFingerprint());
        dbServer.privateKeyLastModified(server.getPrivateKeyLastModified());
        dbServer.lastHeartbeat(server.getLastHeartbeat());

        return dbServer.build();
    }

    @Override
    public NodeServerImpl dbServerToServer(DbServer server) {
        if (server == null) {
            return null;
        }

        // Reading builds a node server whatever kind of server the row was written from.
        NodeServerImpl.Builder serverImpl = NodeServerImpl.builder();

        serverImpl.privateKeyFingerprint(server.getPrivateKeyFingerprint());
        serverImpl.caPrivateKeyFingerprint(server.getCaPrivateKeyFingerprint());
        serverImpl.id(server.getId());
        serverImpl.created(server.getCreated());
        serverImpl.modified(server.getModified());
        serverImpl.uniqueName(server.getUniqueName());
        serverImpl.version(server.getVersion());
        serverImpl.privateKeyLastModified(server.getPrivateKeyLastModified());
        serverImpl.lastHeartbeat(server.getLastHeartbeat());

        return serverImpl.build();
    }
}
