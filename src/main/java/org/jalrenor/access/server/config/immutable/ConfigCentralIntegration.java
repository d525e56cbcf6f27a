/*
 * Central integrations section: an enabled flag, the integration items, and request timeouts and a
 * retry count.
 */
package org.jalrenor.access.server.config.immutable;

import java.util.List;

public interface ConfigCentralIntegration {
    boolean getEnabled();
    List<? extends ConfigCentralIntegrationItem> getIntegrations();
    int getCentralRequestConnectTimeoutMs();
    int getCentralRequestSocketTimeoutMs();
    int getCentralRequestRetries();
}
