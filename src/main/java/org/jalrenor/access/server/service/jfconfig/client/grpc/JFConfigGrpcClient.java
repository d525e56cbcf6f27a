/*
 * Gives callers gRPC stubs for the jfconfig service over one channel and runs their calls through
 * the shared retry utility. Each stub built for a call gets a deadline, wait-for-ready, and three
 * interceptors that attach the auth token, trace data and, in multitenant mode, the tenant id.
 * When a call fails with UNAUTHENTICATED, the exception handler clears the cached token, so the
 * next stub fetches a new one. The channel is either a process-wide static one, built once and
 * shut down by a JVM shutdown hook, or a per-instance one that close() shuts down.
 */
package org.jalrenor.access.server.service.jfconfig.client.grpc;

import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.AbstractAsyncStub;
import io.grpc.stub.AbstractStub;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.rpc.GrpcUtils;
import org.jalrenor.access.server.service.communication.grpc.GrpcRetryableCallSupplier;
import org.jalrenor.access.server.service.configuration.JFConfigConfig;
import org.jalrenor.access.server.service.jfconfig.JFConfigChannelBuilder;
import org.jalrenor.access.server.service.jfconfig.client.interceptor.AuthTokenInterceptor;
import org.jalrenor.access.server.service.jfconfig.client.interceptor.GrpcTraceInterceptor;
import org.jalrenor.access.server.service.jfconfig.client.interceptor.TenantIdInterceptor;
import org.jalrenor.access.server.service.jfconfig.client.token.TokenHolder;
import org.jalrenor.access.server.service.jfconfig.exception.JFConfigException;
import org.jalrenor.access.server.service.platformconfig.OutdatedConfigurationException;
import org.jalrenor.common.ExecutionFailed;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.RetryException;
import org.jalrenor.common.Retryable;

@Slf4j
public class JFConfigGrpcClient {

    /**
     * Replaceable after construction; stubs read it when createRetryableCall or createAsyncStub
     * runs, so later calls use the new channel.
     */
    @Setter
    private ManagedChannel channel;
    private final TokenHolder tokenHolder;
    private final boolean isMultitenant;
    private final String tenantId;
    private final boolean useSharedGrpcChannel;
    /**
     * Volatile so that the unlocked null check in createChannel sees a fully built channel that
     * another thread has published.
     */
    private static volatile ManagedChannel sharedChannel;
    private static final ReentrantLock lock = new ReentrantLock();
    private final long grpcTimeOut;

    public JFConfigGrpcClient(int routerPort, JFConfigConfig jfConfigConfig,
                              TokenHolder tokenHolder, boolean isMultitenant, String tenantId) {
        this.isMultitenant = isMultitenant;
        this.tenantId = tenantId;
        this.useSharedGrpcChannel = jfConfigConfig.useSharedGrpcChannel();
        this.tokenHolder = tokenHolder;
        this.grpcTimeOut = jfConfigConfig.getGrpcTimeout();
        this.channel = createChannel(useSharedGrpcChannel, routerPort, jfConfigConfig.getMaxInboundMessageSize());
    }

    /**
     * With the shared option, the port and message size given by the first caller build the
     * channel, and later callers get that same channel whatever values they pass.
     */
    private static ManagedChannel createChannel(boolean useSharedGrpcChannel, int routerPort, int msgMaxSize) {
        if (useSharedGrpcChannel) {
            if (sharedChannel == null) {
                lock.lock();
                try {
                    // Checked again under the lock so that two threads that both saw null build
                    // only one channel and register only one shutdown hook.
                    if (sharedChannel == null) {
                        sharedChannel = JFConfigChannelBuilder.build(routerPort, msgMaxSize);
                        Runtime.getRuntime().addShutdownHook(new Thread(() -> GrpcUtils.shutdown(sharedChannel)));
                    }
                } finally {
                    lock.unlock();
                }
            }
            return sharedChannel;
        }
        return JFConfigChannelBuilder.build(routerPort, msgMaxSize);
    }

    /**
     * Perform a call with retries, throwing JFConfigException once the retries are exhausted
     */
    public <T, S extends AbstractStub> Optional<T> withRetry(
        Function<ManagedChannel, S> stubSupplier, Function<S, T> apiCall, String logPrefix) {

        // retryLog and failedLog are templates; the retry utility fills the ${RETRY} and ${ERROR}
        // placeholders.
        Retryable<T> retryableCall = createRetryableCall(stubSupplier, apiCall);
        String retryLog = String.format("JFConfigGrpcClient: Retry ${RETRY}: %s failed, will retry. ${ERROR}", logPrefix);
        String failedLog = String.format("JFConfigGrpcClient: %s failed; ${ERROR}", logPrefix);
        ExecutionUtils.RetryOptions retryOptions = ExecutionUtils.RetryOptions.builder()
                .bulkExceptionReportSize(10).truncateTraceId(false).retryLog(retryLog)
                .failedLog(failedLog).build();

        CompletableFuture<T> future = ExecutionUtils.retry(retryableCall, retryOptions);
        future.exceptionally(th -> {
            log.debug("Error in call {}", th.getMessage());
            throw new JFConfigException(th.getMessage(), th);
        });

        try {
            return Optional.of(future.join());
        } catch (CompletionException ex) {
            // An ExecutionFailed that wraps a RetryException means the retries ran out; it is
            // rethrown as JFConfigException with the RetryException as its cause.
            if (ex.getCause() instanceof ExecutionFailed && ex.getCause().getCause() instanceof RetryException) {
                log.debug("Failed to execute the call after retries", ex);
                throw new JFConfigException("Failed to execute the call after retries", ex.getCause().getCause());
            }
            // An OutdatedConfigurationException two levels down is rethrown unwrapped, so callers
            // can catch it by type.
            if (ex.getCause() != null && ex.getCause().getCause() instanceof OutdatedConfigurationException outdatedConfigurationException) {
                throw outdatedConfigurationException;
            }
            // Any other failure reaches the caller still wrapped in CompletionException.
            throw ex;
        }
    }

    /**
     * Builds new interceptor instances on each call, and the auth interceptor gets a method
     * reference, so the token is read from the holder and not fixed when the stub is built.
     */
    private ClientInterceptor[] createInterceptors() {
        return new ClientInterceptor[]{new AuthTokenInterceptor(tokenHolder::getAuthToken),
            new GrpcTraceInterceptor(),
            new TenantIdInterceptor(isMultitenant, tenantId)};
    }

    public <T extends AbstractStub<T>, S> Retryable<S> createRetryableCall(Function<ManagedChannel, T> stubSupplier, Function<T, S> apiCall) {
        // The stub is handed over as a supplier, so the deadline below starts when the supplier is
        // invoked, not when the retryable call is created.
        Supplier<T> stub = createStub(channel, stubSupplier);
        return GrpcRetryableCallSupplier.createRetryableCall(apiCall, "", stub, channel.authority(), getGrpcExceptionHandler());
    }

    private <T extends AbstractStub<T>> Supplier<T> createStub(ManagedChannel channel, Function<ManagedChannel, T> stubSupplier) {
        log.debug("Creating gRPC stub with timeout of {} seconds", grpcTimeOut);
        return () -> stubSupplier.apply(channel).withWaitForReady()
                .withDeadlineAfter(grpcTimeOut, TimeUnit.SECONDS)
                .withInterceptors(createInterceptors());
    }

    public <T extends AbstractAsyncStub> Supplier<T> createAsyncStub(Function<ManagedChannel, T> stubSupplier) {
        // Unlike blocking stubs, async stubs get only the interceptors, with no deadline and no
        // wait-for-ready.
        return () -> (T) stubSupplier.apply(channel).withInterceptors(createInterceptors());
    }

    /**
     * Returns a handler for GRPC status error - clears cached auth token in case of UNAUTHENTICATED error to obtain new token
     */
    public Consumer<StatusRuntimeException> getGrpcExceptionHandler() {
        return e -> {
            if (e != null && e.getStatus() != null && e.getStatus().getCode() != null && e.getStatus().getCode() == Status.Code.UNAUTHENTICATED) {
                tokenHolder.clear();
            }
        };
    }

    public void close() {
        // A shared channel is left open here because other instances may still use it; the
        // shutdown hook closes it.
        if (channel != null && !useSharedGrpcChannel) {
            GrpcUtils.shutdown(channel);
        }
    }
}
