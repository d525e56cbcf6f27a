package org.jalrenor.access.server.service.communication.federation.provider;

import java.util.List;

import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.security.SecurityEntity;

/**
 * Pages through all entities of one type for full sync.
 */
public interface FederationEntityProvider<T extends SecurityEntity> {
    FederationEntityType getType();

    /**
     * A null cursor asks for the first page. The last entity's data becomes the next cursor, and a
     * null or empty result ends this provider in ChangesIterator.
     */
    List<FederationChange> getEntitiesBatch(T cursor, Long limit);

    Class<? extends T> getImplementationBeanClass();

    FederationChange adapt(FederationChange federationChange);

    /**
     * Collects additional federation changes to be sent along with the given change.
     *
     * @param sourceFederationChange the source federation change
     * @return additional federation changes to inject
     */
    List<FederationChange> collectAdditionalChanges(FederationChange sourceFederationChange);
}
