/*
 * Reports each slow query's total time and execution count, labelled by its flattened SQL text
 * and, for tenant-aware sources, by tenant. collect chooses its path from the data source type: a
 * tenant-aware source supplies one query set per tenant, otherwise the metrics data source is
 * unwrapped for a single set. addMetrics turns every set into two metrics per query. Unwrapping
 * errors are logged and yield no metrics.
 */
package org.jalrenor.access.server.service.metrics.providers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.jalrenor.access.server.service.metrics.providers.util.ProviderUtil;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.metric.DatabaseMetrics;
import org.jalrenor.storage.metric.MetricSqlQuery;
import org.jalrenor.storage.metric.MetricsDataSource;
import org.jalrenor.storage.multitenant.TenantAwareDataSource;

@Slf4j
public class SlowQueriesMetricsProvider implements MetricProvider {

    private final JFrogDataSource dataSource;

    public SlowQueriesMetricsProvider(JFrogDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getName() {
        return "jfac_slow_queries";
    }

    @Override
    public String getDescription() {
        return "Access Slow Queries";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        // This tests the held object itself, unlike the fallback path, which goes through
        // isWrapperFor and unwrap; a tenant-aware source that is only wrapped takes the else
        // branch.
        if (dataSource instanceof TenantAwareDataSource tenantAwareDataSource) {
            Map<String, SortedSet<MetricSqlQuery>> queriesListMap = tenantAwareDataSource.getSlowQueriesForAllDataSources();
            // A null or empty per-tenant map produces no metrics.
            if (MapUtils.isNotEmpty(queriesListMap)) {
                for (Map.Entry<String, SortedSet<MetricSqlQuery>> queries : queriesListMap.entrySet()) {
                    Map<String, Object> labels = new HashMap<>();
                    labels.put("tenantid", queries.getKey());
                    addMetrics(labels, queries.getValue(), metrics);
                }
            }
        } else {
            SortedSet<MetricSqlQuery> queriesList = getSlowQueriesList();
            // The single-source path adds no tenantid label.
            Map<String, Object> labels = new HashMap<>();
            addMetrics(labels, queriesList, metrics);
        }

        return metrics;
    }

    private void addMetrics(Map<String, Object> labelsWithTenant, SortedSet<MetricSqlQuery> queriesList, List<Metric> metrics) {
        if (CollectionUtils.isNotEmpty(queriesList)) {
            queriesList.forEach(q -> {
                // Copies the base labels so each query gets its own map and the query label does
                // not leak between queries.
                Map<String, Object> labels = new HashMap<>(labelsWithTenant);
                // Flattens the SQL onto one line by stripping each line's leading whitespace and
                // joining the lines with single spaces; "SELECT *" followed by a line "    FROM t"
                // becomes "SELECT * FROM t".
                labels.put("query", q.getSql().lines().map(String::stripLeading).collect(Collectors.joining(" ")));
                long duration = q.getTotalTime();
                long count = q.getCount();
                // Two metrics are added per query, so n queries give 2n metrics for this label
                // set.
                ProviderUtil.addMetricWithLabelsToList(metrics, labels, "duration", Metric.MetricType.SECONDS, "Total time taken for query ", duration);
                ProviderUtil.addMetricWithLabelsToList(metrics, labels, "count", Metric.MetricType.COUNTER, "Number of times query has been executed ", count);
            });
        }
    }

    private SortedSet<MetricSqlQuery> getSlowQueriesList() {
        // Starts as an empty set so the caller gets an empty set, not null, when the source is not
        // a metrics wrapper or unwrapping throws.
        SortedSet<MetricSqlQuery> queriesList = new TreeSet<>();
        log.trace("Collecting slow db query metrics for Access from MetricsDataSource..");
        try {
            if (dataSource.isWrapperFor(MetricsDataSource.class)) {
                DatabaseMetrics metrics = dataSource.unwrap(MetricsDataSource.class).getMetrics();
                queriesList = metrics.topQueriesByTotalTime();
            } else {
                log.debug("DataSource is not wrapper for Metrics Datasource");
            }
        } catch (SQLException e) {
            log.warn("Error using datasource : {}", e.getMessage(), e);
        }
        return queriesList;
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
