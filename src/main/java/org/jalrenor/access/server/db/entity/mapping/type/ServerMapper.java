/*
 * Declares the two-way conversion between the server model and its database entity. It is
 * generated under the shared MapStruct configuration as a Spring bean.
 */
package org.jalrenor.access.server.db.entity.mapping.type;

import org.jalrenor.access.server.db.entity.DbServer;
import org.jalrenor.access.server.model.Server;
import org.jalrenor.access.server.model.ServerImpl;
import org.jalrenor.access.server.service.mapper.MapperCentralConfig;
import org.mapstruct.Mapper;

@Mapper(config = MapperCentralConfig.class, componentModel = "spring")
public interface ServerMapper {
    DbServer serverToDbServer(Server source);

    ServerImpl dbServerToServer(DbServer source);
}
