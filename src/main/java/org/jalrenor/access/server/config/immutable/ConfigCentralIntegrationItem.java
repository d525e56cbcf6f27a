/*
 * One central integration entry: a type, a name and four URI strings.
 */
package org.jalrenor.access.server.config.immutable;

public interface ConfigCentralIntegrationItem {
    String getType();
    String getName();
    String getCallbackUri();
    String getRedirectUri();
    String getRevocationUri();
    String getExternalUri();
}
