// Stand-in for the maker's JDBC library (org.jalrenor.storage.multitenant): one connection pool per tenant,
// chosen by the tenant of the calling thread.
package org.jalrenor.storage.multitenant;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.sysconf.TenantAwareSysconfig;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.sql.DataSource;

import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.metric.MetricSqlQuery;
import org.jalrenor.storage.metric.MetricsDataSource;

/**
 * Each tenant's pool is built on first use from the database settings that the tenant-aware
 * system configuration gives for that tenant.
 */
public class TenantAwareDataSource extends JFrogDataSource {
    private final TenantAwareSysconfig sysconfig;
    private final TenantContextService tenantContextService;
    private final String serviceName;
    private final Function<DbProperties, JFrogDataSource> dataSourceFactory;
    private final Map<String, JFrogDataSource> dataSources = new ConcurrentHashMap<>();

    public TenantAwareDataSource(TenantAwareSysconfig sysconfig, TenantContextService tenantContextService,
            TenantRegistryService tenantRegistryService, String serviceName,
            Function<DbProperties, JFrogDataSource> dataSourceFactory) {
        this.sysconfig = sysconfig;
        this.tenantContextService = tenantContextService;
        this.serviceName = serviceName;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    protected DataSource delegate() throws SQLException {
        String tenantId = tenantContextService.getTenantContext().map(TenantContext::getId)
                .orElseThrow(() -> new SQLException("No tenant in the current context"));
        return dataSources.computeIfAbsent(tenantId,
                id -> dataSourceFactory.apply(new DbProperties(sysconfig::get, null, null, serviceName)));
    }

    /**
     * Pool figures per tenant id, for the pools built so far.
     */
    public Map<String, DataSourceMetricUtils.DataSourcePoolMetrics> getDataSourceMetrics() {
        Map<String, DataSourceMetricUtils.DataSourcePoolMetrics> result = new HashMap<>();
        dataSources.forEach((tenantId, dataSource) ->
                DataSourceMetricUtils.poolMetrics(dataSource).ifPresent(metrics -> result.put(tenantId, metrics)));
        return result;
    }

    /**
     * The slowest queries per tenant id, for the pools built so far.
     */
    public Map<String, SortedSet<MetricSqlQuery>> getSlowQueriesForAllDataSources() {
        Map<String, SortedSet<MetricSqlQuery>> result = new HashMap<>();
        dataSources.forEach((tenantId, dataSource) -> {
            if (dataSource instanceof MetricsDataSource metricsDataSource) {
                result.put(tenantId, metricsDataSource.getMetrics().topQueriesByTotalTime());
            }
        });
        return result;
    }

    @Override
    public void close() throws IOException {
        for (JFrogDataSource dataSource : dataSources.values()) {
            dataSource.close();
        }
        dataSources.clear();
    }
}
