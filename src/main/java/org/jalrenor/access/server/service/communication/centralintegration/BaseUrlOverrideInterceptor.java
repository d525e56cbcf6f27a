package org.jalrenor.access.server.service.communication.centralintegration;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.MethodDescriptor;

import java.net.URI;

/**
 * Sends the calls of one stub to another central host than the channel's: the call's authority is
 * the base URL's host (and port), which the router forwards on.
 */
public class BaseUrlOverrideInterceptor implements ClientInterceptor {

    private final String authority;

    public BaseUrlOverrideInterceptor(String baseUrl) {
        this.authority = URI.create(baseUrl).getAuthority();
        if (authority == null) {
            throw new IllegalArgumentException("Base URL has no host: " + baseUrl);
        }
    }

    @Override
    public <Q, R> ClientCall<Q, R> interceptCall(MethodDescriptor<Q, R> method, CallOptions callOptions, Channel next) {
        return next.newCall(method, callOptions.withAuthority(authority));
    }
}
