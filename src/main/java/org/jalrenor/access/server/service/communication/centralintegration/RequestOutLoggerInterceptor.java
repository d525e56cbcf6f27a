/*
 * Wraps each outgoing gRPC call so that a RequestOutLogger is created when the call starts and
 * records the final status when the call closes. Each logger is labelled with the short
 * method-kind code from getCombinedType and the full method name.
 */
package org.jalrenor.access.server.service.communication.centralintegration;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.audit.request.out.RequestOutLogger;

@Slf4j
public class RequestOutLoggerInterceptor implements ClientInterceptor {

    @Override
    public <T, R> ClientCall<T, R> interceptCall(MethodDescriptor<T, R> method, CallOptions callOptions, Channel next) {

        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {

            @Override
            public void start(Listener<R> responseListener, Metadata headers) {
                // One logger is created per call in start, so the listener below can capture it
                // and log against the same instance.
                final RequestOutLogger logger = new RequestOutLogger(getCombinedType(method), method.getFullMethodName(), -1);
                ClientCall.Listener<R> forwardingListener = new ForwardingClientCallListener.SimpleForwardingClientCallListener<>(responseListener) {
                    @Override
                    public void onClose(Status status, Metadata trailers) {
                        // Logs the numeric gRPC status code (0 for OK) and the status description,
                        // or "NA" when the status has none. The close is then forwarded so the
                        // caller's own listener still receives it.
                        logger.log(status.getCode().value(), status.getDescription() == null ? "NA" : status.getDescription(), -1);
                        super.onClose(status, trailers);
                    }
                };
                super.start(forwardingListener, headers);
            }
        };
    }

    public static <T, R> String getCombinedType(MethodDescriptor<T, R> method) {
        boolean isIdempotent = method.isIdempotent();
        boolean isSafe = method.isSafe();

        // For example, a safe, idempotent unary method yields "SIUNA", and a non-safe,
        // non-idempotent server-streaming method yields "--SST".
        return (isSafe ? "S" : "-") + (isIdempotent ? "I" : "-") + toShortName(method.getType());
    }

    public static String toShortName(MethodDescriptor.MethodType type) {
        return switch (type) {
            case UNARY -> "UNA";
            case CLIENT_STREAMING -> "CST";
            case SERVER_STREAMING -> "SST";
            case BIDI_STREAMING -> "BIS";
            // Covers UNKNOWN and any other enum value not listed above.
            default -> "UNK";
        };
    }
}
