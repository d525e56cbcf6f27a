package org.jalrenor.access.server.service.db;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.security.SecurityEntity;

/**
 * Storage contract for federation change events. It inserts a change and returns a long, and lists
 * events after a last-seen value with a limit and cursor for the supported entity types. It also
 * finds the last event prior to a value, deletes events before a timestamp or a single change, and
 * looks up an event's time by its number.
 */
public interface FederationEventStorageService {

    long insert(@Nonnull FederationChange federationChange) throws AccessStorageException;

    List<FederationChange> findEventsCreatedAfter(Map<FederationEntityType, Class<? extends SecurityEntity>> supportedEntities, Long lastSeen,
                                                  Long limit, Long cursor);

    Optional<Long> findLastEvent(long priorTo);

    int deleteBefore(long timestamp);

    int delete(FederationChange federationChange);

    Optional<Long> getTimeOfEventByNumber(long eventNumber);

}
