// Stand-in for the platform's metrics library: feature-adoption counters and averages, kept per
// domain/feature/action/success/labels and reported as metrics of this provider.
package org.jalrenor.metrics.providers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.metrics.model.TrackingSchema;

public class FeatureAdoptionProvider implements MetricProvider {
    private final String name;
    private final Map<Key, double[]> samples = new ConcurrentHashMap<>();
    private volatile long lastUpdatedMillis;

    public FeatureAdoptionProvider(String serviceName) {
        this("usage", serviceName);
    }

    public FeatureAdoptionProvider(String suffix, String serviceName) {
        this.name = suffix.isEmpty() ? serviceName : serviceName + "_" + suffix;
    }

    public void trackIncrease(TrackingSchema sample) {
        add(sample, Metric.MetricType.COUNTER, sample.getValue());
    }

    public void trackDecrease(TrackingSchema sample) {
        add(sample, Metric.MetricType.COUNTER, -sample.getValue());
    }

    public void trackAverage(TrackingSchema sample) {
        add(sample, Metric.MetricType.GAUGE, sample.getValue());
    }

    private void add(TrackingSchema sample, Metric.MetricType type, double value) {
        Map<String, Object> labels = new HashMap<>(sample.getLabels() == null ? Map.of() : sample.getLabels());
        labels.put("success", String.valueOf(sample.isSuccess()));
        Key key = new Key(sample.getDomain() + "_" + sample.getFeature() + "_" + sample.getAction(), type, labels);
        double[] sumAndCount = samples.computeIfAbsent(key, k -> new double[2]);
        synchronized (sumAndCount) {
            sumAndCount[0] += value;
            sumAndCount[1]++;
        }
        lastUpdatedMillis = System.currentTimeMillis();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return "Feature adoption of " + name;
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        samples.forEach((key, sumAndCount) -> {
            double value;
            synchronized (sumAndCount) {
                value = key.type() == Metric.MetricType.GAUGE ? sumAndCount[0] / sumAndCount[1] : sumAndCount[0];
            }
            metrics.add(Metric.builder().name(key.metricName()).type(key.type()).labels(key.labels())
                    .description("Feature adoption").value(value).build());
        });
        return metrics;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        return lastUpdatedMillis;
    }

    private record Key(String metricName, Metric.MetricType type, Map<String, Object> labels) {
    }
}
