package org.jalrenor.access.server.model.authentication;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Whether SAML login is offered at all, and whether the service provider keys exist.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class SamlGeneralSetting {
    boolean enable;
    boolean certificateIsPresent;
}
