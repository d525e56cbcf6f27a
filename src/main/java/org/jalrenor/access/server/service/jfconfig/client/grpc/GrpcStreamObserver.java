package org.jalrenor.access.server.service.jfconfig.client.grpc;

import io.grpc.Status;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCallStreamObserver;
import io.grpc.stub.ClientResponseObserver;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.ClockUtils;

/**
 * A client response observer that receives messages from the target server and handles
 * keep-alive and re-subscription.
 * <p>
 * Re-subscription occurs when a message could not be received within the keep-alive timeout.
 */
@Slf4j
public abstract class GrpcStreamObserver<ReqT, RespT, S extends AbstractStub<S>>
        implements ClientResponseObserver<ReqT, RespT>, AutoCloseable {
    private final Set<Consumer<RespT>> handlers;
    @Getter(AccessLevel.PROTECTED)
    private final Supplier<S> grpcStubSupplier;
    private final int keepAliveTimeout;

    private final int resubscribeDelay;
    private Timer timer;
    private volatile ClientCallStreamObserver<ReqT> requestStream;
    private volatile long lastTimestamp;
    private volatile boolean reSubNeeded;
    private final AtomicInteger logLevelDebugToErrorSwitcher;

    /**
     * Known errors that happen in normal flow and shouldn't be printed all the time.
     */
    private static final Set<String> knownMessages = Set.of(
            "Received unexpected EOS on empty DATA frame from server",
             "RST_STREAM closed stream. HTTP/2 error code: INTERNAL_ERROR");

    /**
     * @param handler           Handler for incoming messages.
     * @param grpcStubSupplier  A supplier of gRPC stubs.
     * @param keepAliveTimeout  The given timeout for a keep-alive message.
     * @param resubscribeDelay  The initial delay and interval of the resubscribe task.
     */
    protected GrpcStreamObserver(Consumer<RespT> handler, Supplier<S> grpcStubSupplier,
                                 int keepAliveTimeout, int resubscribeDelay) {
        // Set.of rejects a null handler with a NullPointerException.
        this(Set.of(handler), grpcStubSupplier, keepAliveTimeout, resubscribeDelay);
    }

    /**
     * @param handlers          Handlers for incoming messages.
     * @param grpcStubSupplier  A supplier of gRPC stubs.
     * @param keepAliveTimeout  The given timeout for a keep-alive message.
     * @param resubscribeDelay  The initial delay and interval of the resubscribe task.
     */
    protected GrpcStreamObserver(Set<Consumer<RespT>> handlers, Supplier<S> grpcStubSupplier,
                                 int keepAliveTimeout, int resubscribeDelay) {
        // This is a copy of the given set, so later changes to the caller's set have no effect.
        this.handlers = new CopyOnWriteArraySet<>(handlers);
        this.grpcStubSupplier = grpcStubSupplier;
        this.keepAliveTimeout = keepAliveTimeout;
        this.resubscribeDelay = resubscribeDelay;
        this.logLevelDebugToErrorSwitcher = new AtomicInteger(0);
        // The timer starts here, before any stream exists. While lastTimestamp is still 0, the
        // elapsed time is the whole epoch in milliseconds, so the first tick resubscribes.
        initResubscribeTask();
    }

    @Override
    public void beforeStart(ClientCallStreamObserver<ReqT> requestStream) {
        log.debug("Before start gRPC stream");
        if (this.requestStream != null) {
            log.debug("Replacing gRPC stream");
            // Our own cancel comes back as CANCELLED in onError, which returns early. Replacing a
            // stream therefore never sets reSubNeeded.
            this.requestStream.cancel("Another stream has been created", null);
        }
        // The keep-alive window restarts with each new stream.
        this.lastTimestamp = ClockUtils.epochMillis();
        this.requestStream = requestStream;
    }

    @Override
    public void onNext(RespT value) {
        log.debug("Got a message: {}", value);
        // Every message, keep-alives included, resets the keep-alive window.
        this.lastTimestamp = ClockUtils.epochMillis();
        this.accept(value);
    }

    protected void accept(RespT resp) {
        handlers.forEach(h -> h.accept(resp));
    }

    @Override
    public void onError(Throwable t) {
        Status status = Status.fromThrowable(t);
        log.debug("Got an error: {}", status, t);
        String message;
        // CANCELLED comes from close, from a replaced stream or from a failed resubscribe, and
        // these must not trigger another one. A stream cancelled by the server is only recovered
        // through the keep-alive timeout.
        if (status.getCode() == Status.Code.CANCELLED) {
            log.info("Stream cancelled");
            return;
        }
        switch (status.getCode()) {
            case UNAUTHENTICATED:
                message = "unauthenticated error";
                log.warn(message);
                break;
            case UNAVAILABLE:
                message = "target server is unavailable or connection was shutdown";
                log.warn(message);
                break;
            case DEADLINE_EXCEEDED:
                message = "timeout";
                log.debug(message);
                break;
            case INTERNAL:
                message = String.format("unexpected error (status: %s)", status);
                logDebugOrError(status, message, logLevelDebugToErrorSwitcher.getAndIncrement());
                resetCounterOnMaxVal();
                break;
            default:
                message = String.format("unexpected error (status: %s)", status);
                log.error(message, t);
                break;
        }
        log.debug("Cancelling stream and marking for re-subscription");
        requestStream.cancel(message, t);
        // Nothing resubscribes here. The timer acts on this flag at its next tick.
        reSubNeeded = true;
    }

    @Override
    public void onCompleted() {
        log.info("Target server terminated gracefully, refreshing stream");
        log.debug("Mark for re-subscription because of onCompleted");
        reSubNeeded = true;
    }

    @Override
    public void close() {
        log.debug("Stream closed gracefully");
        // The resulting CANCELLED error does not set the flag, and cancelling the timer stops all
        // further resubscription.
        requestStream.cancel("Stream closed gracefully", null);
        timer.cancel();
    }

    /**
     * Initializes the re-subscription task, triggered at predefined intervals.
     * <p>
     * A re-subscription is issued if:
     * <ul>
     *  <li>Re-subscription is requested.</li>
     *  <li>Exceeded the keep-alive timeout.</li>
     * </ul>
     */
    private synchronized void initResubscribeTask() {
        // This guard keeps to one timer thread per observer.
        if (timer != null) {
            return;
        }
        final String name = "resubscribe";
        log.debug("Starting timer for {}", name);

        // Timer(String) creates a non-daemon thread, which runs until close cancels it.
        timer = new Timer(name);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                String reason;
                if (reSubNeeded) {
                    reason = "Re-subscription flag set";
                } else if (elapsedSinceLastMessage() > keepAliveTimeout) {
                    reason = "Keep-Alive timeout";
                } else {
                    return;
                }
                // The flag is cleared before the attempt so that a failure, or an onError raised
                // during it, sets it again and the next tick retries.
                reSubNeeded = false;
                try {
                    log.debug("Resubscribe because: {}", reason);
                    resubscribe();
                } catch (Exception e) {
                    log.error("Could not resubscribe, cancelling stream", e);
                    if (requestStream != null) {
                        requestStream.cancel("Could not resubscribe", null);
                    } else {
                        log.debug("RequestStream is null");
                    }
                    log.debug("Mark for re-subscription because of exception in resubscribe attempt");
                    reSubNeeded = true;
                }
            }
        };
        // The delay doubles as the period, in milliseconds. Runs on the single timer thread never
        // overlap.
        timer.scheduleAtFixedRate(task, resubscribeDelay, resubscribeDelay);
    }

    protected abstract void resubscribe();

    private long elapsedSinceLastMessage() {
        return ClockUtils.epochMillis() - lastTimestamp;
    }

    /*
     * Known errors are logged as error only on the first and every tenth occurrence, otherwise as debug
     */
    private void logDebugOrError(Status status, String message, int repeatedExceptionCounter) {
        // A null description becomes empty, which matches no known message and is therefore logged
        // as error.
        String description = status.getDescription() != null ? status.getDescription() : "";
        // The counter is shared by all INTERNAL errors. Known messages are logged as error at
        // counts 0, 10, 20 and so on, and as debug at 1 to 9.
        boolean logAsError = knownMessages.stream().noneMatch(description::contains) ||
                repeatedExceptionCounter % 10 == 0 || repeatedExceptionCounter < 1;
        if (logAsError) {
            log.error(message);
        } else {
            log.debug(message);
        }
    }

    private void resetCounterOnMaxVal() {
        logLevelDebugToErrorSwitcher.compareAndSet(Integer.MAX_VALUE, 0);
    }
}
