/*
 * Declares the ways to record a feature event: a count increase, an averaged value, and increase
 * or decrease variants that take no domain.
 */
package org.jalrenor.access.server.service.metrics;

import java.util.Map;

/**
 * Feature adoption counters and averages. Failures are logged and never reach the caller.
 */
public interface FeatureAdoptionMetricsService {

    void trackMetricIncrease(String domain, String feature, String action, boolean success, Map<String, String> labels);

    /**
     * The value is the sample to average; the other methods only count.
     */
    void trackMetricAverage(String domain, String feature, String action, double value, boolean success, Map<String, String> labels);

    void trackMetricIncreaseWithFeatureAdoption(String feature, String action, boolean success, Map<String, String> labels);

    void trackMetricDecreaseWithFeatureAdoption(String feature, String action, boolean success, Map<String, String> labels);
}
