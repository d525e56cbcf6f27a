/*
 * Narrows the inbound and outbound getters to their mutable types, so code that edits federation
 * settings reaches writable parts without casting.
 */
package org.jalrenor.access.server.config.mutable.federation;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederation;

public interface MutableConfigFederation extends ConfigFederation {
    @Override
    MutableConfigFederationInbound getInbound();
    @Override
    MutableConfigFederationOutbound getOutbound();
}
