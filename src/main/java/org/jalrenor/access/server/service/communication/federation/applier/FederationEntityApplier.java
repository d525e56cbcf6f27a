package org.jalrenor.access.server.service.communication.federation.applier;

import java.util.List;

import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;

/**
 * SPI for handling a specific type of federation event for a security entity.
 */
public interface FederationEntityApplier {

    /**
     * Identifies which federation entity type this applier handles.
     */
    FederationEntityType getType();

    /**
     * Returns only the changes that were actually written, which may be a subset of the input.
     */
    List<FederationChange> apply(List<FederationChange> changes, String incomingAccessServiceId, boolean forceOverride);
}
