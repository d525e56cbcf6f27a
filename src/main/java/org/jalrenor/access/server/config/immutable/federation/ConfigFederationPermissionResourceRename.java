package org.jalrenor.access.server.config.immutable.federation;

/**
 * Permission resource rename entry for inbound federation; it declares no getters.
 */
public interface ConfigFederationPermissionResourceRename {
}
