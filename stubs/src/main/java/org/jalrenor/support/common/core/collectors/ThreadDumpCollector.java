// Stand-in for the platform's support-bundle library: writes the configured number of thread
// dumps, the configured interval apart, into <output>/thread_dumps.
package org.jalrenor.support.common.core.collectors;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jalrenor.support.common.ThreadDumper;
import org.jalrenor.support.common.config.ThreadDumpConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadDumpCollector {
    private static final Logger log = LoggerFactory.getLogger(ThreadDumpCollector.class);

    private final ThreadDumper threadDumper = new ThreadDumper();

    public void collect(ThreadDumpConfiguration configuration, File outputDirectory) {
        if (!configuration.isEnabled()) {
            return;
        }
        File folder = new File(outputDirectory, "thread_dumps");
        try {
            Files.createDirectories(folder.toPath());
            for (int i = 1; i <= configuration.getCount(); i++) {
                if (i > 1) {
                    Thread.sleep(configuration.getIntervalMillis());
                }
                Files.writeString(new File(folder, "thread_dump_" + i + ".txt").toPath(), threadDumper.dumpThreads(),
                        StandardCharsets.UTF_8);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("Thread dump collection was interrupted");
        } catch (IOException e) {
            log.error("Failed to collect thread dumps: {}", e.getMessage());
        }
    }
}
