/*
 * Records federation changes as events and replays them for consumers that poll by time. insert
 * turns a FederationChange into a FederationEventImpl carrying a fresh id from the id generator, a
 * creation timestamp and the change data written as JSON, then maps it to a DB entity and stores
 * it. findEventsCreatedAfter reads rows newer than a timestamp and rebuilds changes, parsing each
 * JSON payload with the class the caller maps to that entity type. As a Backupable it exports
 * every event, and on import it empties the table before inserting the given events.
 */
package org.jalrenor.access.server.db.service;

import com.fasterxml.jackson.core.type.TypeReference;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.db.dao.AccessFederationEventsDao;
import org.jalrenor.access.server.db.entity.DbFederationEvent;
import org.jalrenor.access.server.db.entity.mapping.type.FederationEventMapper;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.model.FederationEvent;
import org.jalrenor.access.server.model.FederationEventImpl;
import org.jalrenor.access.server.model.mapping.ModelMappingHelper;
import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.security.SecurityEntity;
import org.jalrenor.access.util.ClockUtils;
import org.jalrenor.common.JsonUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A {@code service} that knows to retrieve events from storage
 *
 *
 */
@Service
public class FederationEventStorageServiceImpl implements FederationEventStorageService, Backupable<List> {

    private final AccessFederationEventsDao accessFederationEventsDao;
    private final FederationEventMapper mapper;
    private final IdGeneratorService idGeneratorService;
    private final JsonUtils jsonMapper;

    @Autowired
    public FederationEventStorageServiceImpl(AccessFederationEventsDao accessFederationEventsDao,
                                             FederationEventMapper mapper,
                                             IdGeneratorService idGeneratorService,
                                             ModelMappingHelper mappingHelper) {
        this.accessFederationEventsDao = accessFederationEventsDao;
        this.mapper = mapper;
        // The same JSON mapper writes payloads in toFederationEvent and reads them in
        // toFederationChange, so stored text parses back with matching settings.
        this.jsonMapper = mappingHelper.createJsonMapper();
        this.idGeneratorService = idGeneratorService;
    }

    @Override
    public void insert(@Nonnull FederationChange change) throws AccessStorageException {
        try {
            DbFederationEvent dbEvent = mapper.eventToDbEvent(toFederationEvent(change));
            accessFederationEventsDao.insert(dbEvent);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not save federation change with time: " + change.getChangeTimestamp(), e);
        }
    }

    @Override
    public List<FederationChange> findEventsCreatedAfter(Map<FederationEntityType, Class<? extends SecurityEntity>> entityTypeToEntityClass,
                                                         Long lastSeen) {
        try {
            // The DAO applies the lastSeen filter. Each row is then mapped from DB entity to
            // FederationEvent to FederationChange, keeping the order the DAO returned.
            return accessFederationEventsDao.findEventsCreatedAfter(lastSeen).stream()
                    .map(mapper::dbEventToEvent)
                    .map(event -> toFederationChange(entityTypeToEntityClass, event))
                    .collect(Collectors.toList());
        } catch (SQLException e) {
            throw new AccessStorageException("Could not retrieve events created after " + lastSeen, e);
        }
    }

    private FederationChange toFederationChange(
            Map<FederationEntityType, Class<? extends SecurityEntity>> entityTypeToEntityClass,
            FederationEvent event) {
        // The target class is looked up by the event's message type, so the caller's map decides
        // which SecurityEntity subtype the payload becomes. The last constructor argument is null
        // for every change rebuilt from storage.
        return new FederationChange(event.getMessageType(), event.getMessageChangeType(),
                event.getMessageTime(), jsonMapper.readValue(event.getMessageData(), entityTypeToEntityClass.get(event.getMessageType())), null);
    }

    private FederationEventImpl toFederationEvent(FederationChange securityChange) {
        return FederationEventImpl.builder()
                .id(nextId())
                .created(ClockUtils.epochMillis())
                .messageData(jsonMapper.valueToString(securityChange.getData()))
                .messageTime(securityChange.getChangeTimestamp())
                .messageType(securityChange.getEntityType())
                .messageChangeType(securityChange.getChangeType())
                .build();
    }

    /**
     * Key under which the id generator hands out ids for federation events.
     */
    public static final String FEDERATION_EVENTS_INDEX_TYPE = "fed_events";

    private long nextId() {
        return idGeneratorService.nextId(FEDERATION_EVENTS_INDEX_TYPE);
    }

    // Backup service

    @Override
    public String backupKey() {
        // Names this service's section in a backup.
        return "federation_events";
    }

    @Override
    public List exportContent() {
        // Export holds FederationEventImpl models rather than DB entities, matching the type
        // reference from type(), so an exported backup reads back into the same class.
        return findAll();
    }

    private List<FederationEventImpl> findAll() {
        try {
            return accessFederationEventsDao.getAll().stream()
                    .map(mapper::dbEventToEvent)
                    .collect(Collectors.toList());
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to export federation events", e);
        }
    }

    @Override
    public void importContent(List content) {
        try {
            // Import replaces rather than merges. The table is emptied first, then each event is
            // inserted with the id and timestamps it already carries, without drawing new ids.
            accessFederationEventsDao.deleteAll();
            // The raw list is treated as FederationEvent elements; the backup reader is told by
            // type() to build FederationEventImpl objects.
            List<FederationEvent> events = content;
            for (FederationEvent server : events) {
                accessFederationEventsDao.insert(mapper.eventToDbEvent(server));
            }
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to import federation events data", e);
        }
    }

    @Override
    public TypeReference type() {
        // The anonymous subclass keeps the generic element type at runtime for Jackson, so backup
        // JSON deserializes into FederationEventImpl objects rather than maps.
        return new TypeReference<List<FederationEventImpl>>() {
        };
    }
}
