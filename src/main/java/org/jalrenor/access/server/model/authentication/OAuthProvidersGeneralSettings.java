package org.jalrenor.access.server.model.authentication;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Whether OAuth login is offered at all.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class OAuthProvidersGeneralSettings {
    boolean enable;
}
