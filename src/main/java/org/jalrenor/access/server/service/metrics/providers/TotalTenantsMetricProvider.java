/*
 * Reports the number of valid tenants as a counter and caches the count between collections. The
 * cache is cleared when a tenant DB migration completes or a tenant is removed, so the next
 * collect refetches from the tenant registry. collect and both invalidation callbacks are
 * synchronized on the instance, so a refetch and a clear cannot interleave. Nothing is reported
 * when multitenancy is off or the call runs inside a tenant context.
 */
package org.jalrenor.access.server.service.metrics.providers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.multitenant.TenantRemovedEvent;
import org.jalrenor.access.server.service.metrics.providers.util.ProviderUtil;
import org.jalrenor.access.server.service.multitenant.MigrationListener;
import org.jalrenor.access.server.service.multitenant.TenantDbMigrationListenerOrder;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.Metric.MetricType;
import org.jalrenor.metrics.model.MetricProvider;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class TotalTenantsMetricProvider implements MetricProvider, MigrationListener {

    private static final String JFAC_TOTAL_TENANTS = "jfac_total_tenants";
    private static final String ACCESS_TOTAL_TENANTS_METRIC_PROVIDER = "Access Total Tenants Metric Provider";
    private static final long REFRESH_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(60); // 60 seconds

    private final MultiTenantService multiTenantService;
    /**
     * Null means unknown or stale; only collect fills it, and only the two invalidation callbacks
     * reset it.
     */
    private Integer cachedTotalTenants = null;

    @Override
    public String getName() {
        return JFAC_TOTAL_TENANTS;
    }

    @Override
    public String getDescription() {
        return ACCESS_TOTAL_TENANTS_METRIC_PROVIDER;
    }

    @Override
    public long getRefreshIntervalMillis() {
        return REFRESH_INTERVAL_MILLIS;
    }

    @Override
    public long getLastUpdatedMillis() {
        return 0;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public synchronized List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        // Checked before the tenant context, so with multitenancy disabled the tenant service is
        // not asked for a context.
        if (!multiTenantService.isEnabled()) {
            log.debug("MultiTenant is disabled. Skipping TotalTenantsMetricProvider collection");
            return metrics;
        }
        // if we are in tenant context, total tenants metric should be skipped
        if (multiTenantService.getOptionalTenantContext().isPresent()) {
            log.debug("Tenant context is available. Skipping TotalTenantsMetricProvider collection");
            return metrics;
        }
        // Get total tenants metric from cache or re-calculate if cache is empty
        if (cachedTotalTenants == null) {
            log.debug("Total tenants metric cache is empty. Fetching total tenants from tenant registry");
            // The size of the valid tenant ID list is kept until the next invalidation, so at most
            // one registry lookup happens per invalidation.
            cachedTotalTenants = multiTenantService.getAllValidTenantIds().size();
        }
        // The empty name and null labels produce an unlabeled metric; ProviderUtil replaces null
        // labels with an empty map.
        ProviderUtil.addMetricWithLabelsToList(metrics, null, "", MetricType.COUNTER, "Total amount of tenants", cachedTotalTenants);
        return metrics;
    }

    @Override
    public synchronized void onTenantDBMigrationCompleted() {
        log.debug("Invalidating total tenants metric cache due to tenant DB migration completion");
        // Runs after migration because newly migrated tenants can change the count.
        cachedTotalTenants = null;
    }

    @Override
    public TenantDbMigrationListenerOrder getMigrationListenerOrder() {
        // Order 60 places this after most service listeners in the enum and before
        // GRPC_THREAD_POOL.
        return TenantDbMigrationListenerOrder.TOTAL_TENANTS_METRIC;
    }

    @EventListener(TenantRemovedEvent.class)
    public synchronized void onTenantRemoved(TenantRemovedEvent tenantRemovedEvent) {
        log.debug("Invalidating total tenants metric cache due to tenant {} removal", tenantRemovedEvent.getTenantId());
        // Clearing instead of decrementing keeps the count exactly equal to the registry on the
        // next collect.
        cachedTotalTenants = null;
    }
}
