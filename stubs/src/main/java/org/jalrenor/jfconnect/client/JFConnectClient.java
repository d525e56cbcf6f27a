// Stand-in for the platform's entitlement-connector client: entitlements ("not entitled") and
// back-office metrics settings (none).
package org.jalrenor.jfconnect.client;

public interface JFConnectClient {
    void init();

    EntitlementsClient entitlements();

    MetricsConfigClient metricsConfig();

    void close(String tenantId);
}
