/*
 * Publishes the Artifactory REST client's connection pool state as four unlabeled gauges that are
 * read fresh on every collect call. Each call asks the communication handler for one PoolStats
 * snapshot and copies its leased, pending, available and max counts into the list. When the
 * handler has no snapshot, that cycle reports nothing rather than zeros. The refresh period
 * reported to the framework is 60 seconds, and no last-update time is tracked.
 */
package org.jalrenor.access.server.service.metrics.providers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.core5.pool.PoolStats;
import org.jalrenor.access.server.service.communication.ArtifactoryRestCommunicationHandler;
import org.jalrenor.access.server.service.metrics.providers.util.ProviderUtil;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.springframework.stereotype.Component;

/**
 * Metrics provider exposing the HTTP connection pool stats of the Artifactory REST
 * client, read via {@link ArtifactoryRestCommunicationHandler}.
 *
 * <p>Metrics emitted:
 * <ul>
 *   <li><b>{@code leased}</b> - connections currently in use (gauge).</li>
 *   <li><b>{@code pending}</b> - threads waiting for a connection (gauge).</li>
 *   <li><b>{@code available}</b> - idle connections in the pool (gauge).</li>
 *   <li><b>{@code max}</b> - maximum pool size (gauge).</li>
 * </ul>
 */
@Component
@Slf4j
public class ArtifactoryHttpPoolMetricsProvider implements MetricProvider {

    private final ArtifactoryRestCommunicationHandler communicationHandler;

    public ArtifactoryHttpPoolMetricsProvider(ArtifactoryRestCommunicationHandler communicationHandler) {
        this.communicationHandler = communicationHandler;
    }

    @Override
    public String getName() {
        return "jfac_artifactory_http_pool";
    }

    @Override
    public String getDescription() {
        return "Access -> Artifactory HTTP connection pool metrics";
    }

    @Override
    public long getRefreshIntervalMillis() {
        // 60 seconds converts to 60,000 ms.
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        // A null snapshot yields an empty list, so no series is emitted for this cycle instead of
        // stale or zero values.
        PoolStats stats = communicationHandler.getPoolStatsSnapshot();
        if (stats == null) {
            return metrics;
        }
        // One empty immutable map is shared by all four gauges, so the series are told apart only
        // by metric name.
        Map<String, Object> labels = Map.of();
        ProviderUtil.addMetricWithLabelsToList(metrics, labels, "leased", Metric.MetricType.GAUGE,
                "Connections currently in use",
                stats.getLeased());
        ProviderUtil.addMetricWithLabelsToList(metrics, labels, "pending", Metric.MetricType.GAUGE,
                "Threads waiting for a connection",
                stats.getPending());
        ProviderUtil.addMetricWithLabelsToList(metrics, labels, "available", Metric.MetricType.GAUGE,
                "Idle connections in the pool",
                stats.getAvailable());
        ProviderUtil.addMetricWithLabelsToList(metrics, labels, "max", Metric.MetricType.GAUGE,
                "Maximum pool size",
                stats.getMax());
        return metrics;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        // Values are read live in collect and no timestamp is kept, so 0 is returned.
        return 0;
    }
}
