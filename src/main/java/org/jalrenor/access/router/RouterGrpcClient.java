package org.jalrenor.access.router;

import io.grpc.ManagedChannel;

import javax.annotation.Nonnull;

import org.jalrenor.access.router.registration.RouterRegistrationData;

/**
 * Client of the router's service registry ({@link RouterGrpcClientImpl}); RouterConfiguration falls
 * back to one that only logs when no client bean exists.
 */
public interface RouterGrpcClient {

    void registerService(@Nonnull RouterRegistrationData routerRegistrationData);

    void unregisterService(@Nonnull RouterRegistrationData routerRegistrationData);

    /**
     * The channel to the router that the calls go over.
     */
    void setChannel(ManagedChannel channel);
}
