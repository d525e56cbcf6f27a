/*
 * Persists federation changes as database event rows, reads them back as changes, and takes part
 * in backup export and import of those rows. On insert, a FederationChange becomes a
 * FederationEventImpl and then a DbFederationEvent through the mapper; its data is serialized to
 * JSON at this step. The read path in findEventsCreatedAfter runs the other way: it deserializes
 * each row's JSON into the class that the caller's map gives for the row's entity type. Every
 * SQLException from the DAO is rethrown as AccessStorageException. Import empties the table and
 * then inserts the exported events, and it does nothing when saas is true.
 */
package org.jalrenor.access.server.service.db;

import com.fasterxml.jackson.core.type.TypeReference;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.db.dao.AccessFederationEventsDao;
import org.jalrenor.access.server.db.entity.DbFederationEvent;
import org.jalrenor.access.server.db.service.IdGeneratorService;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.model.FederationEvent;
import org.jalrenor.access.server.model.FederationEventImpl;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.access.server.model.mapping.type.FederationEventMapper;
import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.security.SecurityEntity;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class FederationEventStorageServiceImpl implements FederationEventStorageService, Backupable<List<FederationEvent>> {

    private final AccessFederationEventsDao accessFederationEventsDao;
    private final FederationEventMapper mapper;
    private final IdGeneratorService idGeneratorService;
    /**
     * Built once in the constructor from the mapping helper. Both serialization on insert and
     * deserialization on read use it, so stored JSON is read back with the same settings it was
     * written with.
     */
    private final JsonUtils jsonMapper;

    /**
     * Key handed to the id generator, so event ids are drawn under this name.
     */
    public static final String FEDERATION_EVENTS_INDEX_TYPE = "fed_events";

    @Autowired
    public FederationEventStorageServiceImpl(AccessFederationEventsDao accessFederationEventsDao, FederationEventMapper mapper, IdGeneratorService idGeneratorService,
                                             ModelMappingHelper mappingHelper) {
        this.accessFederationEventsDao = accessFederationEventsDao;
        this.mapper = mapper;
        this.jsonMapper = mappingHelper.createJsonMapper();
        this.idGeneratorService = idGeneratorService;
    }

    @Override
    public long insert(@Nonnull FederationChange change) throws AccessStorageException {
        try {
            FederationEventImpl event = toFederationEvent(change);
            DbFederationEvent dbEvent = mapper.eventToDbEvent(event);
            accessFederationEventsDao.insert(dbEvent);
            // Returns the id the event was stored with. That is the change's own id if it had one,
            // otherwise the newly generated one, so this return is how callers learn a generated
            // id.
            return event.getId();
        } catch (SQLException e) {
            throw new AccessStorageException("Could not save federation change with time: " + change.getChangeTimestamp(), e);
        }
    }

    @Override
    public int delete(@Nonnull FederationChange change) throws AccessStorageException {
        try {
            // Passes through the DAO's row count, so 0 means no event had this change's id.
            return accessFederationEventsDao.deleteById(change.getId());
        } catch (SQLException e) {
            throw new AccessStorageException("Could not delete federation change with id: " + change.getId(), e);
        }
    }

    @Override
    public Optional<Long> getTimeOfEventByNumber(long eventNum) {
        try {
            return accessFederationEventsDao.getTimeOfEventByNumber(eventNum);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find event by event number", e);
        }
    }

    @Override
    public int deleteBefore(long ageLimit) {
        try {
            return accessFederationEventsDao.deleteBefore(ageLimit);
        } catch (SQLException e) {
            // The formatter is created only on the failure path, just to put a readable time into
            // the message. It uses the JVM's default time zone, and a new instance is made per
            // call because SimpleDateFormat is not thread-safe.
            String ageLimitStr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(ageLimit));
            throw new AccessStorageException("Could not delete federation change before: " + ageLimitStr, e);
        }
    }

    @Override
    public List<FederationChange> findEventsCreatedAfter(Map<FederationEntityType, Class<? extends SecurityEntity>> entityTypeToEntityClass, Long lastSeen, Long limit, Long cursor) {
        try {
            // lastSeen, limit and cursor reach the DAO unchanged. Each row is mapped to the model
            // and then to a change, and toList() returns an unmodifiable list.
            return accessFederationEventsDao.findEventsCreatedAfter(lastSeen, limit, cursor).stream()
                    .map(mapper::dbEventToEvent)
                    .map(event -> toFederationChange(entityTypeToEntityClass, event))
                    .toList();
        } catch (SQLException e) {
            throw new AccessStorageException("Could not retrieve events created after " + lastSeen, e);
        }
    }

    @Override
    public Optional<Long> findLastEvent(long priorTo) {
        try {
            return accessFederationEventsDao.findLastEventCreated(priorTo);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find last event created", e);
        }
    }

    private FederationChange toFederationChange(Map<FederationEntityType, Class<? extends SecurityEntity>> entityTypeToEntityClass, FederationEvent event) {
        return FederationChange.builder()
                .id(event.getId())
                .entityType(event.getMessageType())
                .changeType(event.getMessageChangeType())
                .changeTimestamp(event.getMessageTime())
                .data(jsonMapper.readValue(event.getMessageData(), entityTypeToEntityClass.get(event.getMessageType())))
                .diffs(null)
                .build();
    }

    private FederationEventImpl toFederationEvent(FederationChange securityChange) {
        // An existing id is kept, so a change that is stored again keeps its identity; only
        // id-less changes draw from the generator. created is the current wall-clock time,
        // separate from messageTime, which keeps the change's own timestamp.
        return FederationEventImpl.builder().id(Objects.nonNull(securityChange.getId()) ? securityChange.getId() : nextId())
                .created(ClockUtils.epochMillis())
                .messageData(jsonMapper.valueToString(securityChange.getData()))
                .messageTime(securityChange.getChangeTimestamp())
                .messageType(securityChange.getEntityType())
                .messageChangeType(securityChange.getChangeType())
                .build();
    }

    @Override
    public String backupKey() {
        return "federation_events";
    }

    @Override
    public List<FederationEvent> exportContent() {
        // Loads every event row into memory at once.
        return findAll();
    }

    private List<FederationEvent> findAll() {
        try {
            return accessFederationEventsDao.getAll().stream()
                    .map(mapper::dbEventToEvent)
                    .collect(Collectors.toList());
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to export federation events", e);
        }
    }

    @Override
    public void importContent(List<FederationEvent> content, boolean saas) {
        if (saas) {
            log.debug("Skipping {} import in saas migration scope", backupKey());
            return;
        }
        try {
            accessFederationEventsDao.deleteAll();
            // Events are inserted as exported, so their ids and created times are kept and no new
            // ids are drawn, unlike insert().
            for (FederationEvent server : content) {
                accessFederationEventsDao.insert(mapper.eventToDbEvent(server));
            }
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to import federation events data", e);
        }
    }

    /**
     * The element type is the concrete FederationEventImpl rather than the FederationEvent
     * interface, which tells the JSON reader what class to build for each entry. The anonymous
     * subclass is what keeps the generic type available at runtime.
     */
    @SuppressWarnings("Convert2Diamond")
    @Override
    public TypeReference<List<FederationEventImpl>> type() {
        return new TypeReference<List<FederationEventImpl>>() {
        };
    }

    private long nextId() {
        return idGeneratorService.nextId(FEDERATION_EVENTS_INDEX_TYPE);
    }
}
