/*
 * Cluster sync settings: timeouts, a retry count, exponential backoff bounds, a startup retry and
 * the allowed future time difference.
 */
package org.jalrenor.access.server.config.immutable;

public interface ConfigSync {
    int getTimeoutMillis();
    int getSocketTimeoutMillis();
    int getExponentialBackoffMultiplier();
    int getNumberOfRetries();
    int getBackoffMaxDelayMillis();
    int getStartupSanityRetry();
    int getMaximumFutureTimeDiffMillis();
}
