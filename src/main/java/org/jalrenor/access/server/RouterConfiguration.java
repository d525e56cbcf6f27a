/*
 * Wires the router gRPC service. A channel is built from the router URL in system configuration,
 * handed to the RouterGrpcClient bean, and wrapped together with that client in
 * RouterGrpcServiceImpl. A fallback client that only logs errors is registered when no other
 * RouterGrpcClient bean exists.
 */
package org.jalrenor.access.server;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import jakarta.annotation.Nonnull;

import java.net.MalformedURLException;
import java.net.URL;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.router.RouterGrpcClient;
import org.jalrenor.access.router.registration.RouterRegistrationData;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.router.RouterGrpcService;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring bean configuration for {@link RouterGrpcService}
 */
@Slf4j
@Configuration
public class RouterConfiguration {

    @Bean
    public RouterGrpcService getRouterGrpcClientForServer(RouterGrpcClient routerGrpcClient, SystemConfiguration systemConfiguration) {
        // The channel is set on the client here and again in the RouterGrpcServiceImpl
        // constructor. The service keeps the channel so it can shut it down when the bean is
        // destroyed.
        ManagedChannel channel = getManagedChannel(systemConfiguration);
        routerGrpcClient.setChannel(channel);
        return new RouterGrpcServiceImpl(routerGrpcClient, channel);
    }

    private ManagedChannel getManagedChannel(SystemConfiguration systemConfiguration) {
        try {
            URL routerUrl = new URL(systemConfiguration.getRouterUrl());
            // The channel uses plaintext, with no TLS. URL.getPort returns -1 when the URL names
            // no port, and that value is passed on as is.
            return ManagedChannelBuilder.forAddress(routerUrl.getHost(), routerUrl.getPort()).usePlaintext().build();
        } catch (MalformedURLException e) {
            log.error("Unable to parse Router URL", e);
            // A malformed router URL is logged and rethrown as an unchecked exception, so creation
            // of the RouterGrpcService bean fails.
            throw new IllegalStateException("Unable to parse Router URL", e);
        }
    }

    //Mock client used when no other RouterGrpcClient bean is defined
    @Bean
    @ConditionalOnMissingBean
    public RouterGrpcClient getRouterGrpcClient() {
        // Calls on this client send nothing and never throw. Register and unregister only log an
        // error, and setChannel ignores the channel it is given.
        return new RouterGrpcClient() {
            @Override
            public void registerService(@Nonnull RouterRegistrationData routerRegistrationData) {
                log.error("Trying to use a mock RouterGrpcClient for registerService");
            }

            @Override
            public void unregisterService(@Nonnull RouterRegistrationData routerRegistrationData) {
                log.error("Trying to use a mock RouterGrpcClient for unregisterService");
            }

            @Override
            public void setChannel(ManagedChannel channel) {
                //Doing nothing
            }
        };
    }

}
