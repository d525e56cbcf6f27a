/* Stand-in for the maker's application library: sends a change to every valid server and reports who took it. */
package org.jalrenor.app.server.service.communication;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.Retryable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @param <T> the change
 * @param <S> the server
 */
public abstract class BusAdapterBase<T, S> {

    private static final Logger log = LoggerFactory.getLogger(BusAdapterBase.class);

    /**
     * @param serversOverride servers to use instead of all servers; null or empty for all
     */
    protected abstract List<S> getValidServerUrls(List<S> serversOverride);

    protected abstract CompletableFuture<?> executeOnServer(T data, S server);

    public Map<S, Boolean> publishChange(T data) {
        return publishChange(data, null);
    }

    public Map<S, Boolean> publishChange(T data, List<S> serversOverride) {
        return publishToServers(data, getValidServerUrls(serversOverride));
    }

    /**
     * Sends to all servers at once and waits for every one; a server maps to true when its send
     * succeeded.
     */
    protected Map<S, Boolean> publishToServers(T data, List<S> servers) {
        Map<S, CompletableFuture<?>> futures = new LinkedHashMap<>();
        for (S server : servers) {
            CompletableFuture<?> future;
            try {
                future = executeOnServer(data, server);
            } catch (RuntimeException e) {
                future = CompletableFuture.failedFuture(e);
            }
            futures.put(server, future);
        }
        try {
            CompletableFuture.allOf(futures.values().toArray(CompletableFuture[]::new)).join();
        } catch (CompletionException e) {
            log.debug("Publishing to a server failed", e);
        }
        Map<S, Boolean> results = new LinkedHashMap<>();
        futures.forEach((server, future) -> results.put(server, !future.isCompletedExceptionally()));
        return results;
    }

    /**
     * Retries the call with exponential backoff while shouldRetry holds.
     */
    protected CompletableFuture<?> executeOnServer(Retryable<?> funcToRetry, Supplier<Boolean> shouldRetry, int timeout,
                                                   int exponentialBackoffMultiplier, int backoffMaxDelayMillis, int numberOfRetries) {
        ExecutionUtils.RetryOptions retryOptions = ExecutionUtils.RetryOptions.builder()
                .timeout(timeout)
                .exponentialBackoffMultiplier(exponentialBackoffMultiplier)
                .backoffMaxDelay(backoffMaxDelayMillis)
                .numberOfRetries(numberOfRetries)
                .shouldRetry(shouldRetry)
                .build();
        return ExecutionUtils.retry(funcToRetry, retryOptions);
    }
}
