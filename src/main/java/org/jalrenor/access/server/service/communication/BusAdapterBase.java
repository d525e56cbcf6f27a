/*
 * Fans a change out to a set of peer endpoints in parallel and reports, for each endpoint, whether
 * delivery succeeded. publishChange asks the subclass for the target endpoints, builds one
 * retryable call per endpoint with getRetryableFunc, and hands each call to executeOnServer to get
 * a future. It then waits for every future and maps each endpoint to true unless its future ended
 * exceptionally. Subclasses can implement executeOnServer with the protected overload, which turns
 * timeout and backoff numbers into retry options.
 */
package org.jalrenor.access.server.service.communication;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.Retryable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implicit assumptions:
 *
 * T = change object
 * R = published object
 * S = endpoint
 *
 */

public abstract class BusAdapterBase<T, R, S> implements BusAdapter<T, S> {

    private static final Logger log = LoggerFactory.getLogger(BusAdapterBase.class);

    protected final AccessInternalConfigurationService internalConfigurationService;
    protected final InternalAccessHome internalAccessHome;

    public BusAdapterBase(AccessInternalConfigurationService internalConfigurationService, InternalAccessHome internalAccessHome) {
        this.internalConfigurationService = internalConfigurationService;
        this.internalAccessHome = internalAccessHome;
    }

    /**
     * publish the object to the list of all access urls.
     */
    @Override
    public Map<S, Boolean> publishChange(T data) {
        // Passing null leaves the choice of endpoints entirely to getValidServerUrls.
        return publishChange(data, null);
    }


    /**
     * publish the object to the supplied list of access urls. the list should be a subset
     * of the usual peer list.
     */
    @Override
    public Map<S, Boolean> publishChange(T data, List<S> serversOverride) {
        // Every call is started before any is awaited, so endpoints are contacted concurrently;
        // with an empty endpoint list, allOf completes at once and the result map is empty.
        List<Pair<S, ? extends CompletableFuture<?>>> futureResponses = getValidServerUrls(serversOverride).stream()
                .map(server -> Pair.of(server, executeOnServer(getRetryableFunc(data, server), server)))
                .collect(Collectors.toList());
        try {
            // allOf completes only after every future has finished, so no status is read while
            // slower calls are still running; the CompletionException only signals that at least
            // one call failed, and the status of each endpoint is read afterwards.
            CompletableFuture.allOf(futureResponses.stream().map(Pair::getRight).toArray(CompletableFuture<?>[]::new)).join();
        } catch (CompletionException e) {
            log.debug("A server failed", e);
        }
        // For example, with three endpoints where one still fails after its retries, the map holds
        // two true values and one false; an endpoint listed twice makes toMap throw
        // IllegalStateException.
        return futureResponses.stream()
                .map(pair -> Pair.of(pair.getLeft(), !pair.getRight().isCompletedExceptionally()))
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    }

    protected abstract List<S> getValidServerUrls(List<S> serversOverride);

    protected abstract CompletableFuture<?> executeOnServer(Retryable<?> funcToRetry, S server);

    protected abstract Retryable<? extends R> getRetryableFunc(T data, S server);

    /**
     * The four numbers are passed unchanged into the retry options, with the backoff cap given in
     * milliseconds.
     */
    protected CompletableFuture<?> executeOnServer(Retryable<?> funcToRetry, int timeout, int exponentialBackoffMultiplier, int backoffMaxDelayMillis, int numberOfRetries) {
        ExecutionUtils.RetryOptions retryOptions = ExecutionUtils.RetryOptions.builder()
                .timeout(timeout)
                .exponentialBackoffMultiplier(exponentialBackoffMultiplier)
                .backoffMaxDelay(backoffMaxDelayMillis)
                .numberOfRetries(numberOfRetries)
                .build();
        return ExecutionUtils.retry(funcToRetry, retryOptions);
    }
}
