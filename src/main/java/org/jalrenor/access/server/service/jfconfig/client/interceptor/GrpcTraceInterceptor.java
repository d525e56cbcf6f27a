/*
 * Copies the calling thread's trace id from the SLF4J MDC into each outgoing gRPC call's metadata,
 * under the same key name it has in the MDC.
 */
package org.jalrenor.access.server.service.jfconfig.client.interceptor;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import org.slf4j.MDC;

/**
 * Passes on the trace id of the calling thread (its MDC "uber-trace-id"), when it has one.
 */
public class GrpcTraceInterceptor implements ClientInterceptor {

    /**
     * A key whose name lacks the -bin suffix must use an ASCII marshaller in gRPC, which fits a
     * plain text id.
     */
    private static final Metadata.Key<String> TRACE_ID_KEY = Metadata.Key.of("uber-trace-id", Metadata.ASCII_STRING_MARSHALLER);

    @Override
    public <T, R> ClientCall<T, R> interceptCall(MethodDescriptor<T, R> method, CallOptions callOptions, Channel channel) {
        return new ForwardingClientCall.SimpleForwardingClientCall<>(channel.newCall(method, callOptions)) {
            @Override
            public void start(Listener<R> responseListener, Metadata headers) {
                // The MDC is read on the thread that runs start, not the one that built the
                // interceptor. When that thread has no id, the call goes out without the header.
                String traceId = MDC.get("uber-trace-id");
                if (traceId != null) {
                    headers.put(TRACE_ID_KEY, traceId);
                }
                super.start(responseListener, headers);
            }
        };
    }
}
