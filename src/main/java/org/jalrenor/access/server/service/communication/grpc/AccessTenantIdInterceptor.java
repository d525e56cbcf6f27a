/*
 * Client interceptor that attaches the tenant id given at construction to each outgoing call under
 * the JF_TENANT_ID_KEY metadata key, and logs the tenant at debug level.
 */
package org.jalrenor.access.server.service.communication.grpc;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.rpc.Configuration;

@Slf4j
public class AccessTenantIdInterceptor implements ClientInterceptor {

    /**
     * Fixed for each instance; ClusterNodeServerStrategy builds a new one on every
     * getClientInterceptor call, so the tenant follows the context of the caller at that moment.
     */
    private final String tenantId;

    public AccessTenantIdInterceptor(String tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public <R, T> ClientCall<R, T> interceptCall(final MethodDescriptor<R, T> method, final CallOptions callOptions,
                                                 final Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            @Override
            public void start(final Listener<T> responseListener, final Metadata headers) {
                // A null or blank tenant id skips both the log and the header. The header is added
                // before super.start because that call passes the headers on.
                if (StringUtils.isNotBlank(tenantId)) {
                    log.debug("sending message on behalf of tenant {}", tenantId);
                    headers.put(Configuration.JF_TENANT_ID_KEY, tenantId);
                }
                super.start(responseListener, headers);
            }
        };
    }

}
