package org.jalrenor.access.server.model.authentication;

import lombok.Builder;

/**
 * Whether OAuth login is offered at all.
 */
@Builder(toBuilder = true)
public record OAuthProvidersGeneralSettings(boolean enable) {
}
