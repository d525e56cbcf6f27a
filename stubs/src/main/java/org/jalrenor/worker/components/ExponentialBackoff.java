// Stand-in for the platform worker client: how long to wait before the next attempt to build a
// client (the configured timeout, doubled per failed attempt, at most ten minutes).
package org.jalrenor.worker.components;

import java.util.concurrent.TimeUnit;

import org.jalrenor.worker.WorkerClientConfig;

public class ExponentialBackoff {
    private static final long MAX_MILLIS = TimeUnit.MINUTES.toMillis(10);

    private final long baseMillis;

    public ExponentialBackoff(WorkerClientConfig config) {
        this.baseMillis = TimeUnit.SECONDS.toMillis(Math.max(1, config.getTimeoutSeconds()));
    }

    public long backoff(int failedAttempts) {
        return Math.min(MAX_MILLIS, baseMillis << Math.min(Math.max(failedAttempts - 1, 0), 20));
    }
}
