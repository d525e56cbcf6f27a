/*
 * Wraps each call so that the node id is added to the request headers under NODE_ID_KEY as the
 * call starts. Every call through the intercepted channel carries the same id.
 */
package org.jalrenor.access.server.service.communication.sync.adapter;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

/**
 * Names the node a call is for, so the router forwards it to that node.
 */
public class NodeIdInterceptor implements ClientInterceptor {

    /**
     * Uses the ASCII string marshaller, so the node id is sent as plain ASCII text.
     */
    public static final Metadata.Key<String> NODE_ID_KEY = Metadata.Key.of("x-jfrog-node-id", Metadata.ASCII_STRING_MARSHALLER);

    private final String nodeId;

    public NodeIdInterceptor(String nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public <T, R> ClientCall<T, R> interceptCall(MethodDescriptor<T, R> method, CallOptions callOptions, Channel channel) {
        return new ForwardingClientCall.SimpleForwardingClientCall<>(channel.newCall(method, callOptions)) {
            @Override
            public void start(Listener<R> responseListener, Metadata headers) {
                // The header is added in start because the headers are only passed in once the
                // call begins; put appends, so any earlier value under this key is kept alongside.
                headers.put(NODE_ID_KEY, nodeId);
                super.start(responseListener, headers);
            }
        };
    }
}
