package org.jalrenor.access.server.service.communication.sync.adapter;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import org.jalrenor.access.common.rpc.Configuration;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;

/**
 * Authenticates calls to another node with an internal token of the given spec, created when
 * missing, invalid or about to expire.
 */
public class AdminTokenInterceptor implements ClientInterceptor {

    private final TokenServicePreemptiveAccessAuthInterceptor tokenSource;

    public AdminTokenInterceptor(InternalTokenService internalTokenService, AuthenticationService authenticationService,
                                 TokenSpec tokenSpec) {
        this.tokenSource = new TokenServicePreemptiveAccessAuthInterceptor(internalTokenService, authenticationService, tokenSpec);
    }

    @Override
    public <T, R> ClientCall<T, R> interceptCall(MethodDescriptor<T, R> method, CallOptions callOptions, Channel channel) {
        return new ForwardingClientCall.SimpleForwardingClientCall<>(channel.newCall(method, callOptions)) {
            @Override
            public void start(Listener<R> responseListener, Metadata headers) {
                headers.put(Configuration.JF_TOKEN_AUTHORIZATION_KEY, "Bearer " + tokenSource.getOrCreateToken());
                super.start(responseListener, headers);
            }
        };
    }
}
