package org.jalrenor.access.server.config.immutable.federation;

import com.google.common.collect.ImmutableSet;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;

/**
 * One outbound federation target: a name and a URL, active and force-override flags, the entity
 * types to sync, and permission and group filters.
 */
public interface ConfigFederationServer {
    String getName();
    ImmutableSet<FederationEntityType> getEntityTypesToSync();
    ConfigPermissionFilters getPermissionFilters();
    ConfigGroupsFilters getGroupFilters();
    boolean getActive();
    boolean getForceOverride();
    String getUrl();
}
