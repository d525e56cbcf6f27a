// Stand-in for the platform's metrics library: the back-office metrics settings sent by the
// entitlement connector (whether metrics are written, and which ones are switched off).
package org.jalrenor.metrics.backoffice.model;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class MetricsConfigs {
    boolean enabled;
    Set<String> disabledMetrics;
}
