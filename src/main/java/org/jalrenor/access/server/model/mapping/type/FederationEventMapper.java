/*
 * Declares the conversion both ways between federation events and their database rows, with the
 * read side returning the concrete model class; the Spring component implementing it copies the
 * fields and turns the enum values into names.
 */
package org.jalrenor.access.server.model.mapping.type;

import org.jalrenor.access.server.db.entity.DbFederationEvent;
import org.jalrenor.access.server.model.FederationEvent;
import org.jalrenor.access.server.model.FederationEventImpl;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;

/**
 * Mapper for {@link FederationEvent} and {@link DbFederationEvent}.
 *
 */
@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface FederationEventMapper {
    DbFederationEvent eventToDbEvent(FederationEvent event);

    FederationEventImpl dbEventToEvent(DbFederationEvent event);
}
