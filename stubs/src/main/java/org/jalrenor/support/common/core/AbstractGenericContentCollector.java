// Stand-in for the platform's support-bundle library: a collector that produces one text file
// (getFileName()) in the <output>/<content name> folder of a bundle.
package org.jalrenor.support.common.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jalrenor.support.common.CollectConfiguration;
import org.jalrenor.support.common.core.exceptions.BundleConfigurationException;
import org.jalrenor.support.common.utils.StringBuilderWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractGenericContentCollector<T extends CollectConfiguration> {
    private final String contentName;

    protected AbstractGenericContentCollector(String contentName) {
        this.contentName = contentName;
    }

    public void collect(T configuration, File outputDirectory) {
        if (!configuration.isEnabled()) {
            getLog().debug("Collecting {} is disabled", getFileName());
            return;
        }
        try {
            doEnsureConfiguration(configuration);
            StringBuilderWrapper content = doProduceContent(configuration);
            if (content == null) {
                getLog().warn("No content was produced for {}", getFileName());
                return;
            }
            File folder = new File(outputDirectory, contentName);
            Files.createDirectories(folder.toPath());
            Files.writeString(new File(folder, getFileName()).toPath(), content.getContent(), StandardCharsets.UTF_8);
        } catch (BundleConfigurationException | IOException | RuntimeException e) {
            getLog().error("Failed to collect {}: {}", getFileName(), e.getMessage());
            getLog().debug("Failed to collect {}", getFileName(), e);
        }
    }

    protected abstract StringBuilderWrapper doProduceContent(T configuration);

    protected abstract void doEnsureConfiguration(T configuration) throws BundleConfigurationException;

    protected abstract String getFileName();

    protected StringBuilderWrapper failure() {
        return null;
    }

    protected Logger getLog() {
        return LoggerFactory.getLogger(getClass());
    }
}
