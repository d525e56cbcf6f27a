package org.jalrenor.access.server.model.mapping.enrich;

import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.service.communication.federation.applier.EntityEnricher;

/**
 * Enriches a token when it is created or federated.
 */
public interface TokenEnricher extends EntityEnricher<Token> {
}
