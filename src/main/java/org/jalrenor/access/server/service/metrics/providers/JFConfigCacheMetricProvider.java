/*
 * Exports per-tenant statistics of two caches held by JFConfigService as metrics. collect asks the
 * service for a list of TenantCacheStats for the key cache, then for the pattern cache. For each
 * tenant entry it emits six counters taken from Guava CacheStats plus a size gauge, labelled with
 * the tenant id and the cache name. A failure on one entry is logged at debug and skipped, so the
 * other tenants and the other cache are still reported.
 */
package org.jalrenor.access.server.service.metrics.providers;

import com.google.common.cache.CacheStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.cache.TenantCacheStats;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.service.metrics.providers.util.ProviderUtil;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.springframework.stereotype.Component;

/**
 * Surfaces the hit/miss/size counters of {@link JFConfigService}'s
 * key and pattern caches as metrics, per tenant. Reports cumulative
 * Guava {@link CacheStats} plus the current entry count.
 *
 * <p>Metric family: {@code jfac_jfconfig_cache}
 * <ul>
 *   <li>{@code hits} — labels: {@code tenantid},
 *       {@code cache_name} (key vs pattern)</li>
 *   <li>{@code misses}</li>
 *   <li>{@code load_success}</li>
 *   <li>{@code load_exception}</li>
 *   <li>{@code load_time_millis}</li>
 *   <li>{@code evictions}</li>
 *   <li>{@code size} — current entries per tenant.</li>
 * </ul>
 */
@Component
@Slf4j
public class JFConfigCacheMetricProvider implements MetricProvider {

    private static final String PROVIDER_NAME = "jfac_jfconfig_cache";
    private static final String DESCRIPTION = "JFConfigService key/pattern cache metrics provider";
    /**
     * 60 seconds, i.e. 60,000 ms.
     */
    private static final long REFRESH_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(60);
    private static final String LABEL_CACHE = "cache_name";
    /**
     * The two values of the cache_name label, telling the key cache apart from the pattern cache.
     */
    private static final String CACHE_KEY = "key";
    private static final String CACHE_PATTERN = "pattern";

    private final JFConfigService jfConfigService;

    public JFConfigCacheMetricProvider(JFConfigService jfConfigService) {
        this.jfConfigService = jfConfigService;
    }

    @Override
    public String getName() {
        return PROVIDER_NAME;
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
        List<Metric> metrics = new ArrayList<>();
        // Key cache first, then pattern cache, and the output list keeps this order. Each tenant's
        // seven metrics stay contiguous within it.
        collectFor(metrics, CACHE_KEY, jfConfigService.keyCacheStats());
        collectFor(metrics, CACHE_PATTERN, jfConfigService.patternCacheStats());
        return metrics;
    }

    private void collectFor(List<Metric> metrics, String cacheName, List<TenantCacheStats> snapshot) {
        // An empty snapshot list adds nothing for that cache.
        for (TenantCacheStats entry : snapshot) {
            try {
                // If this throws partway through, the metrics already added for this entry stay in
                // the list; only the rest of that entry is lost.
                addCacheMetrics(metrics, entry.tenantId(), cacheName, entry.stats(), entry.size());
            } catch (Exception e) {
                // Only the exception message is logged, without the stack trace, and the loop
                // continues with the next tenant.
                log.debug("Failed collecting jfconfig {} cache metrics for tenant {}: {}",
                        cacheName, entry.tenantId(), e.getMessage());
            }
        }
    }

    private void addCacheMetrics(List<Metric> metrics, String tenantId, String cacheName,
            CacheStats stats, long size) {
        // A fresh map for each tenant and cache pair, shared by all seven metrics of that pair.
        Map<String, Object> labels = new HashMap<>();
        labels.put("tenantid", tenantId);
        labels.put(LABEL_CACHE, cacheName);

        ProviderUtil.addMetricWithLabelsToList(metrics, labels, "hits",
                Metric.MetricType.COUNTER, "Number of cache hits",
                stats.hitCount());
        ProviderUtil.addMetricWithLabelsToList(metrics, labels, "misses",
                Metric.MetricType.COUNTER, "Number of cache misses",
                stats.missCount());
        ProviderUtil.addMetricWithLabelsToList(metrics, labels, "load_success",
                Metric.MetricType.COUNTER, "Successful loads from jfconfig",
                stats.loadSuccessCount());
        ProviderUtil.addMetricWithLabelsToList(metrics, labels, "load_exception",
                Metric.MetricType.COUNTER, "Load failures from jfconfig",
                stats.loadExceptionCount());
        // Guava reports totalLoadTime in nanoseconds, and toMillis truncates, e.g. 2,499,999 ns
        // becomes 2 ms.
        ProviderUtil.addMetricWithLabelsToList(metrics, labels, "load_time_millis",
                Metric.MetricType.COUNTER, "Total time spent loading from jfconfig (millis)",
                TimeUnit.NANOSECONDS.toMillis(stats.totalLoadTime()));
        ProviderUtil.addMetricWithLabelsToList(metrics, labels, "evictions",
                Metric.MetricType.COUNTER, "Number of evictions",
                stats.evictionCount());
        // Size comes from the TenantCacheStats entry, not from CacheStats. It is a point-in-time
        // count, hence a gauge, unlike the cumulative counters above.
        ProviderUtil.addMetricWithLabelsToList(metrics, labels, "size",
                Metric.MetricType.GAUGE, "Current entry count",
                size);
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        // No last-update time is kept, so 0 is returned.
        return 0;
    }
}
