/*
 * Declares the two-way conversion between federation event model objects and their database
 * entities. The implementation is a Spring bean, and its MapStruct settings come from
 * MapperCentralConfig.
 */
package org.jalrenor.access.server.db.entity.mapping.type;

import org.jalrenor.access.server.db.entity.DbFederationEvent;
import org.jalrenor.access.server.model.FederationEvent;
import org.jalrenor.access.server.model.FederationEventImpl;
import org.jalrenor.access.server.service.mapper.MapperCentralConfig;
import org.mapstruct.Mapper;

@Mapper(config = MapperCentralConfig.class, componentModel = "spring")
public interface FederationEventMapper {
    DbFederationEvent eventToDbEvent(FederationEvent source);

    FederationEventImpl dbEventToEvent(DbFederationEvent source);
}
