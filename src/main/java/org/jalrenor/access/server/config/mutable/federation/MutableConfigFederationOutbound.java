/*
 * Writable outbound federation settings. getServers is narrowed to mutable servers but still
 * returns a Guava ImmutableSet, so the server set is changed by passing a new set to setServers.
 */
package org.jalrenor.access.server.config.mutable.federation;

import com.google.common.collect.ImmutableSet;
import java.util.Set;
import org.jalrenor.access.server.config.immutable.federation.ConfigFederationOutbound;

public interface MutableConfigFederationOutbound extends ConfigFederationOutbound {
    @Override
    ImmutableSet<? extends MutableConfigFederationServer> getServers();
    void setServers(Set<? extends MutableConfigFederationServer> servers);
}
