// Stand-in for the platform's metrics library: filters out excluded providers, schedules metric
// collection, and schedules the feature-adoption (usage) reports per service name.
package org.jalrenor.metrics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.metrics.providers.FeatureAdoptionProvider;
import org.slf4j.Logger;

public class MetricsHelper {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final List<MetricProvider> providers;
    private final Map<String, ScheduledFuture<?>> adoptions = new ConcurrentHashMap<>();

    public MetricsHelper(List<MetricProvider> providers, List<String> excludedProviders) {
        List<String> excluded = excludedProviders.stream().map(String::trim).toList();
        this.providers = providers.stream().filter(provider -> !excluded.contains(provider.getName())).toList();
    }

    public List<MetricProvider> getProviders() {
        return providers;
    }

    public MetricsCollector start(Logger metricsLogger, Logger eventsLogger, long intervalSeconds, ScheduledExecutorService executor) {
        MetricsCollector collector = new MetricsCollector(providers, metricsLogger, eventsLogger);
        executor.scheduleAtFixedRate(collector::collect, 0, intervalSeconds, TimeUnit.SECONDS);
        eventsLogger.info("Metrics collection started for {} providers every {} seconds", providers.size(), intervalSeconds);
        return collector;
    }

    public boolean isAdoptionEnabled(String serviceName) {
        return adoptions.containsKey(serviceName);
    }

    public void startAdoption(Logger usageLogger, String serviceName, FeatureAdoptionProvider provider, long intervalSeconds,
                              ScheduledExecutorService executor) {
        adoptions.computeIfAbsent(serviceName, name -> executor.scheduleAtFixedRate(
                () -> report(usageLogger, name, provider), intervalSeconds, intervalSeconds, TimeUnit.SECONDS));
    }

    public void stopAdoption(String serviceName, ScheduledExecutorService executor) {
        ScheduledFuture<?> adoption = adoptions.remove(serviceName);
        if (adoption != null) {
            adoption.cancel(false);
        }
        if (executor != null) {
            executor.shutdown();
        }
    }

    private static void report(Logger usageLogger, String serviceName, FeatureAdoptionProvider provider) {
        long now = System.currentTimeMillis();
        for (Metric metric : provider.collect()) {
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("timestamp", now);
            line.put("service", serviceName);
            line.put("name", metric.getName());
            line.put("value", metric.getValue());
            line.put("labels", metric.getLabels());
            try {
                usageLogger.info(MAPPER.writeValueAsString(line));
            } catch (JsonProcessingException e) {
                usageLogger.warn("Could not write usage metric {}: {}", metric.getName(), e.getMessage());
            }
        }
    }
}
