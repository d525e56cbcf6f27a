package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * Settings other services read from the access configuration.
 */
@Value
@Builder
public class SharedConfigurationSpec {
    long tokenRevocableExpiryThreshold;
    long clientCacheTtlSecondsGlobal;
}
