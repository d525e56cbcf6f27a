/*
 * Reports database connection-pool gauges, either per tenant or for a single Hikari pool. The
 * constructor inspects the given data source once through the JDBC unwrap mechanism and stores at
 * most one of two targets. collect reads whichever target was stored, preferring the tenant-aware
 * one. If no target is found, or unwrapping throws, both fields stay null and collect returns an
 * empty list on every call.
 */
package org.jalrenor.access.server.service.metrics.providers;

import com.zaxxer.hikari.HikariPoolMXBean;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jalrenor.access.server.service.metrics.providers.util.ProviderUtil;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.storage.HikariJDBCDataSource;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.metric.MetricsDataSource;
import org.jalrenor.storage.multitenant.DataSourceMetricUtils;
import org.jalrenor.storage.multitenant.TenantAwareDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseConnectionMetricProvider implements MetricProvider {

    private static final Logger log = LoggerFactory.getLogger(DatabaseConnectionMetricProvider.class);

    /**
     * Set only when the data source wraps a tenant-aware source; when set, collect uses it and
     * ignores the Hikari field.
     */
    private TenantAwareDataSource tenantAwareDataSource;
    /**
     * Set when the data source wraps a Hikari source either directly or inside the metrics
     * wrapper.
     */
    private HikariJDBCDataSource hikariJdbcDatasource;

    public DatabaseConnectionMetricProvider(JFrogDataSource jFrogDataSource) {
        try {
            // Checks run in order: tenant-aware, then metrics wrapper, then plain Hikari. A source
            // that matches the metrics wrapper but holds no Hikari source leaves both fields null,
            // and the plain Hikari branch is not tried.
            if (jFrogDataSource.isWrapperFor(TenantAwareDataSource.class)) {
                configureDataSource(jFrogDataSource.unwrap(TenantAwareDataSource.class));
            } else if (jFrogDataSource.isWrapperFor(MetricsDataSource.class)) {
                MetricsDataSource metricsDataSource = jFrogDataSource.unwrap(MetricsDataSource.class);
                if (metricsDataSource.isWrapperFor(HikariJDBCDataSource.class)) {
                    configureDataSource(metricsDataSource.unwrap(HikariJDBCDataSource.class));
                }
            } else if (jFrogDataSource.isWrapperFor(HikariJDBCDataSource.class)) {
                configureDataSource(jFrogDataSource.unwrap(HikariJDBCDataSource.class));
            } else {
                log.debug("Database source is neither TenantAwareDataSource nor HikariJdbcDataSource. Hence metrics won't be collected");
            }
        } catch (SQLException e) {
            // The warning logs only the message; the stack trace appears only at debug level
            // because the exception is passed as the extra argument there.
            log.warn("Unable to gather Database Connection Metrics {}", e.getMessage());
            log.debug("Unable to gather Database Connection Metrics {}", e.getMessage(), e);
        }
    }

    /**
     * Overload chosen by the static type of the unwrapped object; it only stores the reference.
     */
    private void configureDataSource(TenantAwareDataSource dataSource) throws SQLException {
        this.tenantAwareDataSource = dataSource;
    }

    /**
     * Same as the tenant-aware overload: stores the reference and does nothing else.
     */
    private void configureDataSource(HikariJDBCDataSource dataSource) throws SQLException {
        this.hikariJdbcDatasource = dataSource;
    }

    @Override
    public String getName() {
        return "jfac_db_connections";
    }

    @Override
    public String getDescription() {
        return "Access database connection metrics provider";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        // Tenant branch emits the same six gauges for every tenant, labelled by tenantid; three
        // tenants give 18 metrics.
        if (tenantAwareDataSource != null) {
            for (Map.Entry<String, DataSourceMetricUtils.DataSourcePoolMetrics> entry : tenantAwareDataSource
                    .getDataSourceMetrics()
                    .entrySet()) {
                DataSourceMetricUtils.DataSourcePoolMetrics poolMetrics = entry.getValue();
                Map<String, Object> labels = Map.of("tenantid", entry.getKey());
                ProviderUtil.addMetricWithLabelsToList(metrics, labels, "active", Metric.MetricType.GAUGE, "Active Connection", poolMetrics.activeConnection());
                ProviderUtil.addMetricWithLabelsToList(metrics, labels, "idle", Metric.MetricType.GAUGE, "Idle Connection", poolMetrics.idleConnection());
                ProviderUtil.addMetricWithLabelsToList(metrics, labels, "awaiting", Metric.MetricType.GAUGE, "Awaiting Connection", poolMetrics.awaitingConnection());
                ProviderUtil.addMetricWithLabelsToList(metrics, labels, "current", Metric.MetricType.GAUGE, "Total Connection", poolMetrics.totalConnection());
                ProviderUtil.addMetricWithLabelsToList(metrics, labels, "conf_max_pool", Metric.MetricType.GAUGE, "Max Pool Size", poolMetrics.maxPoolSize());
                ProviderUtil.addMetricWithLabelsToList(metrics, labels, "conf_min_idle", Metric.MetricType.GAUGE, "Min Idle Connections", poolMetrics.minIdle());
            }
        } else if (hikariJdbcDatasource != null && hikariJdbcDatasource.getHikariPoolMXBean() != null) {
            HikariPoolMXBean hikariPoolMXBean = hikariJdbcDatasource.getHikariPoolMXBean();
            // A single pool has no tenant, so the series carry no labels.
            Map<String, Object> labels = Map.of();
            ProviderUtil.addMetricWithLabelsToList(metrics, labels, "active", Metric.MetricType.GAUGE, "Active Connection", hikariPoolMXBean.getActiveConnections());
            ProviderUtil.addMetricWithLabelsToList(metrics, labels, "idle", Metric.MetricType.GAUGE, "Idle Connection", hikariPoolMXBean.getIdleConnections());
            ProviderUtil.addMetricWithLabelsToList(metrics, labels, "awaiting", Metric.MetricType.GAUGE, "Awaiting Connection", hikariPoolMXBean.getThreadsAwaitingConnection());
            ProviderUtil.addMetricWithLabelsToList(metrics, labels, "current", Metric.MetricType.GAUGE, "Total Connections in the Pool", hikariPoolMXBean.getTotalConnections());
            // The two configuration gauges come from the data source settings, while the four live
            // counts above come from the pool MXBean.
            ProviderUtil.addMetricWithLabelsToList(metrics, labels, "conf_max_pool", Metric.MetricType.GAUGE, "Max Pool Size", hikariJdbcDatasource.getMaximumPoolSize());
            ProviderUtil.addMetricWithLabelsToList(metrics, labels, "conf_min_idle", Metric.MetricType.GAUGE, "Min Idle Connections", hikariJdbcDatasource.getMinimumIdle());
        }
        return metrics;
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
