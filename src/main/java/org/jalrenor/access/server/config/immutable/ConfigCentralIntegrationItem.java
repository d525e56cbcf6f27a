package org.jalrenor.access.server.config.immutable;

public interface ConfigCentralIntegrationItem {
    String getCallbackUri();
    String getRedirectUri();
}
