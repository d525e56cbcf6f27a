// Stand-in for the application-trust client: a plaintext gRPC channel to the service behind the
// router (localhost:<router port>), sending a bearer token from the program's token provider
// (re-minted a minute before it expires) and the service, node and tenant headers.
package com.jalrenor.apptrust.client;

import com.jalrenor.apptrust.client.model.TokenInfoModel;
import com.jalrenor.apptrust.client.model.TokenRequestModel;

import io.grpc.ConnectivityState;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.common.grpc.HeadersClientInterceptor;

public class ApptrustClient {
    private static final long PING_MILLIS = 5000;
    private static final long TOKEN_MARGIN_MILLIS = 60_000;

    private final String serviceId;
    private final TokenProvider tokenProvider;
    private final ManagedChannel channel;
    private final ActivityLogClient activityLogClient;
    private TokenInfoModel token;

    ApptrustClient(int routerPort, String serviceId, String nodeId, TokenProvider tokenProvider, MultiTenantService tenantProvider) {
        this.serviceId = serviceId;
        this.tokenProvider = tokenProvider;
        this.channel = ManagedChannelBuilder.forAddress("localhost", routerPort).usePlaintext().intercept(new HeadersClientInterceptor(header -> {
            header.accept("authorization", "Bearer " + bearer());
            header.accept("x-jfrog-service-id", serviceId);
            header.accept("x-jfrog-node-id", nodeId);
            if (tenantProvider != null && tenantProvider.isEnabled()) {
                header.accept("x-jfrog-tenant-id", tenantProvider.getTenantId());
            }
        })).build();
        this.activityLogClient = new ActivityLogClient(channel);
    }

    public ActivityLogClient activityLogClient() {
        return activityLogClient;
    }

    /**
     * True when the channel gets connected within five seconds.
     */
    public boolean ping() {
        long deadline = System.currentTimeMillis() + PING_MILLIS;
        ConnectivityState state = channel.getState(true);
        while (state != ConnectivityState.READY) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0 || state == ConnectivityState.SHUTDOWN) {
                return false;
            }
            CountDownLatch changed = new CountDownLatch(1);
            channel.notifyWhenStateChanged(state, changed::countDown);
            try {
                changed.await(remaining, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            state = channel.getState(true);
        }
        return true;
    }

    public void close() {
        channel.shutdown();
    }

    private synchronized String bearer() {
        if (token == null || System.currentTimeMillis() > token.getExpirationTimestampMs() - TOKEN_MARGIN_MILLIS) {
            token = tokenProvider.createToken(new TokenRequestModel(serviceId));
        }
        return token.getTokenValue();
    }
}
