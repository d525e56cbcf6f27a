/*
 * Implements the metric provider contract over Micrometer. Each collect walks every meter once and
 * builds a fresh list, keeping no state between calls apart from the registry chosen at
 * construction.
 */
package org.jalrenor.access.server.service.metrics.providers;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Statistic;
import io.micrometer.core.instrument.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jalrenor.access.server.service.metrics.providers.util.ProviderUtil;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Reports the application's Micrometer meters: the registry bean when the application has one, else
 * Micrometer's global registry. Each measurement becomes one metric named after the meter and its
 * statistic, with the meter's tags as labels.
 */
@Component
public class SpringActuatorMetricProvider implements MetricProvider {

    private final MeterRegistry meterRegistry;

    public SpringActuatorMetricProvider(ObjectProvider<MeterRegistry> meterRegistry) {
        // The fallback runs only when the context has no MeterRegistry bean. The choice is fixed
        // for the provider's lifetime.
        this.meterRegistry = meterRegistry.getIfAvailable(() -> Metrics.globalRegistry);
    }

    @Override
    public String getName() {
        return "jfac_spring_actuator";
    }

    @Override
    public String getDescription() {
        return "Access Spring Actuator Metrics Provider";
    }

    @Override
    public long getRefreshIntervalMillis() {
        // 60 seconds, returned as 60000 milliseconds.
        return TimeUnit.SECONDS.toMillis(60L);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        for (Meter meter : meterRegistry.getMeters()) {
            Map<String, Object> labels = new HashMap<>();
            for (Tag tag : meter.getId().getTags()) {
                labels.put(tag.getKey(), tag.getValue());
            }
            // Characters other than letters, digits and underscore become underscores. For
            // example, jvm.memory.used becomes jvm_memory_used, and with the VALUE statistic the
            // metric is named jvm_memory_used_value.
            String baseName = meter.getId().getName().replaceAll("[^a-zA-Z0-9_]", "_");
            // Each measurement gets its own copy of the tag map, so one metric's labels are
            // neither shared with nor changed by another's.
            meter.measure().forEach(measurement -> ProviderUtil.addMetricWithLabelsToList(metrics, new HashMap<>(labels),
                    baseName + "_" + measurement.getStatistic().getTagValueRepresentation(),
                    isCounter(measurement.getStatistic()) ? Metric.MetricType.COUNTER : Metric.MetricType.GAUGE,
                    meter.getId().getDescription(), measurement.getValue()));
        }
        return metrics;
    }

    private static boolean isCounter(Statistic statistic) {
        // These statistics only accumulate, so they are reported as counters. Any other statistic,
        // such as VALUE or MAX, is reported as a gauge.
        return statistic == Statistic.COUNT || statistic == Statistic.TOTAL || statistic == Statistic.TOTAL_TIME;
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
