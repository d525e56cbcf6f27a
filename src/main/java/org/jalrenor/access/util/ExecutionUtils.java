/*
 * Runs a Retryable asynchronously on an executor and reports its result through a
 * CompletableFuture, retrying with growing delays when an attempt throws RetryException. Each
 * attempt is a Runnable submitted to the pool; on RetryException it either sleeps, grows the delay
 * and submits the next attempt with an incremented counter, or completes the future exceptionally
 * once the attempt budget is used. Any other throwable from an attempt, including an interruption
 * during the sleep, also ends the future with ExecutionFailed. A new RetryOptions copy carrying
 * the larger delay is built for each retry.
 */
package org.jalrenor.access.util;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.concurrent.ThreadSafe;

import org.jalrenor.access.server.exception.RetryException;
import org.jalrenor.access.server.execution.Retryable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

@ThreadSafe
public abstract class ExecutionUtils {

    private static final Logger log = LoggerFactory.getLogger(ExecutionUtils.class);

    private ExecutionUtils() {
        // Utility class, prevent instantiation
    }

    /**
     * Creates a new cached thread pool on every call, so the attempts of this retry run on their
     * own pool.
     */
    public static <T> CompletableFuture<T> retry(final Retryable<T> funcToRetry, final RetryOptions retryOptions) {
        return retry(funcToRetry, retryOptions, Executors.newCachedThreadPool());
    }

    /**
     * Returns at once; the future completes when an attempt succeeds or when retrying stops. The
     * counter starts at 0, meaning the first attempt.
     */
    public static <T> CompletableFuture<T> retry(final Retryable<T> funcToRetry, final RetryOptions retryOptions, ExecutorService threadPool) {
        CompletableFuture<T> future = new CompletableFuture<>();
        Runnable task = generateExecutionRunnable(funcToRetry, retryOptions, threadPool, future, 0);
        threadPool.submit(task);
        return future;
    }

    /**
     * Catching Throwable means an unexpected exception or an interrupted sleep still completes the
     * future rather than ending silently inside the executor task.
     */
    private static <T> Runnable generateExecutionRunnable(final Retryable<T> funcToRetry, final RetryOptions retryOptions, ExecutorService threadPool, CompletableFuture<T> future, int executedRetries) {
        return () -> {
            try {
                handleFunctionExecution(funcToRetry, retryOptions, threadPool, future, executedRetries);
            } catch (Throwable e) {
                handleStopError(future, e.getMessage(), "code exception", e);
            }
        };
    }

    private static <T> void handleFunctionExecution(Retryable<T> funcToRetry, RetryOptions retryOptions, ExecutorService threadPool, CompletableFuture<T> future, int executedRetries) throws InterruptedException {
        try {
            future.complete(funcToRetry.tryExecute());
        } catch (RetryException e) {
            // numberOfRetries counts all attempts including the first: with the default 5,
            // attempts 0 to 4 run and a failure at index 4 stops (4 + 1 >= 5); with 1, the first
            // RetryException stops.
            if (executedRetries + 1 >= retryOptions.numberOfRetries) { // If number of retries reached
                handleStopError(future, e.getMessage(), "exceeded number of retries", e);
            } else {
                handleRetry(funcToRetry, retryOptions, threadPool, future, executedRetries, e);
            }
        }
    }

    private static <T> void handleRetry(Retryable<T> funcToRetry, RetryOptions retryOptions, ExecutorService threadPool, CompletableFuture<T> future, int executedRetries, RetryException e) throws InterruptedException {
        log.warn("Retry {} failed: {}. Trying again", executedRetries, e.getMessage());
        // Sleeps for the current delay in milliseconds on the pool thread before the next attempt
        // is submitted.
        Thread.sleep(retryOptions.timeout);

        // With the defaults (100, multiplier 2, cap 1000) the sleeps are 100, 200, 400, 800, and
        // the following delay of 1600 is cut to 1000; a multiplier of 1 keeps the delay fixed.
        int timeout = retryOptions.timeout * retryOptions.exponentialBackoffMultiplier;
        // A backoffMaxDelay of 0 means the delay is never capped.
        if (retryOptions.backoffMaxDelay > 0 && retryOptions.backoffMaxDelay < timeout) {
            timeout = retryOptions.backoffMaxDelay;
        }

        RetryOptions newOptions = RetryOptions.fromOther(retryOptions)
                .timeout(timeout)
                .build();

        // Each retry is a new pool task rather than a loop, passing along the same future and pool
        // with the counter incremented.
        threadPool.submit(generateExecutionRunnable(funcToRetry, newOptions, threadPool, future, executedRetries + 1));
    }

    /**
     * Logs the formatted reason as an error and fails the future with ExecutionFailed wrapping the
     * cause, so callers see both the message and the original exception.
     */
    private static <T> void handleStopError(CompletableFuture<T> future, String exceptionMessage, String reasonToFinish, Throwable exception) {
        String message = MessageFormatter.format("Last retry failed: {}. Not trying again ({})", exceptionMessage, reasonToFinish).getMessage();
        log.error(message);
        future.completeExceptionally(new ExecutionFailed(message, exception));
    }

    /**
     * Settings for one retry run: total attempts, delay multiplier, current delay in milliseconds,
     * and the cap on the grown delay.
     */
    public static class RetryOptions {

        private int numberOfRetries;
        private int exponentialBackoffMultiplier;
        private int timeout;
        private int backoffMaxDelay;

        private RetryOptions(int numberOfRetries, int exponentialBackoffMultiplier, int timeout, int backoffMaxDelay) {
            this.numberOfRetries = numberOfRetries;
            this.exponentialBackoffMultiplier = exponentialBackoffMultiplier;
            this.timeout = timeout;
            this.backoffMaxDelay = backoffMaxDelay;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Copies all four values into a new builder so one can be changed, as handleRetry does for
         * the delay.
         */
        public static Builder fromOther(RetryOptions retryOptions) {
            return new Builder()
                    .numberOfRetries(retryOptions.numberOfRetries)
                    .exponentialBackoffMultiplier(retryOptions.exponentialBackoffMultiplier)
                    .timeout(retryOptions.timeout)
                    .backoffMaxDelay(retryOptions.backoffMaxDelay);
        }

        public int getNumberOfRetries() {
            return numberOfRetries;
        }

        public int getExponentialBackoffMultiplier() {
            return exponentialBackoffMultiplier;
        }

        public int getTimeout() {
            return timeout;
        }

        public int getBackoffMaxDelay() {
            return backoffMaxDelay;
        }

        /**
         * Defaults are 5 attempts, doubling, a 100 ms first delay and a 1000 ms cap; setters pass
         * values through ArgUtils checks requiring positive attempts and multiplier and a
         * non-negative delay and cap.
         */
        public static class Builder {
            private int numberOfRetries = 5;
            private int exponentialBackoffMultiplier = 2;
            private int timeout = 100;
            private int backoffMaxDelay = 1_000;

            public Builder timeout(int timeout) {
                this.timeout = ArgUtils.requireNonNegative(timeout, "timeout must be non negative");
                return this;
            }

            public Builder numberOfRetries(int numberOfRetries) {
                this.numberOfRetries = ArgUtils.requirePositive(numberOfRetries, "numberOfRetries must be positive");
                return this;
            }

            public Builder exponentialBackoffMultiplier(int exponentialBackoffMultiplier) {
                this.exponentialBackoffMultiplier = ArgUtils.requirePositive(exponentialBackoffMultiplier, "exponentialBackoffMultiplier must be positive");
                return this;
            }

            public Builder backoffMaxDelay(int backoffMaxDelay) {
                this.backoffMaxDelay = ArgUtils.requireNonNegative(backoffMaxDelay, "backoffMaxDelay must be non negative");
                return this;
            }

            public RetryOptions build() {
                return new RetryOptions(numberOfRetries, exponentialBackoffMultiplier, timeout, backoffMaxDelay);
            }
        }
    }
}
