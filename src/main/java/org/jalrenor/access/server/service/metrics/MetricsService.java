package org.jalrenor.access.server.service.metrics;

/**
 * The metrics framework: periodic collection from the metric providers into the metrics logs.
 */
public interface MetricsService {

    /**
     * Starts collection when the sysconf key access.metrics.enabled is true.
     */
    void init();

    /**
     * The current metrics in OpenMetrics text, or "" when metrics are disabled.
     */
    String getOpenMetrics(boolean applicationMetricsOnly, String tenantId);
}
