// Stand-in for the platform-federation client: builder of the client of this node.
package com.jalrenor.platformfederation.client;

import java.util.function.Supplier;

import org.jalrenor.access.multitenant.MultiTenantService;

public class PlatformFederationClientBuilder {
    int routerPort;
    String serviceName;
    Supplier<String> serviceIdSupplier;
    String nodeId;
    Supplier<String> traceHeaderSupplier;
    TokenProvider tokenProvider;
    MultiTenantService tenantProvider;
    String singleTenantTechnicalServerName;

    PlatformFederationClientBuilder() {
    }

    public PlatformFederationClientBuilder routerPort(int routerPort) {
        this.routerPort = routerPort;
        return this;
    }

    public PlatformFederationClientBuilder serviceName(String serviceName) {
        this.serviceName = serviceName;
        return this;
    }

    public PlatformFederationClientBuilder serviceIdSupplier(Supplier<String> serviceIdSupplier) {
        this.serviceIdSupplier = serviceIdSupplier;
        return this;
    }

    public PlatformFederationClientBuilder nodeId(String nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    public PlatformFederationClientBuilder traceHeaderSupplier(Supplier<String> traceHeaderSupplier) {
        this.traceHeaderSupplier = traceHeaderSupplier;
        return this;
    }

    public PlatformFederationClientBuilder tokenProvider(TokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
        return this;
    }

    public PlatformFederationClientBuilder tenantProvider(MultiTenantService tenantProvider) {
        this.tenantProvider = tenantProvider;
        return this;
    }

    public PlatformFederationClientBuilder singleTenantTechnicalServerName(String singleTenantTechnicalServerName) {
        this.singleTenantTechnicalServerName = singleTenantTechnicalServerName;
        return this;
    }

    public PlatformFederationClient create() {
        if (routerPort <= 0 || serviceName == null || serviceIdSupplier == null || tokenProvider == null) {
            throw new IllegalStateException("Platform federation client needs a router port, service name, service id and token provider");
        }
        return new PlatformFederationClient(this);
    }
}
