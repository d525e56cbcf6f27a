/*
 * Narrows both filter getters to their mutable types, so a server's permission and group filters
 * can be edited through them.
 */
package org.jalrenor.access.server.config.mutable.federation;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServer;

public interface MutableConfigFederationServer extends ConfigFederationServer {
    @Override
    MutableConfigPermissionFilters getPermissionFilters();
    @Override
    MutableConfigGroupsFilters getGroupFilters();
}
