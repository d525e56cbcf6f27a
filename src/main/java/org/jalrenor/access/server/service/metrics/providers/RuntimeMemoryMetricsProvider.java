/*
 * Reports JVM heap figures and the processor count as a list of metrics, rebuilt on each collect
 * call from a Runtime handle and from values captured at construction; the provider asks to be
 * refreshed every 60 seconds as a continuous report.
 */
package org.jalrenor.access.server.service.metrics.providers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jalrenor.access.server.service.metrics.providers.util.ProviderUtil;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;

public class RuntimeMemoryMetricsProvider implements MetricProvider {

    private Runtime runtime;
    private int availableProcessors;
    private long totalMemory;
    private long maxMemory;

    /**
     * Processor count, total memory and max memory are read only once here, so later collect calls
     * repeat these construction-time values.
     */
    public RuntimeMemoryMetricsProvider() {
        this.runtime = Runtime.getRuntime();
        this.availableProcessors = runtime.availableProcessors();
        this.totalMemory = runtime.totalMemory();
        this.maxMemory = runtime.maxMemory();
    }

    @Override
    public String getName() {
        return "jfac_runtime_heap";
    }

    @Override
    public String getDescription() {
        return "Access Runtime Heap Metrics Provider";
    }

    @Override
    public long getRefreshIntervalMillis() {
        // Sixty seconds converts to 60000 milliseconds.
        return TimeUnit.SECONDS.toMillis(60L);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        // Free memory is the only figure read live on each call, and all four metrics are added
        // with null labels.
        ProviderUtil.addMetricWithLabelsToList(metrics, null, "freememory", Metric.MetricType.BYTES, "Free Memory", runtime.freeMemory());
        ProviderUtil.addMetricWithLabelsToList(metrics, null, "maxmemory", Metric.MetricType.BYTES, "Max Memory", maxMemory);
        ProviderUtil.addMetricWithLabelsToList(metrics, null, "totalmemory", Metric.MetricType.BYTES, "Total Memory", totalMemory);
        ProviderUtil.addMetricWithLabelsToList(metrics, null, "processors", Metric.MetricType.BYTES, "Available Processors", availableProcessors);

        return metrics;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        return 0L;
    }
}
