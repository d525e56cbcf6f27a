/*
 * Hands the inherited ConfigFilesCollector exactly one file, the logger configuration file taken
 * from the access home, and an empty list of scrub strings.
 */
package org.jalrenor.access.server.service.support.config;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.support.common.core.collectors.ConfigFilesCollector;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LogbackConfigFileCollector extends ConfigFilesCollector {

    private final InternalAccessHome internalAccessHome;

    @Autowired
    public LogbackConfigFileCollector(InternalAccessHome internalAccessHome) {
        this.internalAccessHome = internalAccessHome;
    }

    protected List<File> getConfigFiles() {
        List<File> configFiles = Lists.newArrayList();
        // The path is read from the access home on every call rather than being stored when the
        // object is built.
        configFiles.add(internalAccessHome.getAccessHome().getLoggerConfigFile());
        return configFiles;
    }

    protected List<String> getScrubStrings() {
        // An empty list, so the base class receives no scrub strings for these files.
        return List.of();
    }

}
