/*
 * Copies federation events to and from their database rows field by field. The entity type and
 * change type enums are stored as their constant names and read back by name. Message data passes
 * through the shared base mapper's byte array conversion in both directions. A null input yields
 * null either way.
 */
package org.jalrenor.access.server.model.mapping.type;

import org.jalrenor.access.server.db.entity.DbFederationEvent;
import org.jalrenor.access.server.model.FederationEvent;
import org.jalrenor.access.server.model.FederationEventImpl;
import org.jalrenor.access.server.service.communication.federation.FederationChangeType;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.mapper.AccessBaseMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Mapper implementation for {@link FederationEvent} and {@link DbFederationEvent}.
 *
 */
@Component
public class FederationEventMapperImpl implements FederationEventMapper {

    @Autowired
    private AccessBaseMapper accessBaseMapper;

    @Override
    public DbFederationEvent eventToDbEvent(FederationEvent event) {
        if (event == null) {
            return null;
        }

        DbFederationEvent.Builder dbFederationEvent = DbFederationEvent.builder();

        // The id is set only when present, so an event without one leaves the builder's own
        // default in place.
        if (event.getId() != null) {
            dbFederationEvent.id(event.getId());
        }
        dbFederationEvent.created(event.getCreated());
        // Enums are stored by name(), so renaming a constant stops rows written earlier from being
        // read back.
        if (event.getMessageType() != null) {
            dbFederationEvent.messageType(event.getMessageType()
                    .name());
        }
        if (event.getMessageChangeType() != null) {
            dbFederationEvent.messageChangeType(event.getMessageChangeType()
                    .name());
        }
        dbFederationEvent.messageTime(event.getMessageTime());
        // byteArrayMap is applied on both paths, so stored and model message data go through the
        // same conversion.
        dbFederationEvent.messageData(accessBaseMapper.byteArrayMap(event.getMessageData()));

        return dbFederationEvent.build();
    }

    @Override
    public FederationEventImpl dbEventToEvent(DbFederationEvent event) {
        if (event == null) {
            return null;
        }

        FederationEventImpl.Builder federationEventImpl = FederationEventImpl.builder();

        federationEventImpl.id(event.getId());
        federationEventImpl.created(event.getCreated());
        federationEventImpl.messageTime(event.getMessageTime());
        // Enum.valueOf throws IllegalArgumentException when the stored name matches no constant of
        // the type.
        if (event.getMessageType() != null) {
            federationEventImpl.messageType(Enum.valueOf(FederationEntityType.class, event.getMessageType()));
        }
        if (event.getMessageChangeType() != null) {
            federationEventImpl.messageChangeType(Enum.valueOf(FederationChangeType.class, event.getMessageChangeType()));
        }
        federationEventImpl.messageData(accessBaseMapper.byteArrayMap(event.getMessageData()));
        return federationEventImpl.build();
    }
}
