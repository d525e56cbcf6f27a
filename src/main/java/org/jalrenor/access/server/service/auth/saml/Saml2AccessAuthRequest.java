package org.jalrenor.access.server.service.auth.saml;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A SAML authentication request sent to an identity provider and not answered yet: its id, the
 * setting (relying party registration) it was sent for and its relay state.
 */
@Value
@Builder
@Jacksonized
public class Saml2AccessAuthRequest {
    String id;
    String relyingPartyRegistrationId;
    String relayState;
}
