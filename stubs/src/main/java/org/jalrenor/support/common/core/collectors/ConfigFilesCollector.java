// Stand-in for the platform's support-bundle library: copies configuration files into
// <output>/conf, replacing every scrub string with asterisks.
package org.jalrenor.support.common.core.collectors;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.jalrenor.support.common.config.ConfigFilesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfigFilesCollector {
    private static final Logger log = LoggerFactory.getLogger(ConfigFilesCollector.class);

    protected abstract List<File> getConfigFiles();

    protected abstract List<String> getScrubStrings();

    public void collect(ConfigFilesConfiguration configuration, File outputDirectory) {
        if (!configuration.isEnabled()) {
            return;
        }
        File folder = new File(outputDirectory, "conf");
        for (File file : getConfigFiles()) {
            if (file == null || !file.isFile()) {
                continue;
            }
            try {
                String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
                for (String scrub : getScrubStrings()) {
                    if (!scrub.isEmpty()) {
                        text = text.replace(scrub, "********");
                    }
                }
                Files.createDirectories(folder.toPath());
                Files.writeString(new File(folder, file.getName()).toPath(), text, StandardCharsets.UTF_8);
            } catch (IOException e) {
                log.error("Failed to collect configuration file {}: {}", file, e.getMessage());
            }
        }
    }
}
