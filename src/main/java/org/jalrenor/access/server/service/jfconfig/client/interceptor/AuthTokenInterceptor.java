/*
 * Wraps every outgoing gRPC call so that, just before it starts, an authorization header carrying
 * a bearer token is added to its metadata. The token comes from a supplier rather than a stored
 * string.
 */
package org.jalrenor.access.server.service.jfconfig.client.interceptor;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import java.util.function.Supplier;

import org.jalrenor.access.common.rpc.Configuration;

/**
 * Adds the bearer token the supplier gives at the time of each call.
 */
public class AuthTokenInterceptor implements ClientInterceptor {

    private final Supplier<String> tokenSupplier;

    public AuthTokenInterceptor(Supplier<String> tokenSupplier) {
        this.tokenSupplier = tokenSupplier;
    }

    @Override
    public <T, R> ClientCall<T, R> interceptCall(MethodDescriptor<T, R> method, CallOptions callOptions, Channel channel) {
        return new ForwardingClientCall.SimpleForwardingClientCall<>(channel.newCall(method, callOptions)) {
            @Override
            public void start(Listener<R> responseListener, Metadata headers) {
                // The supplier is called once for each call start. A token replaced after
                // construction is therefore used by the next call, without rebuilding the channel
                // or the interceptor.
                headers.put(Configuration.JF_TOKEN_AUTHORIZATION_KEY, "Bearer " + tokenSupplier.get());
                super.start(responseListener, headers);
            }
        };
    }
}
