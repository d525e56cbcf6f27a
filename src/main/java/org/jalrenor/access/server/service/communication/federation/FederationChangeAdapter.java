package org.jalrenor.access.server.service.communication.federation;

import org.jalrenor.access.server.service.security.SecurityEntity;

/**
 * Adapts the entity of an outgoing change of one entity type before it is sent to peers.
 */
public interface FederationChangeAdapter<T extends SecurityEntity> {

    FederationEntityType getFederationType();

    T apply(T entity);
}
