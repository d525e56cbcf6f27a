// Stand-in for the platform's metrics library: collects every provider at most once per its
// refresh interval, logs each sample as an OpenMetrics line, and renders the latest samples as
// OpenMetrics text on request.
package org.jalrenor.metrics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.slf4j.Logger;

public class MetricsCollector {
    private static final String SYSTEM_PREFIX = "sys_";
    private static final String TENANT_LABEL = "tenantid";

    private final List<MetricProvider> providers;
    private final Logger metricsLogger;
    private final Logger eventsLogger;
    private final Map<String, List<Metric>> latest = new ConcurrentHashMap<>();
    private final Map<String, Long> collectedAt = new ConcurrentHashMap<>();

    MetricsCollector(List<MetricProvider> providers, Logger metricsLogger, Logger eventsLogger) {
        this.providers = providers;
        this.metricsLogger = metricsLogger;
        this.eventsLogger = eventsLogger;
    }

    void collect() {
        long now = System.currentTimeMillis();
        for (MetricProvider provider : providers) {
            Long last = collectedAt.get(provider.getName());
            if (last != null && now - last < provider.getRefreshIntervalMillis()) {
                continue;
            }
            try {
                List<Metric> metrics = List.copyOf(provider.collect());
                latest.put(provider.getName(), metrics);
                collectedAt.put(provider.getName(), now);
                metrics.forEach(metric -> metricsLogger.info("{} {}", sample(provider.getName(), metric), now));
            } catch (RuntimeException e) {
                eventsLogger.warn("Metrics provider {} failed: {}", provider.getName(), e.toString());
            }
        }
    }

    public String openMetricsCollect(boolean applicationMetricsOnly, String tenantId) {
        Map<String, List<Metric>> families = new LinkedHashMap<>();
        Map<String, Metric.MetricType> types = new LinkedHashMap<>();
        for (MetricProvider provider : providers) {
            if (applicationMetricsOnly && provider.getName().startsWith(SYSTEM_PREFIX)) {
                continue;
            }
            for (Metric metric : latest.getOrDefault(provider.getName(), List.of())) {
                if (tenantId != null && metric.getLabels() != null && metric.getLabels().containsKey(TENANT_LABEL)
                        && !Objects.equals(String.valueOf(metric.getLabels().get(TENANT_LABEL)), tenantId)) {
                    continue;
                }
                String family = familyName(provider.getName(), metric);
                families.computeIfAbsent(family, f -> new ArrayList<>()).add(metric);
                types.putIfAbsent(family, metric.getType());
            }
        }
        StringBuilder text = new StringBuilder();
        families.forEach((family, metrics) -> {
            Metric.MetricType type = types.get(family);
            text.append("# TYPE ").append(family).append(isCounter(type) ? " counter" : " gauge").append('\n');
            String help = metrics.get(0).getDescription();
            if (help != null) {
                text.append("# HELP ").append(family).append(' ').append(escape(help, false)).append('\n');
            }
            metrics.forEach(metric -> text.append(sampleLine(family, type, metric)).append('\n'));
        });
        return text.append("# EOF\n").toString();
    }

    private static String sample(String providerName, Metric metric) {
        return sampleLine(familyName(providerName, metric), metric.getType(), metric);
    }

    private static String sampleLine(String family, Metric.MetricType type, Metric metric) {
        String labels = metric.getLabels() == null || metric.getLabels().isEmpty() ? "" : metric.getLabels().entrySet().stream()
                .map(label -> sanitize(label.getKey()) + "=\"" + escape(String.valueOf(label.getValue()), true) + "\"")
                .collect(Collectors.joining(",", "{", "}"));
        return family + (isCounter(type) ? "_total" : "") + labels + " " + value(metric.getValue());
    }

    private static String familyName(String providerName, Metric metric) {
        return sanitize(providerName + "_" + metric.getName());
    }

    private static boolean isCounter(Metric.MetricType type) {
        return type == Metric.MetricType.COUNTER || type == Metric.MetricType.COUNT_COUNTER || type == Metric.MetricType.SUM;
    }

    private static String value(Number value) {
        if (value == null) {
            return "NaN";
        }
        if (value instanceof Double || value instanceof Float) {
            double d = value.doubleValue();
            return Double.isInfinite(d) ? (d > 0 ? "+Inf" : "-Inf") : Double.toString(d);
        }
        return value.toString();
    }

    private static String sanitize(String name) {
        String clean = name.replaceAll("[^a-zA-Z0-9_]", "_");
        return Character.isDigit(clean.charAt(0)) ? "_" + clean : clean;
    }

    private static String escape(String text, boolean quotes) {
        String escaped = text.replace("\\", "\\\\").replace("\n", "\\n");
        return quotes ? escaped.replace("\"", "\\\"") : escaped;
    }
}
