/*
 * Turns registered observer-count suppliers into gauge and counter metrics keyed by gRPC method
 * type, observer name and tenant. Callers register a supplier once per name and method type. Each
 * collect call invokes every registered supplier and emits three metrics for each tenant entry the
 * supplier returns. The nested map is the only state, shared between register and collect.
 */
package org.jalrenor.access.server.service.metrics.providers;

import io.grpc.MethodDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.springframework.stereotype.Component;

@Component
public class ConnectedObserverMetricsProvider implements MetricProvider {

    /**
     * Outer key is the method type and inner key the observer name; suppliers are called lazily on
     * each collect, so the values reflect state at collection time rather than at registration.
     */
    private final Map<MethodDescriptor.MethodType, Map<String, Supplier<Map<String, StreamMetric>>>> connectedObserversSupplier = new HashMap<>();

    public void register(String name, MethodDescriptor.MethodType methodType, Supplier<Map<String, StreamMetric>> connectedObserversSupplier) {
        // putIfAbsent keeps the first supplier for a given name and method type, so a later
        // registration with the same pair is ignored instead of replacing it.
        this.connectedObserversSupplier.computeIfAbsent(methodType, k -> new HashMap<>()).putIfAbsent(name, connectedObserversSupplier);
    }

    @Override
    public String getName() {
        return "jfac_observers";
    }

    @Override
    public String getDescription() {
        return "Access Connected Observers";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        // The same observer name under two method types yields separate series because method_type
        // is part of the labels; one supplier returning two tenants adds six metrics.
        connectedObserversSupplier.forEach((methodType, suppliers) -> suppliers.forEach((name, supplier) -> {
            Map<String, StreamMetric> observerData = supplier.get();
            observerData.forEach((tenantId, m) -> {
                Map<String, Object> labels = new HashMap<>();
                labels.put("method_type", methodType.toString());
                labels.put("observer_name", name);
                labels.put("tenantid", tenantId);
                // connected_current is the only gauge; the connect and cancel totals are reported
                // as counters because they only accumulate.
                metrics.add(Metric.builder().name("connected_current").type(Metric.MetricType.GAUGE).labels(labels)
                        .description("Currently connected observers").value(m.connectedObservers()).build());
                metrics.add(Metric.builder().name("connected").type(Metric.MetricType.COUNTER).labels(labels)
                        .description("Total connected observers").value(m.connectTotal()).build());
                metrics.add(Metric.builder().name("cancelled").type(Metric.MetricType.COUNTER).labels(labels)
                        .description("Total cancelled observers").value(m.cancelledTotal()).build());
            });
        }));
        return metrics;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        // No update timestamp is tracked, so this always reports 0.
        return 0;
    }
}
