/*
 * Registers this Access node with the router over gRPC, retrying through ExecutionUtils.retry, and
 * unregisters it at shutdown. registerIfNeeded returns an already completed future when
 * multi-tenant mode is on or the router is disabled, and the retry future otherwise. The
 * registration data built by register is kept in a field, so shutdown hands the same object to
 * unregisterService.
 */
package org.jalrenor.access.server.bootstrap;

import jakarta.annotation.PreDestroy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.router.registration.Endpoint;
import org.jalrenor.access.router.registration.EndpointProtocol;
import org.jalrenor.access.router.registration.LocalEndpoint;
import org.jalrenor.access.router.registration.RoutePath;
import org.jalrenor.access.router.registration.RouterRegistrationData;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.router.RouterGrpcService;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.RetryException;
import org.jalrenor.common.Retryable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccessWithRouterRegistrar {

    private static final Logger log = LoggerFactory.getLogger(AccessWithRouterRegistrar.class);
    private final AccessInternalConfigurationService configurationService;
    private final RouterGrpcService routerGrpcService;
    private final MultiTenantService multiTenantService;
    private AccessNodeIdProvider accessNodeIdProvider;
    /**
     * Set only in register; shutdown passes this value on as it stands.
     */
    private RouterRegistrationData routerRegistrationData;

    @Autowired
    public AccessWithRouterRegistrar(
            AccessInternalConfigurationService configurationService,
            RouterGrpcService routerGrpcService,
            MultiTenantService multiTenantService,
            AccessNodeIdProvider accessNodeIdProvider) {
        this.configurationService = configurationService;
        this.routerGrpcService = routerGrpcService;
        this.multiTenantService = multiTenantService;
        this.accessNodeIdProvider = accessNodeIdProvider;
    }

    /**
     * Runs at bean destruction whether or not register ran.
     */
    @PreDestroy
    public void shutdown() {
        log.info("Trying to unregister access server from router on URL: {}", configurationService.getSystemConfiguration().getRouterUrl());
        routerGrpcService.unregisterService(routerRegistrationData);
        log.debug("Unregister access server from router called");
    }

    /**
     * Multi-tenant mode is checked before the router flag. Both skip cases complete with true at
     * once, so stages that callers attach run right away on the calling thread.
     */
    public CompletableFuture<Boolean> registerIfNeeded() {
        if (multiTenantService.isEnabled()) {
            log.info("Multi tenant is enabled, skipping registration");
            return CompletableFuture.completedFuture(true);
        }
        if (!isRouterEnabled()) {
            log.warn("Router is disabled!, skipping registration");
            return CompletableFuture.completedFuture(true);
        }
        return register();
    }

    /**
     * The data is built and stored before the first attempt, so every retry sends the same object.
     */
    private CompletableFuture<Boolean> register() {
        // prepare data for registration
        routerRegistrationData = buildRouterRegistrationData();

        // register via grpc
        return ExecutionUtils.retry(createRegistrationTask(routerGrpcService, routerRegistrationData), getRetryOptions());
    }

    /**
     * Only the retry count comes from configuration. The timeout, delay limit, multiplier, report
     * batch size and report delay are fixed here, and progress is logged at INFO.
     */
    private ExecutionUtils.RetryOptions getRetryOptions() {
        return ExecutionUtils.RetryOptions.builder()
                .timeout(100)
                .backoffMaxDelay(500)
                .exponentialBackoffMultiplier(2)
                .numberOfRetries(configurationService.getConfiguration().getTask().getRouterRegisterNumberRetries())
                .bulkExceptionReportSize(10)
                .logLevel(Level.INFO)
                .reportDelayMillis(5000L)
                .build();
    }

    private boolean isRouterEnabled() {
        return configurationService.getSystemConfiguration().isRouterEnabled();
    }

    /**
     * Describes two local endpoints: the gRPC port on HTTP2 with one regex route on an escaped
     * service-name prefix, and the HTTP port on HTTP1 with the route access/.*. The health check
     * uses the HTTP port and the readiness path.
     */
    private RouterRegistrationData buildRouterRegistrationData() {
        int httpPort = configurationService.getSystemConfiguration().getHttpServerPort();

        LocalEndpoint grpcEndpoint = new LocalEndpoint(
                configurationService.getSystemConfiguration().getGrpcServerPort(), EndpointProtocol.HTTP2,
                Collections.singletonList(new RoutePath("/com\\.jfrog\\.access\\..*", "")));
        LocalEndpoint httpEndpoint = new LocalEndpoint(httpPort, EndpointProtocol.HTTP1,
                Collections.singletonList(new RoutePath("access/.*", "")));
        List<LocalEndpoint> endpoints = Arrays.asList(grpcEndpoint, httpEndpoint);
        Endpoint healthCheckEndpoint = new Endpoint(httpPort, "/access/api/v1/system/readiness");

        return new RouterRegistrationData(accessNodeIdProvider.getAccessServerId(), accessNodeIdProvider.getId(), endpoints, healthCheckEndpoint);
    }

    /**
     * Each attempt returns true on success. Any exception is rethrown as RetryException carrying
     * the router URL and the cause's message, and that is the failure ExecutionUtils.retry sees.
     */
    private Retryable<Boolean> createRegistrationTask(RouterGrpcService routerGrpcService, RouterRegistrationData routerRegistrationData) {
        return () -> {
            try {
                registerAccessWithRouter(routerGrpcService, routerRegistrationData);
                return true;
            } catch (Exception e) {
                throw new RetryException("Registration with router on URL " + configurationService.getSystemConfiguration().getRouterUrl() + " failed with error: " + e.getMessage(), e);
            }
        };
    }

    /**
     * The success line is logged only after registerService returns without throwing.
     */
    private void registerAccessWithRouter(RouterGrpcService routerGrpcService, RouterRegistrationData routerRegistrationData) {
        routerGrpcService.registerService(routerRegistrationData);
        log.info("Access Server successfully registered on Router on URL: {}", configurationService.getSystemConfiguration().getRouterUrl());
    }
}
