// Stand-in for the platform's support-bundle library: copies the matching log files (also from
// sub-folders, .gz included) into <output>/logs, replacing IPv4 addresses when asked to.
package org.jalrenor.support.common.core.collectors;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jalrenor.support.common.config.SystemLogsConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LogsCollector {
    private static final Logger log = LoggerFactory.getLogger(LogsCollector.class);
    private static final Pattern IPV4 = Pattern.compile("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b");

    private DefaultFilesMatcher filesMatcher = new DefaultFilesMatcher();

    public void setFilesMatcher(DefaultFilesMatcher filesMatcher) {
        this.filesMatcher = filesMatcher;
    }

    protected abstract File getLogsDirectory();

    public void collect(SystemLogsConfiguration configuration, File outputDirectory) {
        if (!configuration.isEnabled() || getLogsDirectory() == null || !getLogsDirectory().isDirectory()) {
            return;
        }
        Path logsDir = getLogsDirectory().toPath();
        Path target = outputDirectory.toPath().resolve("logs");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(logsDir)) {
            files = walk.filter(Files::isRegularFile).filter(file -> filesMatcher.isMatch(file, configuration)).toList();
        } catch (IOException | RuntimeException e) {
            log.error("Failed to list log files in {}: {}", logsDir, e.getMessage());
            return;
        }
        for (Path file : files) {
            Path copy = target.resolve(logsDir.relativize(file).toString());
            try {
                Files.createDirectories(copy.getParent());
                if (configuration.isScrubIps()) {
                    copyScrubbed(file, copy);
                } else {
                    Files.copy(file, copy);
                }
            } catch (IOException e) {
                log.error("Failed to collect log file {}: {}", file, e.getMessage());
            }
        }
    }

    private static void copyScrubbed(Path file, Path copy) throws IOException {
        boolean gzip = file.getFileName().toString().endsWith(".gz");
        try (InputStream in = gzip ? new GZIPInputStream(Files.newInputStream(file)) : Files.newInputStream(file);
             OutputStream out = gzip ? new GZIPOutputStream(Files.newOutputStream(copy)) : Files.newOutputStream(copy)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            out.write(IPV4.matcher(text).replaceAll("x.x.x.x").getBytes(StandardCharsets.UTF_8));
        }
    }
}
