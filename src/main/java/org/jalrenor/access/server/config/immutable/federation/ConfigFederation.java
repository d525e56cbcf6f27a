package org.jalrenor.access.server.config.immutable.federation;

/**
 * Federation section, split into inbound and outbound; the key federation.outbound reads the
 * latter.
 */
public interface ConfigFederation {
    ConfigFederationInbound getInbound();
    ConfigFederationOutbound getOutbound();
}
