/*
 * Publishes Tomcat thread-pool usage as two gauges: busy threads summed over every JMX ThreadPool
 * MBean, and the configured maximum connector threads. The constructor resolves the platform MBean
 * server and the wildcard query once, and each collect call reuses them to read current values.
 * When busy threads reach 90% of the maximum, collect also logs a warning and publishes a
 * TriggerThreadDumpEvent. That check runs on every collect, so the event repeats each refresh for
 * as long as usage stays high.
 */
package org.jalrenor.access.server.service.metrics.providers;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.jobs.TriggerThreadDumpEvent;
import org.jalrenor.access.server.service.metrics.providers.util.ProviderUtil;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.Metric.MetricType;
import org.jalrenor.metrics.model.MetricProvider;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class TomcatThreadsUsageProvider implements MetricProvider {
    private static final String JFAC_TOMCAT_THREADS_USAGE = "jfac_tomcat_threads";
    private static final String DESCRIPTION = "Access Tomcat Thread Usage";
    private static final long REFRESH_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(60);

    private final MBeanServer mBeanServer;
    private final ObjectName queryObjectName;
    private final SystemConfiguration systemConfiguration;
    private final ApplicationEventPublisher publisher;

    /**
     * Lets the checked exception from the ObjectName constructor escape the constructor without
     * being declared.
     */
    @SneakyThrows
    public TomcatThreadsUsageProvider(SystemConfiguration systemConfiguration, ApplicationEventPublisher publisher) {
        this.systemConfiguration = systemConfiguration;
        mBeanServer = ManagementFactory.getPlatformMBeanServer();
        // The trailing wildcard matches any ThreadPool MBean in the Catalina domain, so a server
        // with several connectors yields several names, and their counts are summed.
        queryObjectName = new ObjectName("Catalina:type=ThreadPool,*");
        this.publisher = publisher;
    }

    @Override
    public String getName() {
        return JFAC_TOMCAT_THREADS_USAGE;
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
        Long currentThreadsBusy = getCurrentThreadsBusy();
        // Null comes back only when there is no MBean server; zero matching pools gives a sum of
        // 0, which is still reported.
        if (currentThreadsBusy == null) {
            return metrics;
        }
        // Read on every collect, so a changed configuration is picked up without restarting.
        int maxTomcatThreads = systemConfiguration.getTomcatConnectorMaxThreads();
        // Add current threads busy metric
        ProviderUtil.addMetricWithLabelsToList(
                metrics, null, "current_busy", MetricType.GAUGE, getDescription(), currentThreadsBusy);
        // Add max threads metric
        ProviderUtil.addMetricWithLabelsToList(
                metrics, null, "max", MetricType.GAUGE, getDescription(), maxTomcatThreads);
        //check current busy threads
        if (maxTomcatThreads > 0 && currentThreadsBusy >= 0.9 * maxTomcatThreads) {
            // The maxTomcatThreads > 0 guard prevents division by zero here; with max 200 the
            // threshold is 180, so 180 busy logs 90.0% and publishes the event.
            log.warn("Tomcat threads busy at {}% ({} out of {}), triggering thread dump",
                    currentThreadsBusy * 100.0 / maxTomcatThreads, currentThreadsBusy, maxTomcatThreads);
            publisher.publishEvent(new TriggerThreadDumpEvent("High Tomcat Thread Usage"));
        }

        return metrics;
    }

    /**
     * Sums up currentThreadsBusy from all Tomcat thread pools registered in JMX.
     */
    private Long getCurrentThreadsBusy() {
        if (mBeanServer == null) {
            log.debug("MBeanServer is null");
            return null;
        }
        // A null query filter keeps every name the pattern matched; each attribute is parsed
        // through toString, and a null value or any exception (including NumberFormatException)
        // drops that pool from the sum instead of failing the collect.
        return mBeanServer.queryNames(queryObjectName, null)
                .stream()
                .map(connector -> {
                    try {
                        Object currentThreadsBusy = mBeanServer.getAttribute(connector, "currentThreadsBusy");
                        return currentThreadsBusy != null ? Long.valueOf(currentThreadsBusy.toString()) : null;
                    } catch (Exception e) {
                        log.debug("Failed to retrieve currentThreadsBusy for connector: {}", connector, e);
                        return null;
                    }
                })
                .filter(Objects::nonNull) // Filter out null values
                .mapToLong(Long::longValue) // Convert to LongStream
                .sum();
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        // Always 0; this provider keeps no update timestamp.
        return 0;
    }
}
