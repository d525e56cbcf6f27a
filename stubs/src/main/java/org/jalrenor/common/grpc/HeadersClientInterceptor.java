/* Shared by the stand-ins of the maker's gRPC clients (events, workers, application trust): puts the headers its
 * writer gives on every call, as they are at the time of the call. */
package org.jalrenor.common.grpc;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jalrenor.common.opentracing.TraceHeaderInjector;

public class HeadersClientInterceptor implements ClientInterceptor {

    private final Consumer<BiConsumer<String, String>> writer;

    public HeadersClientInterceptor(Consumer<BiConsumer<String, String>> writer) {
        this.writer = writer;
    }

    /**
     * The bearer token, the tenant id when there is one and the trace header when the injector gives one.
     */
    public static HeadersClientInterceptor platform(Supplier<String> token, String tenantId, TraceHeaderInjector headerInjector) {
        return new HeadersClientInterceptor(header -> {
            header.accept("authorization", "Bearer " + token.get());
            if (tenantId != null) {
                header.accept("x-jfrog-tenant-id", tenantId);
            }
            if (headerInjector != null) {
                headerInjector.inject(header);
            }
        });
    }

    @Override
    public <Q, R> ClientCall<Q, R> interceptCall(MethodDescriptor<Q, R> method, CallOptions callOptions, Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<R> responseListener, Metadata headers) {
                writer.accept((name, value) -> headers.put(Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER), value));
                super.start(responseListener, headers);
            }
        };
    }
}
