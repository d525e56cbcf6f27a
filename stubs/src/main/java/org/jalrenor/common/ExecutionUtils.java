/* Stand-in for the maker's common library: background execution and retry with exponential backoff. */
package org.jalrenor.common;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public final class ExecutionUtils {

    private static final Logger log = LoggerFactory.getLogger(ExecutionUtils.class);
    private static final ListeningExecutorService EXECUTOR = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("execution-utils-%d").setDaemon(true).build()));
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("execution-utils-retry-%d").setDaemon(true).build());

    private ExecutionUtils() {
    }

    public static <T> ListenableFuture<T> submit(Callable<T> task) {
        return EXECUTOR.submit(task);
    }

    public static ListenableFuture<?> submit(Runnable task) {
        return EXECUTOR.submit(task);
    }

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }

    public static <T> CompletableFuture<T> retry(Retryable<T> funcToRetry, RetryOptions retryOptions) {
        return retry(funcToRetry, retryOptions, UnaryOperator.identity());
    }

    /**
     * Returns at once; every attempt runs on a pool thread, after the backoff delay for retries.
     * The future fails with {@link ExecutionFailed}: caused by the last {@link RetryException} when
     * the attempts are used up or shouldRetry says no, or by any other exception at once.
     *
     * @param taskWrapper wraps each attempt before it runs, e.g. to carry a tenant context
     */
    public static <T> CompletableFuture<T> retry(Retryable<T> funcToRetry, RetryOptions retryOptions,
                                                 UnaryOperator<Runnable> taskWrapper) {
        CompletableFuture<T> future = new CompletableFuture<>();
        new RetryRun<>(funcToRetry, retryOptions, taskWrapper, future).schedule(0);
        return future;
    }

    private static final class RetryRun<T> {
        private final Retryable<T> func;
        private final RetryOptions options;
        private final UnaryOperator<Runnable> taskWrapper;
        private final CompletableFuture<T> future;
        private final long start = System.currentTimeMillis();
        private int attempts;
        private long delay;

        RetryRun(Retryable<T> func, RetryOptions options, UnaryOperator<Runnable> taskWrapper, CompletableFuture<T> future) {
            this.func = func;
            this.options = options;
            this.taskWrapper = taskWrapper;
            this.future = future;
            this.delay = options.timeout;
        }

        void schedule(long delayMillis) {
            Runnable attempt = taskWrapper.apply(this::attempt);
            if (delayMillis <= 0) {
                EXECUTOR.execute(attempt);
            } else {
                SCHEDULER.schedule(() -> EXECUTOR.execute(attempt), delayMillis, TimeUnit.MILLISECONDS);
            }
        }

        private void attempt() {
            try {
                future.complete(func.tryExecute());
            } catch (RetryException e) {
                attempts++;
                boolean exhausted = !options.retryIndefinitely && attempts >= options.numberOfRetries;
                if (exhausted || !options.shouldRetry.get()) {
                    fail(e, exhausted ? "exceeded number of retries" : "should not retry");
                    return;
                }
                logRetry(e);
                long wait = delay;
                delay = delay * options.exponentialBackoffMultiplier;
                if (options.backoffMaxDelay > 0 && delay > options.backoffMaxDelay) {
                    delay = options.backoffMaxDelay;
                }
                schedule(wait);
            } catch (Throwable t) {
                fail(t, "code exception");
            }
        }

        private void logRetry(RetryException e) {
            boolean reportDue = (attempts - 1) % options.bulkExceptionReportSize == 0;
            boolean delayPassed = System.currentTimeMillis() - start >= options.reportDelayMillis;
            if (reportDue && delayPassed) {
                String message = options.retryLog.replace("${RETRY}", String.valueOf(attempts)).replace("${ERROR}", errorText(e));
                log.atLevel(options.logLevel).log(message);
            }
        }

        private void fail(Throwable cause, String reason) {
            String message = options.failedLog.replace("${ERROR}", errorText(cause)) + " (" + reason + ")";
            if (options.ignoreLogExceptions.stream().noneMatch(type -> type.isInstance(cause))) {
                if (options.truncateTraceId) {
                    log.error(message);
                } else {
                    log.error(message, cause);
                }
            }
            future.completeExceptionally(new ExecutionFailed(message, cause));
        }

        private static String errorText(Throwable t) {
            return String.valueOf(t.getMessage());
        }
    }

    /**
     * Defaults: 5 attempts, a first delay of 100 ms doubling each time up to 1000 ms, retry messages
     * at WARN for every failed attempt.
     */
    public static final class RetryOptions {
        private final int numberOfRetries;
        private final int exponentialBackoffMultiplier;
        private final int timeout;
        private final int backoffMaxDelay;
        private final boolean retryIndefinitely;
        private final Supplier<Boolean> shouldRetry;
        private final Level logLevel;
        private final int bulkExceptionReportSize;
        private final long reportDelayMillis;
        private final String retryLog;
        private final String failedLog;
        private final boolean truncateTraceId;
        private final Set<Class<? extends Exception>> ignoreLogExceptions;

        private RetryOptions(Builder b) {
            this.numberOfRetries = b.numberOfRetries;
            this.exponentialBackoffMultiplier = b.exponentialBackoffMultiplier;
            this.timeout = b.timeout;
            this.backoffMaxDelay = b.backoffMaxDelay;
            this.retryIndefinitely = b.retryIndefinitely;
            this.shouldRetry = b.shouldRetry;
            this.logLevel = b.logLevel;
            this.bulkExceptionReportSize = b.bulkExceptionReportSize;
            this.reportDelayMillis = b.reportDelayMillis;
            this.retryLog = b.retryLog;
            this.failedLog = b.failedLog;
            this.truncateTraceId = b.truncateTraceId;
            this.ignoreLogExceptions = b.ignoreLogExceptions;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder fromOther(RetryOptions other) {
            Builder b = new Builder();
            b.numberOfRetries = other.numberOfRetries;
            b.exponentialBackoffMultiplier = other.exponentialBackoffMultiplier;
            b.timeout = other.timeout;
            b.backoffMaxDelay = other.backoffMaxDelay;
            b.retryIndefinitely = other.retryIndefinitely;
            b.shouldRetry = other.shouldRetry;
            b.logLevel = other.logLevel;
            b.bulkExceptionReportSize = other.bulkExceptionReportSize;
            b.reportDelayMillis = other.reportDelayMillis;
            b.retryLog = other.retryLog;
            b.failedLog = other.failedLog;
            b.truncateTraceId = other.truncateTraceId;
            b.ignoreLogExceptions = other.ignoreLogExceptions;
            return b;
        }

        public static final class Builder {
            private int numberOfRetries = 5;
            private int exponentialBackoffMultiplier = 2;
            private int timeout = 100;
            private int backoffMaxDelay = 1_000;
            private boolean retryIndefinitely;
            private Supplier<Boolean> shouldRetry = () -> true;
            private Level logLevel = Level.WARN;
            private int bulkExceptionReportSize = 1;
            private long reportDelayMillis;
            private String retryLog = "Retry ${RETRY} failed: ${ERROR}. Trying again";
            private String failedLog = "Last retry failed: ${ERROR}. Not trying again";
            private boolean truncateTraceId = true;
            private Set<Class<? extends Exception>> ignoreLogExceptions = Set.of();

            public Builder numberOfRetries(int numberOfRetries) {
                this.numberOfRetries = ArgUtils.requirePositive(numberOfRetries, "numberOfRetries must be positive");
                return this;
            }

            public Builder exponentialBackoffMultiplier(int exponentialBackoffMultiplier) {
                this.exponentialBackoffMultiplier = ArgUtils.requirePositive(exponentialBackoffMultiplier,
                        "exponentialBackoffMultiplier must be positive");
                return this;
            }

            public Builder timeout(int timeout) {
                this.timeout = ArgUtils.requireNonNegative(timeout, "timeout must be non negative");
                return this;
            }

            public Builder backoffMaxDelay(int backoffMaxDelay) {
                this.backoffMaxDelay = ArgUtils.requireNonNegative(backoffMaxDelay, "backoffMaxDelay must be non negative");
                return this;
            }

            public Builder retryIndefinitely(boolean retryIndefinitely) {
                this.retryIndefinitely = retryIndefinitely;
                return this;
            }

            /**
             * Asked after each failed attempt; false stops retrying.
             */
            public Builder shouldRetry(Supplier<Boolean> shouldRetry) {
                this.shouldRetry = ArgUtils.requireNonNull(shouldRetry, "shouldRetry is required");
                return this;
            }

            public Builder logLevel(Level logLevel) {
                this.logLevel = ArgUtils.requireNonNull(logLevel, "logLevel is required");
                return this;
            }

            /**
             * Logs one retry message per this many failed attempts.
             */
            public Builder bulkExceptionReportSize(int bulkExceptionReportSize) {
                this.bulkExceptionReportSize = ArgUtils.requirePositive(bulkExceptionReportSize, "bulkExceptionReportSize must be positive");
                return this;
            }

            /**
             * Retry messages are held back until the retrying has gone on this long.
             */
            public Builder reportDelayMillis(long reportDelayMillis) {
                this.reportDelayMillis = ArgUtils.requireNonNegative(reportDelayMillis, "reportDelayMillis must be non negative");
                return this;
            }

            /**
             * Template of the retry message; ${RETRY} is the attempt number and ${ERROR} the failure.
             */
            public Builder retryLog(String retryLog) {
                this.retryLog = ArgUtils.requireNonBlank(retryLog, "retryLog is required");
                return this;
            }

            /**
             * Template of the final failure message; ${ERROR} is the failure.
             */
            public Builder failedLog(String failedLog) {
                this.failedLog = ArgUtils.requireNonBlank(failedLog, "failedLog is required");
                return this;
            }

            /**
             * When false, the final failure is logged with its stack trace.
             */
            public Builder truncateTraceId(boolean truncateTraceId) {
                this.truncateTraceId = truncateTraceId;
                return this;
            }

            /**
             * Final failures of these types are not logged.
             */
            public Builder ignoreLogExceptions(Set<Class<? extends Exception>> ignoreLogExceptions) {
                this.ignoreLogExceptions = Set.copyOf(ignoreLogExceptions);
                return this;
            }

            public RetryOptions build() {
                return new RetryOptions(this);
            }
        }
    }
}
