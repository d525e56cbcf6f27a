// Stand-in for the platform's support-bundle library: writes JVM, operating-system, memory and
// disk facts plus the system properties (secret-looking values hidden) into <output>/system.
package org.jalrenor.support.common.core.collectors.system.info;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;

import org.jalrenor.support.common.config.SystemInfoConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInfoCollector {
    private static final Logger log = LoggerFactory.getLogger(SystemInfoCollector.class);

    public void collect(SystemInfoConfiguration configuration, File outputDirectory) {
        if (!configuration.isEnabled()) {
            return;
        }
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        Runtime memory = Runtime.getRuntime();
        StringBuilder info = new StringBuilder()
                .append("JVM: ").append(runtime.getVmName()).append(' ').append(runtime.getVmVersion())
                .append(" (").append(runtime.getVmVendor()).append(")\n")
                .append("Uptime (ms): ").append(runtime.getUptime()).append('\n')
                .append("OS: ").append(os.getName()).append(' ').append(os.getVersion()).append(' ').append(os.getArch()).append('\n')
                .append("Processors: ").append(os.getAvailableProcessors()).append('\n')
                .append("Load average: ").append(os.getSystemLoadAverage()).append('\n')
                .append("Heap (bytes): used=").append(memory.totalMemory() - memory.freeMemory())
                .append(" committed=").append(memory.totalMemory()).append(" max=").append(memory.maxMemory()).append('\n');
        File workingDir = new File(".").getAbsoluteFile();
        info.append("Disk of ").append(workingDir).append(" (bytes): total=").append(workingDir.getTotalSpace())
                .append(" usable=").append(workingDir.getUsableSpace()).append("\n\nSystem properties:\n");
        new TreeMap<>(System.getProperties()).forEach((key, value) -> info.append(key).append('=')
                .append(String.valueOf(key).toLowerCase().matches(".*(password|secret|token|key).*") ? "********" : value)
                .append('\n'));
        File folder = new File(outputDirectory, "system");
        try {
            Files.createDirectories(folder.toPath());
            Files.writeString(new File(folder, "system.info").toPath(), info, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Failed to collect system information: {}", e.getMessage());
        }
    }
}
