package org.jalrenor.access.common;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import org.jalrenor.access.common.rpc.Configuration;
import org.jalrenor.access.version.AccessVersion;

/**
 * Tells the called server which client version calls it ("java/version"), so that it can hold back what the
 * client does not support.
 */
public class ClientVersionClientInterceptor implements ClientInterceptor {
    static final String CLIENT_KIND = "java";

    private final String clientVersion;

    /**
     * @param clientVersion the version to send; null for this program's version
     */
    public ClientVersionClientInterceptor(String clientVersion) {
        this.clientVersion = clientVersion != null ? clientVersion : AccessVersion.current().getName();
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method,
            CallOptions callOptions, Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<RespT> responseListener, Metadata headers) {
                headers.put(Configuration.CLIENT_VERSION_KEY, CLIENT_KIND + "/" + clientVersion);
                super.start(responseListener, headers);
            }
        };
    }
}
