/*
 * Reports gRPC executor metrics and per-tenant semaphore permit gauges, and publishes a
 * thread-dump event when executor usage is high. Both suppliers start null and are set by init;
 * until init runs, collect returns an empty list. The usage check runs inside collect, so
 * sustained high load publishes one event on every collection.
 */
package org.jalrenor.access.server.service.metrics.providers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MetricSemaphore;
import org.jalrenor.access.server.service.jobs.TriggerThreadDumpEvent;
import org.jalrenor.access.server.service.metrics.MetricUtils;
import org.jalrenor.access.server.service.metrics.providers.util.ProviderUtil;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.storage.multitenant.ExecutorMetric;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class GrpcThreadPoolMetricsProvider implements MetricProvider {

    /**
     * Null until init is called; a null value skips executor metrics and the usage check.
     */
    private Supplier<Map<ExecutorMetric, Long>> executorMetricSupplier;
    /**
     * Null until init is called; a null value skips the permit gauges.
     */
    private Supplier<Map<String, MetricSemaphore.Metric>> metricSupplier;

    private final ApplicationEventPublisher publisher;

    public GrpcThreadPoolMetricsProvider(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    /**
     * May be called more than once; each call replaces both suppliers, and passing null for either
     * disables that part of collect.
     */
    public void init(Supplier<Map<ExecutorMetric, Long>> executorMetricSupplier, Supplier<Map<String, MetricSemaphore.Metric>> metricSupplier) {
        this.executorMetricSupplier = executorMetricSupplier;
        this.metricSupplier = metricSupplier;
    }

    @Override
    public String getName() {
        return "jfac_grpc_thread";
    }

    @Override
    public String getDescription() {
        return "Access Grpc Thread Pool Metrics";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        if (executorMetricSupplier != null) {
            Map<ExecutorMetric, Long> executorMetrics = executorMetricSupplier.get();
            if (executorMetrics != null && !executorMetrics.isEmpty()) {
                // Executor metrics are added before the threshold check, so they are reported
                // whether or not a dump is triggered.
                MetricUtils.addExecutorMetrics(metrics, executorMetrics);

                Long runningTasks = executorMetrics.get(ExecutorMetric.RUNNING_TASKS);
                Long maxPoolSize = executorMetrics.get(ExecutorMetric.MAX_POOL_SIZE);

                // Request a thread dump when the pool is at 90% usage or more
                if (runningTasks != null && maxPoolSize != null && maxPoolSize > 0) {
                    // The cast avoids integer division. For example, 27 running of 30 max gives
                    // 0.9 and meets the threshold, while 26 of 30 (about 0.867) does not. The
                    // maxPoolSize > 0 guard keeps this from dividing by zero.
                    double usagePercentage = (double) runningTasks / maxPoolSize;
                    if (usagePercentage >= 0.9) {
                        log.warn("Running tasks are at {}% of max pool size ({} out of {}). Triggering thread dump.",
                                String.format("%.2f", usagePercentage * 100), runningTasks, maxPoolSize);
                        // No rate limiting here: the event is published on every collect call that
                        // finds usage at or above the threshold.
                        publisher.publishEvent(new TriggerThreadDumpEvent("High Grpc Thread Pool Usage"));
                    }
                }
            }
        }
        if (metricSupplier != null) {
            // The returned map is iterated directly, so this supplier must not return null; each
            // tenant gets three permit gauges.
            metricSupplier.get().forEach((tenantId, metric) -> {
                Map<String, Object> labels = Map.of("tenantid", tenantId);
                ProviderUtil.addMetricWithLabelsToList(metrics, labels, "remaining_permits", Metric.MetricType.GAUGE, "Remaining Permits", metric.available());
                ProviderUtil.addMetricWithLabelsToList(metrics, labels, "total_permits", Metric.MetricType.GAUGE, "Total Permits", metric.totalAllowed());
                ProviderUtil.addMetricWithLabelsToList(metrics, labels, "used_permits", Metric.MetricType.GAUGE, "Used Permits", metric.used());
            });
        }
        return metrics;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        return 0;
    }
}
