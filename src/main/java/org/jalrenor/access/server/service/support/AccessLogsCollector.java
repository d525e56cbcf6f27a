/*
 * Gathers log files from the directory given at construction, filtering them through
 * AccessLogsMatcher on top of the inherited log collection.
 */
package org.jalrenor.access.server.service.support;

import java.io.File;

import org.jalrenor.support.common.core.collectors.LogsCollector;

/**
 * Collector of logs for the support bundle.
 */
public class AccessLogsCollector extends LogsCollector {

    private File logsDir;

    public AccessLogsCollector(File logsDir) {
        this.logsDir = logsDir;
        setFilesMatcher(new AccessLogsMatcher());
    }

    protected File getLogsDirectory() {
        return logsDir;
    }
}
