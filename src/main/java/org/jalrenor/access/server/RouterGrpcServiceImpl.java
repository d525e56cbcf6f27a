/*
 * Implements RouterGrpcService by delegating register and unregister calls to a RouterGrpcClient.
 * It owns the channel that client uses and shuts it down when the bean is destroyed.
 */
package org.jalrenor.access.server;

import io.grpc.ManagedChannel;

import jakarta.annotation.Nonnull;
import jakarta.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.rpc.GrpcUtils;
import org.jalrenor.access.router.RouterGrpcClient;
import org.jalrenor.access.router.registration.RouterRegistrationData;
import org.jalrenor.access.server.service.router.RouterGrpcService;

@Slf4j
public class RouterGrpcServiceImpl implements RouterGrpcService {

    private final RouterGrpcClient routerGrpcClient;
    private ManagedChannel channel;

    public RouterGrpcServiceImpl(RouterGrpcClient routerGrpcClient, ManagedChannel channel) {
        this.routerGrpcClient = routerGrpcClient;
        // The constructor attaches the channel to the client before storing it, so the client is
        // usable as soon as the service exists.
        this.routerGrpcClient.setChannel(channel);
        this.channel = channel;
    }

    @Override
    public void registerService(@Nonnull RouterRegistrationData routerRegistrationData) {
        routerGrpcClient.registerService(routerRegistrationData);
    }

    @Override
    public void unregisterService(@Nonnull RouterRegistrationData routerRegistrationData) {
        routerGrpcClient.unregisterService(routerRegistrationData);
    }

    /**
     * Passes the channel to the client only; the field used by shutdown still holds the channel
     * given to the constructor.
     */
    public void setChannel(ManagedChannel channel) {
        routerGrpcClient.setChannel(channel);
    }

    @PreDestroy
    public void shutdown() {
        // Runs through GrpcUtils on the stored channel when Spring destroys the bean.
        GrpcUtils.shutdown(this.channel);
    }
}
