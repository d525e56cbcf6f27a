/*
 * Mutable counterpart of ConfigFederationPermissionResourceRename, adding no members of its own.
 */
package org.jalrenor.access.server.config.mutable.federation;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederationPermissionResourceRename;

public interface MutableConfigFederationPermissionResourceRename extends ConfigFederationPermissionResourceRename {
}
