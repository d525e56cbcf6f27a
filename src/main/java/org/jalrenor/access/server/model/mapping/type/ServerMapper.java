/*
 * Declares the conversion both ways between server records and their database rows; reading yields
 * the node server model class, and the Spring component implementing it copies the fields.
 */
package org.jalrenor.access.server.model.mapping.type;

import org.jalrenor.access.server.db.entity.DbServer;
import org.jalrenor.access.server.model.NodeServerImpl;
import org.jalrenor.access.server.model.Server;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;

/**
 * Mapper for {@link Server} and {@link DbServer}.
 *
 */
@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface ServerMapper {

    DbServer serverToDbServer(Server server);


    NodeServerImpl dbServerToServer(DbServer server);
}
