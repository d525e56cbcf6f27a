// Stand-in for the platform-federation client: how long and how often to wait for the service
// (retryBackoff multiplies the delay after each failed attempt).
package com.jalrenor.platformfederation.client.options;

import java.time.Duration;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ReadinessOptions {
    int retryBackoff;
    int maxRetryAttempts;
    Duration timeout;
}
