package org.jalrenor.access.server.model;

import lombok.Builder;
import lombok.Value;

/**
 * A template that integrations are created from.
 */
@Value
@Builder
public class IntegrationTemplateEntity {
    String id;
    String name;
    String redirectUri;
    String scope;
    boolean internal;
    boolean custom;
}
