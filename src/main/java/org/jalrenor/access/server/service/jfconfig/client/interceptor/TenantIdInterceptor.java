/*
 * Sets the tenant id header on outgoing gRPC calls, but only in multitenant mode.
 */
package org.jalrenor.access.server.service.jfconfig.client.interceptor;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

/**
 * This interceptor adds the tenant id header to the gRPC calls.
 */
public class TenantIdInterceptor implements ClientInterceptor {
    /**
     * An ASCII header key, so the tenant id is sent as plain header text.
     */
    public static final Metadata.Key<String> X_JFROG_TENANT_ID = Metadata.Key.of("X-JFrog-Tenant-Id", Metadata.ASCII_STRING_MARSHALLER);

    private final boolean isMultitenant;
    private final String tenantId;

    public TenantIdInterceptor(boolean isMultitenant, String tenantId) {
        this.isMultitenant = isMultitenant;
        this.tenantId = tenantId;
    }

    public <T, R> ClientCall<T, R> interceptCall(MethodDescriptor<T, R> method, CallOptions callOptions, Channel channel) {
        return new ForwardingClientCall.SimpleForwardingClientCall<>(channel.newCall(method, callOptions)) {
            @Override
            public void start(ClientCall.Listener<R> responseListener, Metadata headers) {
                // The header is put before super.start because headers are sent when the call
                // starts; in single-tenant mode the headers pass through unchanged.
                if (isMultitenant) {
                    headers.put(X_JFROG_TENANT_ID, tenantId);
                }
                super.start(responseListener, headers);
            }
        };
    }
}
