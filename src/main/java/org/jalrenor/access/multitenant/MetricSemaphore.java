package org.jalrenor.access.multitenant;

import java.util.concurrent.Semaphore;

/**
 * A fair semaphore that reports how many of its permits are in use.
 */
public class MetricSemaphore extends Semaphore {
    private final int totalAllowed;

    public MetricSemaphore(int permits) {
        super(permits, true);
        this.totalAllowed = permits;
    }

    public Metric getMetric() {
        int available = availablePermits();
        return new Metric(available, totalAllowed, totalAllowed - available);
    }

    public record Metric(int available, int totalAllowed, int used) {
    }
}
