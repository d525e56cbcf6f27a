package org.jalrenor.access.server.model.mapping.enrich;

import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.service.communication.federation.applier.EntityEnricher;

/**
 * Enriches a legacy permission before it is federated.
 */
public interface PermissionEnricher extends EntityEnricher<Permission> {
}
