package org.jalrenor.access.server.db.service;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.security.SecurityEntity;

/**
 * A provider for storing and retrieving events for federation
 */
public interface FederationEventStorageService {

    /**
     * Insert the given federation change into the storage service
     *
     * @throws AccessStorageException when operation fails
     */
    @Nonnull
    void insert(@Nonnull FederationChange change) throws AccessStorageException;

    /**
     * Return all the events after the given last seen
     *
     * @param lastSeen the time to start the scan from
     * @return the list of events after the given date
     */
    List<FederationChange> findEventsCreatedAfter(Map<FederationEntityType, Class<? extends SecurityEntity>> entityTypeToEntityClass,
                                                  Long lastSeen);
}
