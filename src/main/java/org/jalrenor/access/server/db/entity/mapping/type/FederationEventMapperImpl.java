/*
 * Converts federation events to and from their database entity, field by field. Enum fields are
 * stored as their constant names, so a stored type or change-type string must match a
 * FederationEntityType or FederationChangeType constant exactly. Message data passes through the
 * shared BaseMapper in both directions. Each result goes to BaseMapper.validate before it is
 * returned.
 */
package org.jalrenor.access.server.db.entity.mapping.type;

import org.jalrenor.access.server.db.entity.DbFederationEvent;
import org.jalrenor.access.server.model.FederationEvent;
import org.jalrenor.access.server.model.FederationEventImpl;
import org.jalrenor.access.server.service.communication.federation.FederationChangeType;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.mapper.BaseMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FederationEventMapperImpl implements FederationEventMapper {

    @Autowired
    private BaseMapper baseMapper;

    @Override
    public DbFederationEvent eventToDbEvent(FederationEvent source) {
        if (source == null) {
            return null;
        }

        DbFederationEvent dbFederationEvent = new DbFederationEvent();

        // The id is copied only when present. Otherwise the new entity keeps whatever default id
        // it was constructed with.
        if (source.getId() != null) {
            dbFederationEvent.setId(source.getId());
        }
        dbFederationEvent.setCreated(source.getCreated());
        // name() stores the constant's declared name, and dbEventToEvent turns it back with
        // Enum.valueOf.
        if (source.getMessageType() != null) {
            dbFederationEvent.setMessageType(source.getMessageType().name());
        }
        if (source.getMessageChangeType() != null) {
            dbFederationEvent.setMessageChangeType(source.getMessageChangeType().name());
        }
        dbFederationEvent.setMessageTime(source.getMessageTime());
        dbFederationEvent.setMessageData(baseMapper.byteArrayMap(source.getMessageData()));

        // Validation runs only after every field is set, so it checks the complete entity.
        baseMapper.validate(dbFederationEvent);
        return dbFederationEvent;
    }

    @Override
    public FederationEventImpl dbEventToEvent(DbFederationEvent source) {
        if (source == null) {
            return null;
        }

        FederationEventImpl federationEventImpl = new FederationEventImpl();

        federationEventImpl.setId(source.getId());
        federationEventImpl.setCreated(source.getCreated());
        federationEventImpl.setMessageTime(source.getMessageTime());
        if (source.getMessageType() != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored string names no constant,
            // for example after a constant is renamed.
            federationEventImpl.setMessageType(Enum.valueOf(FederationEntityType.class, source.getMessageType()));
        }
        if (source.getMessageChangeType() != null) {
            federationEventImpl.setMessageChangeType(Enum.valueOf(FederationChangeType.class, source.getMessageChangeType()));
        }
        federationEventImpl.setMessageData(baseMapper.byteArrayMap(source.getMessageData()));

        baseMapper.validate(federationEventImpl);
        return federationEventImpl;
    }
}
