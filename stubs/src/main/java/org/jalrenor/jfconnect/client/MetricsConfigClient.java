// Stand-in for the platform's entitlement-connector client, metrics-config part: the connector
// sends no back-office metrics settings, so the program's defaults apply.
package org.jalrenor.jfconnect.client;

import java.util.Optional;

import org.jalrenor.metrics.backoffice.model.MetricsConfigs;

public class MetricsConfigClient {

    public Optional<MetricsConfigs> getMetricsConfig() {
        return Optional.empty();
    }
}
