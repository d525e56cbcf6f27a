package org.jalrenor.access.server.service.router;

import javax.annotation.Nonnull;

import org.jalrenor.access.router.registration.RouterRegistrationData;

/**
 * Registers this node with the router, so the router forwards requests to it.
 */
public interface RouterGrpcService {

    void registerService(@Nonnull RouterRegistrationData routerRegistrationData);

    void unregisterService(@Nonnull RouterRegistrationData routerRegistrationData);
}
