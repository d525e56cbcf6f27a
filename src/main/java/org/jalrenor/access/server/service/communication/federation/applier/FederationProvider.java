/*
 * Source and target of federation changes for one entity type: it applies incoming changes for a
 * peer service id with optional force override, lists all entities, or pages after a given last
 * entity in either order.
 */
package org.jalrenor.access.server.service.communication.federation.applier;

import java.util.List;

import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.security.SecurityEntity;

public interface FederationProvider {
    FederationEntityType getType();

    List<FederationChange> apply(List<FederationChange> changes, String incomingAccessServiceId, boolean forceOverride);

    List<FederationChange> findAllEntities();

    List<FederationChange> getEntitiesBatch(SecurityEntity last, Long batchSize, boolean descendingOrder);

    Class<? extends SecurityEntity> getImplementationBeanClass();
}
