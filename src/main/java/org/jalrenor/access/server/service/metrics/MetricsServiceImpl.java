/*
 * Starts a background metrics collector when the system configuration enables it, and serves
 * OpenMetrics text from that collector. init reads the enabled flag and builds an exclusion list
 * that includes sys_memory and sys_cpu in both of its branches. It then reads the interval in
 * seconds and appends this service's providers to the library's predefined ones. It hands them,
 * with a one-thread scheduled executor, to MetricsHelper.start. The collector field is assigned
 * only in init, so getOpenMetrics returns an empty string until init has run with metrics enabled.
 */
package org.jalrenor.access.server.service.metrics;

import com.jalrenor.sysconf.SysConfig;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.service.metrics.providers.AccessConfigSizeMetricProvider;
import org.jalrenor.access.server.service.metrics.providers.AuthProvidersMetricsProvider;
import org.jalrenor.access.server.service.metrics.providers.ConnectedObserverMetricsProvider;
import org.jalrenor.access.server.service.metrics.providers.DatabaseConnectionMetricProvider;
import org.jalrenor.access.server.service.metrics.providers.GrpcThreadPoolMetricsProvider;
import org.jalrenor.access.server.service.metrics.providers.RuntimeMemoryMetricsProvider;
import org.jalrenor.access.server.service.metrics.providers.ScheduledTaskMetricsProvider;
import org.jalrenor.access.server.service.metrics.providers.SlowQueriesMetricsProvider;
import org.jalrenor.access.server.service.metrics.providers.SpringActuatorMetricProvider;
import org.jalrenor.access.server.service.metrics.providers.TenantInitFailureMetricsProvider;
import org.jalrenor.access.server.service.metrics.providers.TomcatThreadsUsageProvider;
import org.jalrenor.access.server.service.metrics.providers.TotalTenantsMetricProvider;
import org.jalrenor.metrics.MetricsCollector;
import org.jalrenor.metrics.MetricsHelper;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.metrics.model.Providers;
import org.jalrenor.metrics.providers.FeatureAdoptionProvider;
import org.jalrenor.storage.JFrogDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Responsible for initializing the metrics framework and collecting metrics.
 */
@Slf4j
@Service
public class MetricsServiceImpl implements MetricsService {
    /**
     * Both loggers are handed to MetricsHelper.start in init along with the provider list and
     * interval.
     */
    private static final Logger metricsLogger = LoggerFactory.getLogger("METRICS");
    private static final Logger metricEventsLogger = LoggerFactory.getLogger("METRICS_EVENTS");
    /**
     * Appended to the configured exclusions in init whether or not access.metrics.exclude is set,
     * so these two providers are excluded even with an empty setting.
     */
    private static final String excludedMetrics = "sys_memory,sys_cpu";
    /**
     * SysConfig keys: enabled defaults to false, exclude to an empty string, and intervalSecs to
     * 60 when absent.
     */
    private static final String ACCESS_METRICS_ENABLED = "access.metrics.enabled";
    private static final String ACCESS_METRICS_EXCLUDE = "access.metrics.exclude";
    private static final String ACCESS_METRICS_INTERVAL = "access.metrics.intervalSecs";

    private final AccessHome accessHome;
    /**
     * Set to true only as the last step of init, so it stays false when init returns early because
     * metrics are disabled.
     */
    @Getter
    private boolean metricServiceRunning;
    /**
     * Null until init finishes with metrics enabled; getOpenMetrics checks for null before using
     * it.
     */
    private MetricsCollector metricsCollector;
    private final JFrogDataSource jFrogDataSource;
    private final FeatureAdoptionProvider featureAdoptionProvider;
    private final AccessConfigSizeMetricProvider accessConfigSizeMetricProvider;
    private final TomcatThreadsUsageProvider tomcatThreadsUsageProvider;
    private final TotalTenantsMetricProvider totalTenantsMetricProvider;
    private final ScheduledTaskMetricsProvider scheduledTaskMetricsProvider;
    private final TenantInitFailureMetricsProvider tenantInitFailureMetricsProvider;
    private final ConnectedObserverMetricsProvider connectedObserverMetricsProvider;
    private final GrpcThreadPoolMetricsProvider grpcThreadPoolMetricsProvider;
    private final SpringActuatorMetricProvider springActuatorMetricProvider;
    private final AuthProvidersMetricsProvider authProvidersMetricsProvider;

    /**
     * The constructor only stores references; nothing is scheduled until init is called.
     */
    @Autowired
    public MetricsServiceImpl(
            AccessHome accessHome,
            @Qualifier("dataSource") JFrogDataSource jFrogDataSource,
            @Qualifier("featureAdoptionMetricsProvider") FeatureAdoptionProvider featureAdoptionProvider,
            AccessConfigSizeMetricProvider accessConfigSizeMetricProvider,
            TotalTenantsMetricProvider totalTenantsMetricProvider,
            TomcatThreadsUsageProvider tomcatThreadsUsageProvider,
            ScheduledTaskMetricsProvider scheduledTaskMetricsProvider,
            TenantInitFailureMetricsProvider tenantInitFailureMetricsProvider,
            ConnectedObserverMetricsProvider connectedObserverMetricsProvider,
            GrpcThreadPoolMetricsProvider grpcThreadPoolMetricsProvider,
            SpringActuatorMetricProvider springActuatorMetricProvider,
            AuthProvidersMetricsProvider authProvidersMetricsProvider
    ) {
        this.accessHome = accessHome;
        this.jFrogDataSource = jFrogDataSource;
        this.featureAdoptionProvider = featureAdoptionProvider;
        this.accessConfigSizeMetricProvider = accessConfigSizeMetricProvider;
        this.tomcatThreadsUsageProvider = tomcatThreadsUsageProvider;
        this.totalTenantsMetricProvider = totalTenantsMetricProvider;
        this.scheduledTaskMetricsProvider = scheduledTaskMetricsProvider;
        this.tenantInitFailureMetricsProvider = tenantInitFailureMetricsProvider;
        this.connectedObserverMetricsProvider = connectedObserverMetricsProvider;
        this.grpcThreadPoolMetricsProvider = grpcThreadPoolMetricsProvider;
        this.springActuatorMetricProvider = springActuatorMetricProvider;
        this.authProvidersMetricsProvider = authProvidersMetricsProvider;
    }

    /**
     * Initialize metrics framework.
     */
    @Override
    public void init() {
        SysConfig sysConfig = accessHome.getSysConf();
        boolean metricsEnabled = isMetricsEnabled(sysConfig);
        if (!metricsEnabled) {
            log.debug("Metrics Framework Service is disabled");
            return;
        }

        // Created after the enabled check, so no executor thread exists when metrics are disabled.
        ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

        // Example: a setting of "slow_queries" becomes "slow_queries,sys_memory,sys_cpu" and the
        // list [slow_queries, sys_memory, sys_cpu]. An empty setting gives [sys_memory, sys_cpu].
        // Entries are not trimmed, so a space after a comma stays part of the name.
        String excludedProvidersStr = sysConfig.get(ACCESS_METRICS_EXCLUDE, "");
        excludedProvidersStr = excludedProvidersStr.isEmpty() ? excludedMetrics
                : excludedProvidersStr + "," + excludedMetrics;
        List<String> excludedProvidersList = Stream.of(excludedProvidersStr.split(",")).toList();
        log.debug("Excluded metrics in Access: {}", excludedProvidersList);

        // 60 stays the interval whenever getLong throws NumberFormatException; the warning omits
        // the stack trace, which is logged only at debug level.
        long interval = Duration.ofSeconds(60).getSeconds();
        try {
            interval = sysConfig.getLong(ACCESS_METRICS_INTERVAL, interval);
        } catch (NumberFormatException e) {
            log.warn("Metrics interval configuration is not a number, hence using defaults " +
                    interval + " seconds as the interval");
            log.debug("Exception occurred while reading metrics interval configuration, hence using defaults " +
                    interval + " seconds as the interval", e);
        }

        // addMetrics appends to this list, so the list returned here must accept add.
        List<MetricProvider> metricProviders = Providers.getPredefinedProviders(accessHome.getVarDir().getAbsolutePath());
        // Own providers are added before MetricsHelper is built, so the exclusion list is passed
        // alongside them as well as the predefined ones.
        addMetrics(metricProviders);
        MetricsHelper mHelper = new MetricsHelper(metricProviders, excludedProvidersList);
        log.debug("Final list of metric providers in Access, {}", mHelper.getProviders());

        // The collector is stored before the running flag is set, so a true flag implies a
        // non-null collector.
        metricsCollector = mHelper.start(metricsLogger, metricEventsLogger, interval, scheduledExecutorService);
        metricServiceRunning = true;
        log.debug("Metric Framework service is started and is running in background...");
    }

    /**
     * Thirteen providers are appended. Three are constructed here, two of them around the injected
     * data source. The other ten are injected beans added as they are.
     */
    private void addMetrics(List<MetricProvider> metricProviders) {
        metricProviders.add(new SlowQueriesMetricsProvider(jFrogDataSource));
        metricProviders.add(new DatabaseConnectionMetricProvider(jFrogDataSource));
        metricProviders.add(new RuntimeMemoryMetricsProvider());
        metricProviders.add(scheduledTaskMetricsProvider);
        metricProviders.add(featureAdoptionProvider);
        metricProviders.add(accessConfigSizeMetricProvider);
        metricProviders.add(totalTenantsMetricProvider);
        metricProviders.add(tomcatThreadsUsageProvider);
        metricProviders.add(tenantInitFailureMetricsProvider);
        metricProviders.add(connectedObserverMetricsProvider);
        metricProviders.add(grpcThreadPoolMetricsProvider);
        metricProviders.add(springActuatorMetricProvider);
        metricProviders.add(authProvidersMetricsProvider);
    }

    /**
     * Absent or unset means disabled.
     */
    private boolean isMetricsEnabled(SysConfig sysConfig) {
        return sysConfig.getBoolean(ACCESS_METRICS_ENABLED, false);
    }

    /**
     * Re-reads the enabled flag on each call, so switching it off in configuration makes this
     * return an empty string even though a collector was started; both arguments are forwarded
     * unchanged.
     */
    public String getOpenMetrics(boolean applicationMetricsOnly, String tenantId) {
        return isMetricsEnabled(accessHome.getSysConf()) && metricsCollector != null ?
                metricsCollector.openMetricsCollect(applicationMetricsOnly, tenantId) : "";
    }

}
