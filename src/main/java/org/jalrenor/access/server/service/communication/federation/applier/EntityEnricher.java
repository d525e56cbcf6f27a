package org.jalrenor.access.server.service.communication.federation.applier;

import org.jalrenor.access.server.service.security.SecurityEntity;

/**
 * Enriches a security entity before it takes part in federation.
 */

public interface EntityEnricher<T extends SecurityEntity> {
    /**
     * Callers should use the returned entity, which may differ from the argument.
     */
    T enrich(T securityEntity);
}
