package org.jalrenor.access.server.model;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * An integration (an OAuth client) created from an integration template. The secret is returned on
 * creation only and is not stored.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class IntegrationEntity {
    String clientId;
    String secret;
    String templateId;
    String name;
    String redirectUri;
    String scope;
    boolean internal;
    /**
     * A custom integration may use another redirect URI than its template.
     */
    boolean custom;
}
