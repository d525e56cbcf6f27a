// Stand-in for the application-trust client: builder of the client of this node.
package com.jalrenor.apptrust.client;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.multitenant.MultiTenantService;

public class ApptrustClientBuilderImpl {
    private int routerPort;
    private String serviceId;
    private String nodeId;
    private TokenProvider tokenProvider;
    private MultiTenantService tenantProvider;

    public static ApptrustClientBuilderImpl newBuilder() {
        return new ApptrustClientBuilderImpl();
    }

    public ApptrustClientBuilderImpl routerPort(int routerPort) {
        this.routerPort = routerPort;
        return this;
    }

    public ApptrustClientBuilderImpl serviceId(String serviceId) {
        this.serviceId = serviceId;
        return this;
    }

    public ApptrustClientBuilderImpl nodeId(String nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    public ApptrustClientBuilderImpl tokenProvider(TokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
        return this;
    }

    public ApptrustClientBuilderImpl tenantProvider(MultiTenantService tenantProvider) {
        this.tenantProvider = tenantProvider;
        return this;
    }

    public ApptrustClient create() {
        if (routerPort <= 0 || StringUtils.isAnyBlank(serviceId, nodeId) || tokenProvider == null) {
            throw new IllegalStateException("Apptrust client needs a router port, service id, node id and token provider");
        }
        return new ApptrustClient(routerPort, serviceId, nodeId, tokenProvider, tenantProvider);
    }
}
