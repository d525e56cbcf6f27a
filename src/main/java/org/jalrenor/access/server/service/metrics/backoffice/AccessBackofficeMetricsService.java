package org.jalrenor.access.server.service.metrics.backoffice;

import com.google.common.base.Function;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;

import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.version.AccessVersion;
import org.jalrenor.jfconnect.client.JFConnectClient;
import org.jalrenor.metrics.backoffice.BackofficeMetricsService;
import org.jalrenor.metrics.backoffice.exception.BackofficeMetricsException;
import org.jalrenor.metrics.backoffice.model.Metric;
import org.jalrenor.metrics.backoffice.model.MetricsConfigs;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * BackofficeMetricsService for access
 */
@Service
@Slf4j
public class AccessBackofficeMetricsService {
    /**
     * Built once from the constructor and used by every logMetric call.
     */
    private BackofficeMetricsService backofficeMetricsService;

    public AccessBackofficeMetricsService(
            AccessHome accessHome,
            MultiTenantService multiTenantService,
            TenantContextService tenantContextService,
            @Autowired(required = false) JFConnectClient jfConnectClient
    ) {
        init(accessHome, multiTenantService, tenantContextService, jfConnectClient);
    }

    private void init(
            AccessHome accessHome,
            MultiTenantService multiTenantService,
            TenantContextService tenantContextService,
            JFConnectClient jfConnectClient
    ) {
        this.backofficeMetricsService = new BackofficeMetricsService(
                accessHome.getUsageDir().getAbsolutePath(),
                90000,
                getMetricsConfigProvider(multiTenantService, jfConnectClient),
                AccessVersion.current().getName(),
                multiTenantService.isEnabled(),
                tenantContextService);
    }

    /**
     * Creates a provider function that fetches metrics configuration for a given tenant.
     * <p>
     * When multi-tenancy is enabled and a tenant id is given, the tenant context is loaded
     * for the fetch and cleared afterwards.
     * <p>
     * For single tenant scenarios (no multi-tenancy):
     * - Fetches without tenant context
     */
    private Function<String, Optional<MetricsConfigs>> getMetricsConfigProvider(
            MultiTenantService multiTenantService,
            JFConnectClient jfConnectClient
    ) {
        // Called with a tenant id, which may be null; a null id is fetched without loading any
        // tenant context.
        return tenantId -> {
            if (jfConnectClient == null) {
                // JFConnect client is disabled, default to empty config
                return Optional.empty();
            }

            // The context is loaded only with multi-tenancy on and a non-null id. Otherwise the
            // fetch runs in whatever context the calling thread already has.
            boolean mtContext = multiTenantService.isEnabled() && tenantId != null;
            if (mtContext) {
                multiTenantService.loadTenantContext(tenantId);
            }

            try {
                // Fetch tenant metrics config and return as Optional
                Optional<MetricsConfigs> configs = jfConnectClient.metricsConfig().getMetricsConfig();
                // Turns a null result from the client into an empty Optional.
                return Optional.ofNullable(configs).orElse(Optional.empty());
            } catch (Exception e) {
                // Any failure yields an empty config and is logged only at debug, so it is silent
                // at default log levels.
                log.debug("Error while loading metrics config for tenant: {}", tenantId, e);
                return Optional.empty();
            } finally {
                // Clears only a context this function loaded, leaving a context set by the caller
                // untouched.
                if (mtContext) {
                    multiTenantService.clearTenantContext();
                }
            }
        };
    }

    /**
     * Log metric to the backoffice metrics service
     *
     * @param metricName           metrics name
     * @param value                metrics value
     * @param labels               optional extra labels
     */
    public void logMetric(String metricName, long value, Map<String, String> labels) {
        // Failures from the backoffice service are reduced to a warning; the caller never sees the
        // exception.
        try {
            Metric metric = Metric.builder()
                    .metricName(metricName)
                    .value(value)
                    .labels(labels)
                    .build();
            backofficeMetricsService.log(metric);
            log.debug("Logged metric: {}", metricName);
        } catch (BackofficeMetricsException e) {
            log.warn("Failed to log metric: {}", metricName);
            log.debug("", e);
        }
    }
}
