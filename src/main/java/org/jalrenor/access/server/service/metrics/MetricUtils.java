/*
 * Converts executor statistics keyed by ExecutorMetric into Metric entries appended to a list
 * supplied by the caller.
 */
package org.jalrenor.access.server.service.metrics;

import java.util.List;
import java.util.Map;

import org.jalrenor.access.server.service.metrics.providers.util.ProviderUtil;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.multitenant.ExecutorMetric;

public class MetricUtils {

    private MetricUtils(){}
    
    /**
     * Each map entry adds at most one metric, with null labels, so a map of three known statistics
     * adds three entries. The caller's list is changed in place.
     */
    public static void addExecutorMetrics(List<Metric> metrics, Map<ExecutorMetric, Long> executorMetrics) {
        executorMetrics.forEach((executorMetric, value) -> {
            switch (executorMetric) {

                // Total and completed tasks are reported as counters; every other handled case is
                // a gauge.
                case TOTAL_TASKS:
                    ProviderUtil.addMetricWithLabelsToList(metrics, null, "total_tasks", Metric.MetricType.COUNTER, "Total Tasks", value);
                    break;
                case COMPLETED_TASKS:
                    ProviderUtil.addMetricWithLabelsToList(metrics, null, "completed_tasks", Metric.MetricType.COUNTER, "Completed Tasks", value);
                    break;

                case PENDING_TASKS:
                    ProviderUtil.addMetricWithLabelsToList(metrics, null, "pending_tasks", Metric.MetricType.GAUGE, "Pending Tasks", value);
                    break;

                case RUNNING_TASKS:
                    ProviderUtil.addMetricWithLabelsToList(metrics, null, "running_tasks", Metric.MetricType.GAUGE, "Running Tasks", value);
                    break;

                case MAX_CONCURRENT_TASKS:
                    ProviderUtil.addMetricWithLabelsToList(metrics, null, "max_concurrent_tasks", Metric.MetricType.GAUGE, "Max Concurrent Tasks", value);
                    break;

                case CURRENT_POOL_SIZE:
                    ProviderUtil.addMetricWithLabelsToList(metrics, null, "current_pool_size", Metric.MetricType.GAUGE, "Current pool size", value);
                    break;
                case MAX_POOL_SIZE:
                    ProviderUtil.addMetricWithLabelsToList(metrics, null, "max_pool_size", Metric.MetricType.GAUGE, "Max pool size", value);
                    break;
                // Any other ExecutorMetric constant is skipped without adding a metric.
                default:
                    break;
            }
        });
    }
}
