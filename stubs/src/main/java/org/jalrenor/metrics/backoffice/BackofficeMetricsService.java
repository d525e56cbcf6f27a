// Stand-in for the platform's metrics library: appends back-office metrics as JSON lines to
// <usage dir>/backoffice-metrics.log, unless the tenant's metrics settings (fetched through the
// given provider and kept for configCacheMillis) switch them off.
package org.jalrenor.metrics.backoffice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.jalrenor.metrics.backoffice.exception.BackofficeMetricsException;
import org.jalrenor.metrics.backoffice.model.Metric;
import org.jalrenor.metrics.backoffice.model.MetricsConfigs;

public class BackofficeMetricsService {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String SINGLE_TENANT = "";

    private final Path file;
    private final long configCacheMillis;
    private final Function<String, Optional<MetricsConfigs>> configProvider;
    private final String version;
    private final boolean multiTenant;
    private final TenantContextService tenantContextService;
    private final Map<String, CachedConfig> configs = new ConcurrentHashMap<>();

    public BackofficeMetricsService(String usageDir, long configCacheMillis, Function<String, Optional<MetricsConfigs>> configProvider,
                                    String version, boolean multiTenant, TenantContextService tenantContextService) {
        this.file = Path.of(usageDir, "backoffice-metrics.log");
        this.configCacheMillis = configCacheMillis;
        this.configProvider = configProvider;
        this.version = version;
        this.multiTenant = multiTenant;
        this.tenantContextService = tenantContextService;
    }

    public void log(Metric metric) throws BackofficeMetricsException {
        String tenantId = multiTenant ? currentTenantId() : null;
        Optional<MetricsConfigs> config = config(tenantId);
        if (config.isPresent() && (!config.get().isEnabled()
                || (config.get().getDisabledMetrics() != null && config.get().getDisabledMetrics().contains(metric.getMetricName())))) {
            return;
        }
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("timestamp", System.currentTimeMillis());
        line.put("metric_name", metric.getMetricName());
        line.put("value", metric.getValue());
        line.put("labels", metric.getLabels());
        line.put("version", version);
        if (tenantId != null) {
            line.put("tenant_id", tenantId);
        }
        try {
            String json = MAPPER.writeValueAsString(line) + System.lineSeparator();
            synchronized (this) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, json, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (IOException e) {
            throw new BackofficeMetricsException("Could not write metric " + metric.getMetricName() + " to " + file, e);
        }
    }

    private Optional<MetricsConfigs> config(String tenantId) {
        long now = System.currentTimeMillis();
        CachedConfig cached = configs.compute(tenantId == null ? SINGLE_TENANT : tenantId, (key, old) ->
                old != null && now - old.fetchedAt() < configCacheMillis ? old : new CachedConfig(configProvider.apply(tenantId), now));
        return cached.config();
    }

    private String currentTenantId() {
        return tenantContextService.getTenantContext().map(TenantContext::getId).orElse(null);
    }

    private record CachedConfig(Optional<MetricsConfigs> config, long fetchedAt) {
    }
}
