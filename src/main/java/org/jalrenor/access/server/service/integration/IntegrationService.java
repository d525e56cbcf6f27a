package org.jalrenor.access.server.service.integration;

import org.jalrenor.access.server.config.immutable.ConfigCentralIntegrationItem;

/**
 * App integrations: OAuth-style clients bound to this server through the central integration
 * service.
 */
public interface IntegrationService {

    /**
     * The central integration configured for the given integration type.
     */
    ConfigCentralIntegrationItem findConfig(String type);
}
