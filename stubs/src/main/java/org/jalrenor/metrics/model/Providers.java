// Stand-in for the platform's metrics library: the predefined system providers (sys_memory,
// sys_cpu, sys_disk for the given directory), read from the JVM's operating-system bean.
package org.jalrenor.metrics.model;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public final class Providers {
    private static final OperatingSystemMXBean OS =
            (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    private Providers() {
    }

    public static List<MetricProvider> getPredefinedProviders(String dataDir) {
        File dir = new File(dataDir);
        List<MetricProvider> providers = new ArrayList<>();
        providers.add(new SystemProvider("sys_memory", "System memory", () -> List.of(
                gauge("total_bytes", Metric.MetricType.BYTES, "Total memory", OS.getTotalMemorySize()),
                gauge("free_bytes", Metric.MetricType.BYTES, "Free memory", OS.getFreeMemorySize()))));
        providers.add(new SystemProvider("sys_cpu", "System CPU", () -> List.of(
                gauge("system_load", Metric.MetricType.GAUGE, "System CPU load (0..1)", OS.getCpuLoad()),
                gauge("process_load", Metric.MetricType.GAUGE, "Process CPU load (0..1)", OS.getProcessCpuLoad()))));
        providers.add(new SystemProvider("sys_disk", "Disk of " + dataDir, () -> List.of(
                gauge("total_bytes", Metric.MetricType.BYTES, "Total disk space", dir.getTotalSpace()),
                gauge("free_bytes", Metric.MetricType.BYTES, "Free disk space", dir.getUsableSpace()))));
        return providers;
    }

    private static Metric gauge(String name, Metric.MetricType type, String description, Number value) {
        return Metric.builder().name(name).type(type).description(description).labels(Map.of()).value(value).build();
    }

    private record SystemProvider(String name, String description, Supplier<List<Metric>> metrics) implements MetricProvider {

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public long getRefreshIntervalMillis() {
            return TimeUnit.SECONDS.toMillis(60);
        }

        @Override
        public List<Metric> collect() {
            return metrics.get();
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
}
