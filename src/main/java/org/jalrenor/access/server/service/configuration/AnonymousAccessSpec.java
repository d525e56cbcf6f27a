package org.jalrenor.access.server.service.configuration;

import lombok.Value;

/**
 * Whether anonymous access is enabled.
 */
@Value
public class AnonymousAccessSpec {
    boolean anonymousAccessEnabled;
}
