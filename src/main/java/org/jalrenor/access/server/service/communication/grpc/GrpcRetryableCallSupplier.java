/*
 * Wraps a stub call as a Retryable and turns gRPC status failures into RetryException or other
 * runtime exceptions, according to the status code. Each invocation of the Retryable calls
 * stub.get() again, so every attempt uses a new stub from the supplier.
 */
package org.jalrenor.access.server.service.communication.grpc;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.AbstractStub;

import java.text.MessageFormat;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jalrenor.access.server.service.platformconfig.OutdatedConfigurationException;
import org.jalrenor.common.RetryException;
import org.jalrenor.common.Retryable;

public final class GrpcRetryableCallSupplier {
    private GrpcRetryableCallSupplier() {
    }

    public static <T extends AbstractStub, S> Retryable<S> createRetryableCall(Function<T, S> apiCall, String nodeId, Supplier<T> stub, String authority) {
        return () -> handleGrpcInvocationException(apiCall, nodeId, stub.get(), authority, e -> {
        });
    }

    /**
     * The exceptionHandler sees every StatusRuntimeException before it is mapped; other exception
     * types skip both the handler and the mapping.
     */
    public static <T extends AbstractStub, S> Retryable<S> createRetryableCall(Function<T, S> apiCall, String nodeId, Supplier<T> stub, String authority, Consumer<StatusRuntimeException> exceptionHandler) {
        return () -> handleGrpcInvocationException(apiCall, nodeId, stub.get(), authority, exceptionHandler);
    }

    private static <T extends AbstractStub, S> S handleGrpcInvocationException(Function<T, S> apiCall, String nodeId, T stub, String authority, Consumer<StatusRuntimeException> exceptionHandler) throws RetryException {
        try {
            return apiCall.apply(stub);
        } catch (StatusRuntimeException e) {
            return handleStatusRuntimeException(e, authority, nodeId, exceptionHandler);
        }
    }

    private static <S> S handleStatusRuntimeException(StatusRuntimeException e, String authority, String nodeId, Consumer<StatusRuntimeException> exceptionHandler) throws RetryException {
        exceptionHandler.accept(e);
        Status status = e.getStatus();
        // OK and ALREADY_EXISTS are rethrown unchanged rather than wrapped. INVALID_ARGUMENT
        // becomes OutdatedConfigurationException or stays as it is. Every other code becomes a
        // RetryException with the original as its cause.
        switch (status.getCode()) {
            case OK:
            case ALREADY_EXISTS:
                throw e;
            case INVALID_ARGUMENT:
                throw convertInvalidArgumentException(e);
            case OUT_OF_RANGE:
                throw new RetryException(String.format("Can't reach node '%s'. %s", nodeId, getGrpcInfo(status, authority)), e);
            case UNIMPLEMENTED:
            case UNAUTHENTICATED:
            case NOT_FOUND:
                throw new RetryException(String.format("Hard error while trying to reach peer node '%s'. Servers versions match? %s", nodeId, getGrpcInfo(status, authority)), e);
            default:
                // In MessageFormat a doubled quote prints one quote, so the node id appears inside
                // single quotes.
                throw new RetryException(MessageFormat.format("Access returned an error, marking server as not available. HA sync will not work with this node until the node is healthy, ''{0}''. {1}", nodeId, getGrpcInfo(status, authority)), e);
        }
    }

    private static RuntimeException convertInvalidArgumentException(StatusRuntimeException e) {
        String description = e.getStatus().getDescription();
        // A null description is guarded against; only descriptions containing Outdated
        // configuration are converted, and all others keep the original exception.
        if (description != null && description.contains("Outdated configuration")) {
            return new OutdatedConfigurationException(description);
        }
        return e;
    }

    private static String getGrpcInfo(Status status, String target) {
        // Example: target peer-node, code UNAVAILABLE and no description give "[peer-node]. Status
        // code: UNAVAILABLE. null".
        return String.format("[%s]. Status code: %s. %s", target, status.getCode(), status.getDescription());
    }

}
