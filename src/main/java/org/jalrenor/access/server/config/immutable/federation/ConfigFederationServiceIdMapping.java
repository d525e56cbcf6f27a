package org.jalrenor.access.server.config.immutable.federation;

/**
 * One inbound service id mapping, a from and to string pair.
 */
public interface ConfigFederationServiceIdMapping {
    String getFrom();
    String getTo();
}
