package org.jalrenor.access.server.model.mapping.cache;

import com.google.common.annotations.VisibleForTesting;

import java.util.Random;

import org.jalrenor.common.ClockUtils;

/**
 * This class is responsible for managing cache requests to avoid flooding the distributed cache service
 * with failed requests.
 * The number of such requests is managed by using an exponential backoff algorithm.
 */
public class CacheRequestManager {

    /**
     * Sentinel for lastFailedRequestTime. It never reaches the subtraction, because canQueryCache
     * returns while the failure count is zero.
     */
    private static final long NO_FAIL_REQUEST = -1L;
    /**
     * Time of the last failed request made on distributed cache.
     */
    private long lastFailedRequestTime = NO_FAIL_REQUEST;
    private long numberOfFailedRetries = 0L;
    /**
     * The number of retries and the time interval between them are defined by the exponential backoff algorithm
     * intervalTime = retryBaseIntervalMsec * (cacheRetryMultiplier ^ numberOfFailedReties)
     * The request is allowed if intervalTime < currentTime - lastFailedRequestTime
     */
    private final Random random = new Random();
    /**
     * A single instance is shared by every caller of getInstance, so all of them share one backoff
     * state.
     */
    private static CacheRequestManager requestManager = null;
    /**
     * Defaults are a 250 ms base that doubles with each failure, capped at 60000 ms.
     */
    private int maxWaitTime = 60_000;
    private long retryBaseIntervalMsec = 250L;
    private long retryMultiplier = 2L;

    private CacheRequestManager() {
    }

    static synchronized CacheRequestManager getInstance() {
        if (requestManager == null) {
            requestManager = new CacheRequestManager();
        }
        return requestManager;
    }

    synchronized void setRetryParameters(int maxWaitTime, int retryBaseIntervalMsec, int cacheRetryMultiplier) {
        this.maxWaitTime = maxWaitTime;
        this.retryBaseIntervalMsec = retryBaseIntervalMsec;
        this.retryMultiplier = cacheRetryMultiplier;
    }

    /**
     * Checks if a new request can be made.
     * If there are no previous failed requests (numberOfFailedRetries is 0), return true.
     * Otherwise, calculate the timeout for the next retry and compare it with the last failed request time.
     *
     * @return true if the number of elapsed milliseconds between the current time and the last failed request time is bigger than the retry base interval
     * multiplied by the exponent of the retry multiplier raised to the power of the number of failed retries. False otherwise.
     */
    synchronized boolean canQueryCache() {
        if (numberOfFailedRetries == 0L) {
            return true;
        }
        double waitTimeoutNextRetry = computeRetryTimeout();
        // A retry is allowed only once strictly more time than the timeout has passed since the
        // last failure.
        return waitTimeoutNextRetry < (ClockUtils.epochMillis() - lastFailedRequestTime);
    }

    void updateSuccessCacheRequest() {
        reset();
    }

    synchronized void updateFailedCacheRequest() {
        // Counts failures since the last success, which clears the count through reset.
        numberOfFailedRetries++;
        lastFailedRequestTime = ClockUtils.epochMillis();
    }

    /**
     * Exponential backoff algorithm.
     * <p>
     * Compute the new retry timeout as: retryBaseIntervalMsec * cacheRetryMultiplier ^ numberOfFailedRetries.
     * To avoid requests to be synchronized, we add a random component between -50 msec and 49 msec.
     * The result is capped at maxWaitTime.
     *
     * @return waiting timeout in milliseconds
     */
    @VisibleForTesting
    double computeRetryTimeout() {
        // Worked numbers at the defaults: 1 failure waits 500 ms, 3 failures wait 2000 ms, 7 wait
        // 32000 ms. From 8 failures on (64000 ms) the 60000 cap applies. The jitter runs from -50
        // to 49 ms because the upper bound is exclusive. It is added before the cap, so a capped
        // wait carries no jitter.
        return Math.min(maxWaitTime,
                (double) retryBaseIntervalMsec * Math.pow(retryMultiplier, numberOfFailedRetries) + random.nextInt(-50, 50));
    }

    @VisibleForTesting
    synchronized void reset() {
        numberOfFailedRetries = 0;
        lastFailedRequestTime = NO_FAIL_REQUEST;
    }
}
