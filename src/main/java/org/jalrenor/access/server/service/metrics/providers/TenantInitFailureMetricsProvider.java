/*
 * Counts the distinct tenant-initialization failure reasons per tenant and reports that count as a
 * counter. Failures are recorded through addTenantInitFailure. A tenant's entry is dropped when
 * the tenant service signals that tenant's removal. The map and its key sets are concurrent
 * collections, so recording, removal and collection can run on different threads.
 */
package org.jalrenor.access.server.service.metrics.providers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.metrics.providers.util.ProviderUtil;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TenantInitFailureMetricsProvider implements MetricProvider {
    private final Map<String, Set<String>> tenantInitMetrics = new ConcurrentHashMap<>();

    public TenantInitFailureMetricsProvider(MultiTenantService multiTenantService) {
        // On removal the tenant's whole reason set is dropped, so its series disappears from the
        // next collection.
        multiTenantService.listenToTenantRemoved("INIT_FAILURE", tenantInitMetrics::remove);
    }

    public void addTenantInitFailure(String tenantId, String failureReason) {
        // Reasons are kept in a set, so repeating a reason does not raise the count; recording
        // "timeout" twice and "schema" once gives a failure_count of 2.
        tenantInitMetrics.computeIfAbsent(tenantId, k -> ConcurrentHashMap.newKeySet()).add(failureReason);
    }

    @Override
    public String getName() {
        return "jfac_tenant_init";
    }

    @Override
    public String getDescription() {
        return "Access Tenant Init Failure metrics provider";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        // With no recorded failures, an immutable empty list is returned instead of allocating a
        // new one.
        if (!tenantInitMetrics.isEmpty()) {
            List<Metric> metrics = new ArrayList<>();
            tenantInitMetrics.forEach((tenantId, failureReasons) -> {
                ProviderUtil.addMetricWithLabelsToList(
                        metrics, Map.of("tenantid", tenantId), "failure_count", Metric.MetricType.COUNTER,
                        "No of int failures", failureReasons.size());
            });
            return metrics;
        }
        return List.of();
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
