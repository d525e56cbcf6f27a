/*
 * Adds a tenant id header to each outgoing gRPC call. When multi-tenancy is enabled, the id comes
 * from MultiTenantService. Otherwise it is the SaaS technical server name from system
 * configuration, or an empty string when that is absent. The id is resolved again at the start of
 * every call, so changes apply from the next call on. A blank id leaves the header off.
 */
package org.jalrenor.access.server.service.communication.centralintegration;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;

@Slf4j
public class CentralIntegrationTenantIdResolverInterceptor implements ClientInterceptor {
    /**
     * gRPC lowercases metadata key names, so this header is sent as "x-jfrog-tenant-id".
     */
    private static final Metadata.Key<String> X_JFROG_TENANT_ID = Metadata.Key.of("X-JFrog-Tenant-Id", Metadata.ASCII_STRING_MARSHALLER);

    private final InternalConfigurationServicePool configurationService;
    private final MultiTenantService multiTenantService;

    public CentralIntegrationTenantIdResolverInterceptor(InternalConfigurationServicePool configurationService,
                                                         MultiTenantService multiTenantService) {
        this.configurationService = configurationService;
        this.multiTenantService = multiTenantService;
    }

    @Override
    public <T, R> ClientCall<T, R> interceptCall(MethodDescriptor<T, R> method, CallOptions callOptions, Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            @Override
            public void start(ClientCall.Listener<R> responseListener, Metadata headers) {
                // Resolved when the call starts, before its headers are sent.
                String tenantId = resolveTenantId();
                log.debug("Resolved tenant id {}", tenantId);
                // With a single argument this is the same as isNotBlank, so a null, empty or
                // whitespace id adds no header.
                if (StringUtils.isNoneBlank(tenantId)) {
                    headers.put(X_JFROG_TENANT_ID, tenantId);
                }
                // super.start must come after the header is added, because it sends this Metadata.
                super.start(responseListener, headers);
            }
        };
    }

    private String resolveTenantId() {
        if (multiTenantService.isEnabled()) {
            log.debug("Resolving tenant ID for multi-tenant environment.");
            return multiTenantService.getTenantId();
        } else {
            // A missing server name becomes "", which start then treats as blank and omits.
            return configurationService.getSystemConfiguration().getSaasTechnicalServerName().orElse("");
        }
    }
}
