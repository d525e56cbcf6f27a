package org.jalrenor.access.server.service.metrics.providers.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.Metric.MetricType;

/**
 * Static helpers that providers use to append metrics to the list they return from collect.
 */
public final class ProviderUtil {

    private ProviderUtil() {
    }

    /**
     * Builds a Metric object with the provided details.
     *
     * @param labels       A map containing the labels of the metric.
     * @param metricName   The name of the metric.
     * @param metricType   The type of the metric.
     * @param description  A description of the metric.
     * @param metricValue  The value of the metric.
     * @return The constructed Metric object.
     */
    private static Metric buildMetric(Map<String, Object> labels,
                                      String metricName,
                                      MetricType metricType,
                                      String description,
                                      Number metricValue) {
        // Labels are passed as given; through addMetricWithLabelsToList they are never null here.
        return Metric.builder()
                .name(metricName)
                .type(metricType)
                .labels(labels)
                .description(description)
                .value(metricValue)
                .build();
    }

    /**
     * Adds a metric with labels to the provided metric list. Null labels are replaced by an empty map.
     *
     * @param metrics            The list to which the metric should be added.
     * @param labels             labels for the metric.
     * @param metricName         The name of the metric.
     * @param metricType         The type of the metric.
     * @param description        A description of the metric.
     * @param metricValue        The value of the metric.
     */
    public static void addMetricWithLabelsToList(List<Metric> metrics,
                                                 Map<String, Object> labels,
                                                 String metricName,
                                                 MetricType metricType,
                                                 String description,
                                                 Number metricValue) {
        // Every null call gets its own fresh mutable map, so no two metrics share a labels
        // instance.
        if (labels == null) {
            labels = new HashMap<>();
        }
        // Metrics appear in the list in the order these calls are made.
        metrics.add(buildMetric(labels, metricName, metricType, description, metricValue));
    }
}
