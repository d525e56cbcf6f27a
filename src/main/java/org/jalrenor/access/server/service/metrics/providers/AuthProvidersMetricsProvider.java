/*
 * Counts OAuth provider settings and reports them as gauges, each labeled type=OAUTH. It reports
 * total and enabled counts overall, the same two counts per upper-cased provider type, and a 1 or
 * 0 for the global OAuth enable setting. Collection returns nothing until a JFConfigReadyEvent has
 * been received. When multi-tenancy is enabled without a loaded tenant context, it loads and
 * clears each tenant's context in turn and adds a tenantid label. Otherwise it collects once in
 * the current context with no tenant label.
 */
package org.jalrenor.access.server.service.metrics.providers;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.model.authentication.OAuthProviderSetting;
import org.jalrenor.access.server.service.auth.oauth.OAuthProvidersService;
import org.jalrenor.access.server.service.jfconfig.JFConfigEventOrder;
import org.jalrenor.access.server.service.jfconfig.JFConfigReadyEvent;
import org.jalrenor.access.server.service.metrics.providers.util.ProviderUtil;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.jspecify.annotations.NonNull;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;

/**
 * Provides metrics for configured authentication providers.
 * Collects counts of auth providers by type, enabled status,
 * and global auth type enablement.
 */
@Component
@Slf4j
public class AuthProvidersMetricsProvider implements MetricProvider, ApplicationListener<JFConfigReadyEvent>, Ordered {
    /**
     * Starts false and is set to true by the ready event, never back. It is volatile because the
     * event-publishing thread writes it and the collecting thread reads it.
     */
    private volatile boolean jfConfigReady;

    private static final String JFAC_AUTH_PROVIDER = "jfac_auth_provider";
    private static final String DESCRIPTION = "Access Auth Providers metrics provider";
    /**
     * One hour in milliseconds, that is 3600000.
     */
    private static final long REFRESH_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(1);
    private static final String AUTH_PROVIDER_COUNT_TOTAL = "count";
    private static final String AUTH_PROVIDER_COUNT_ENABLED = "enabled_count";
    private static final String AUTH_PROVIDER_GLOBAL_ENABLED = "global_enabled";
    private static final String LABEL_TYPE = "type";
    private static final String LABEL_PROVIDER_TYPE = "providerType";
    private static final String OAUTH = "OAUTH";
    private static final String DESC_TOTAL = "Total number of configured auth providers";
    private static final String DESC_ENABLED = "Number of enabled auth providers";
    private static final String DESC_PER_TYPE = "Number of auth providers by provider type";
    private static final String DESC_ENABLED_PER_TYPE = "Number of enabled auth providers by provider type";
    private static final String DESC_GLOBAL_ENABLED = "Whether auth provider type is enabled at global level (1=enabled, 0=disabled)";
    private final OAuthProvidersService oAuthProvidersService;
    private final MultiTenantService multiTenantService;

    public AuthProvidersMetricsProvider(OAuthProvidersService oAuthProvidersService, MultiTenantService multiTenantService) {
        this.oAuthProvidersService = oAuthProvidersService;
        this.multiTenantService = multiTenantService;
    }

    /**
     * Places this listener at the OTHERS position among listeners of the ready event.
     */
    @Override
    public int getOrder() {
        return JFConfigEventOrder.OTHERS.getOrder();
    }

    @Override
    public void onApplicationEvent(@NonNull JFConfigReadyEvent event) {
        this.jfConfigReady = true;
    }

    @Override
    public String getName() {
        return JFAC_AUTH_PROVIDER;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public long getRefreshIntervalMillis() {
        return REFRESH_INTERVAL_MILLIS;
    }

    @Override
    public List<Metric> collect() {
        log.debug("Collecting metrics for auth providers");
        List<Metric> metrics = new ArrayList<>();
        // Before the configuration-ready event, each call returns an empty list instead of
        // querying the OAuth service.
        if (!jfConfigReady) {
            return metrics;
        }
        // No loaded tenant context under multi-tenancy means no single tenant to read, so every
        // tenant is visited; otherwise the current context is used and no tenantid label is added.
        if (multiTenantService.isTenantContextUnavailableWhenMTEnabled()) {
            collectMetricsForAllTenants(metrics);
        } else {
            collectMetrics(metrics, Map.of());
        }
        return metrics;
    }

    /**
     * Collects metrics for all tenants by loading each tenant context and collecting metrics.
     */
    private void collectMetricsForAllTenants(List<Metric> metrics) {
        // A failure to list tenants ends the whole run with a warning and no metrics. A failure
        // inside one tenant is logged at debug level and the loop moves on. Metrics that tenant
        // had already added before the failure remain in the list.
        Map<String, TenantContext> tenantContexts;
        try {
            tenantContexts = multiTenantService.getAllTenantContexts();
        } catch (Exception e) {
            log.warn("Failed to get tenant contexts for AuthProvidersMetricsProvider collection", e);
            return;
        }

        for (Map.Entry<String, TenantContext> entry : tenantContexts.entrySet()) {
            String tenantId = entry.getKey();
            try {
                multiTenantService.loadTenantContext(tenantId);
                collectMetrics(metrics, Map.of("tenantid", tenantId));
            } catch (Exception e) {
                log.debug("Failed to collect auth provider metrics for tenant: {}", tenantId, e);
            } finally {
                // Clearing after each tenant keeps the next tenant's collection from running in
                // the previous context and leaves the collecting thread without a tenant context
                // at the end.
                multiTenantService.clearTenantContext();
            }
        }
    }

    /**
     * tenantLabel is either empty or holds only tenantid. Example: providers github enabled,
     * GitHub disabled and a null type enabled give total 3 and enabled 2. Per type, GITHUB gets
     * total 2 and enabled 1, and UNKNOWN gets total 1 and enabled 1.
     */
    private void collectMetrics(List<Metric> metrics, Map<String, Object> tenantLabel) {
        List<OAuthProviderSetting> providers = oAuthProvidersService.list();
        // Each metric later gets its own copy of this map, so adding providerType to one label set
        // never changes labels already attached to another metric.
        Map<String, Object> typeLabel = new HashMap<>(tenantLabel);
        typeLabel.put(LABEL_TYPE, OAUTH);

        int total = providers.size();
        // The enabled count is a long and is cast to int when added.
        long enabledCount = providers.stream().filter(OAuthProviderSetting::enabled).count();
        ProviderUtil.addMetricWithLabelsToList(metrics, new HashMap<>(typeLabel),
                AUTH_PROVIDER_COUNT_TOTAL, Metric.MetricType.GAUGE, DESC_TOTAL, total);
        ProviderUtil.addMetricWithLabelsToList(metrics, new HashMap<>(typeLabel),
                AUTH_PROVIDER_COUNT_ENABLED, Metric.MetricType.GAUGE, DESC_ENABLED, (int) enabledCount);

        // Groups by normalized type; teeing runs a plain count and an enabled-only count over the
        // same group and combines the two into one ProviderTypeCounts.
        Map<String, ProviderTypeCounts> byProviderType = providers.stream()
                .collect(Collectors.groupingBy(
                        s -> normalizeProviderType(s.providerType()),
                        Collectors.teeing(
                                Collectors.counting(),
                                Collectors.filtering(OAuthProviderSetting::enabled, Collectors.counting()),
                                ProviderTypeCounts::new)));
        for (Map.Entry<String, ProviderTypeCounts> entry : byProviderType.entrySet()) {
            String providerType = entry.getKey();
            ProviderTypeCounts counts = entry.getValue();
            Map<String, Object> labels = new HashMap<>(typeLabel);
            labels.put(LABEL_PROVIDER_TYPE, providerType);
            ProviderUtil.addMetricWithLabelsToList(metrics, labels, AUTH_PROVIDER_COUNT_TOTAL,
                    Metric.MetricType.GAUGE, DESC_PER_TYPE, (int) counts.total());
            // Copied again so the per-type total and enabled metrics hold separate label maps.
            ProviderUtil.addMetricWithLabelsToList(metrics, new HashMap<>(labels), AUTH_PROVIDER_COUNT_ENABLED,
                    Metric.MetricType.GAUGE, DESC_ENABLED_PER_TYPE, (int) counts.enabled());
        }

        // Read per collection run, and per tenant when iterating tenants, so each tenant reports
        // its own global flag.
        boolean globalEnabled = oAuthProvidersService.getGeneralSettings().enable();
        ProviderUtil.addMetricWithLabelsToList(metrics, new HashMap<>(typeLabel),
                AUTH_PROVIDER_GLOBAL_ENABLED, Metric.MetricType.GAUGE, DESC_GLOBAL_ENABLED,
                globalEnabled ? 1 : 0);
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        return 0;
    }

    /**
     * A null type is counted under UNKNOWN. Locale.ROOT keeps the upper-casing independent of the
     * server's default locale, for example Turkish dotted i.
     */
    private static String normalizeProviderType(String providerType) {
        return providerType != null ? providerType.toUpperCase(Locale.ROOT) : "UNKNOWN";
    }

    /**
     * Holds one provider type's total and enabled counts as produced by the teeing collector.
     */
    private record ProviderTypeCounts(long total, long enabled) {
    }
}
