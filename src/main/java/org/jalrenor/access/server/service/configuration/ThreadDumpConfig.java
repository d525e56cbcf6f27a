/*
 * Reads from system.yaml, once, when thread dumps are written: periodically, on events, and how
 * far apart dumps must be.
 */
package org.jalrenor.access.server.service.configuration;

import com.jalrenor.sysconf.SysConfig;

import lombok.Getter;

/**
 * When thread dumps are written to the THREAD_DUMP log, from system.yaml.
 */
@Getter
public class ThreadDumpConfig {
    private final boolean periodicThreadDumpEnabled;
    private final long periodicThreadDumpIntervalSecs;
    private final boolean eventTriggeredThreadDumpEnabled;
    private final long minIntervalBetweenDumpsSecs;

    public ThreadDumpConfig(SysConfig sysConfig) {
        // By default, periodic dumps are off, with a 300-second interval once on. Event-triggered
        // dumps are on by default, at least 60 seconds apart.
        periodicThreadDumpEnabled = sysConfig.getBoolean("access.threadDump.periodic.enabled", false);
        periodicThreadDumpIntervalSecs = sysConfig.getLong("access.threadDump.periodic.intervalSecs", 300L);
        eventTriggeredThreadDumpEnabled = sysConfig.getBoolean("access.threadDump.eventTriggered.enabled", true);
        minIntervalBetweenDumpsSecs = sysConfig.getLong("access.threadDump.minIntervalBetweenDumpsSecs", 60L);
    }
}
