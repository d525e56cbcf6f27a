/*
 * Copies server records between model and database form with no renaming or type conversion. Every
 * field, including the id, moves unchanged in both directions, so the two classes must keep
 * matching property names and types. A null source gives null, and each new object goes through
 * BaseMapper.validate.
 */
package org.jalrenor.access.server.db.entity.mapping.type;

import org.jalrenor.access.server.db.entity.DbServer;
import org.jalrenor.access.server.model.Server;
import org.jalrenor.access.server.model.ServerImpl;
import org.jalrenor.access.server.service.mapper.BaseMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServerMapperImpl implements ServerMapper {

    @Autowired
    private BaseMapper baseMapper;

    @Override
    public DbServer serverToDbServer(Server source) {
        if (source == null) {
            return null;
        }

        DbServer dbServer = new DbServer();

        // The id is read directly from the source object. Unlike the group and permission mappers,
        // there is no separate id argument.
        dbServer.setId(source.getId());
        dbServer.setCreated(source.getCreated());
        dbServer.setModified(source.getModified());
        dbServer.setUniqueName(source.getUniqueName());
        dbServer.setVersion(source.getVersion());
        dbServer.setPrivateKeyFingerprint(source.getPrivateKeyFingerprint());
        dbServer.setPrivateKeyLastModified(source.getPrivateKeyLastModified());
        dbServer.setLastHeartbeat(source.getLastHeartbeat());
        dbServer.setBaseUrl(source.getBaseUrl());
        dbServer.setGrpcInfo(source.getGrpcInfo());

        // validate sees the entity only after every field is copied.
        baseMapper.validate(dbServer);
        return dbServer;
    }

    @Override
    public ServerImpl dbServerToServer(DbServer source) {
        if (source == null) {
            return null;
        }

        ServerImpl serverImpl = new ServerImpl();

        serverImpl.setId(source.getId());
        serverImpl.setCreated(source.getCreated());
        serverImpl.setModified(source.getModified());
        serverImpl.setUniqueName(source.getUniqueName());
        serverImpl.setVersion(source.getVersion());
        serverImpl.setPrivateKeyFingerprint(source.getPrivateKeyFingerprint());
        serverImpl.setPrivateKeyLastModified(source.getPrivateKeyLastModified());
        serverImpl.setLastHeartbeat(source.getLastHeartbeat());
        serverImpl.setBaseUrl(source.getBaseUrl());
        serverImpl.setGrpcInfo(source.getGrpcInfo());

        // The reverse direction is validated the same way, on the fully populated model object.
        baseMapper.validate(serverImpl);
        return serverImpl;
    }
}
