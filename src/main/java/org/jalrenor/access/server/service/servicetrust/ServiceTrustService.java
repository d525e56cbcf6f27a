/*
 * Issues a signed pairing token for a use case, base URL and subject, and exchanges a pairing
 * token for another signed token.
 */
package org.jalrenor.access.server.service.servicetrust;

import org.jalrenor.access.server.service.token.CreatedSignedToken;

public interface ServiceTrustService {
    CreatedSignedToken createPairingToken(UseCase useCase, String baseUrl, String subject);

    CreatedSignedToken exchangeToken(String subject, UseCase useCase, String baseUrl, String pairingToken);
}
