package org.jalrenor.access.server.home;

import javax.annotation.Nonnull;

import org.jalrenor.access.common.ServiceId;

/**
 * Exposes the access server's service id and this node's id.
 */
public interface AccessNodeIdProvider {

    @Nonnull
    ServiceId getAccessServerId();

    @Nonnull
    String getId();
}
