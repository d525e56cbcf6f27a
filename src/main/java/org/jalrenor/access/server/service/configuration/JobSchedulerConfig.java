/*
 * Reads the cluster job scheduler settings from system.yaml once, in the constructor. A later
 * change to the file is not seen by an existing instance. Jobs such as the license cleanup check
 * enabled only when they are built.
 */
package org.jalrenor.access.server.service.configuration;

import com.jalrenor.sysconf.SysConfig;

import lombok.Getter;

/**
 * Settings of the persistent cluster job scheduler, from system.yaml. While it is disabled the periodic jobs run in
 * each node's own task scheduler.
 */
@Getter
public class JobSchedulerConfig {
    private final boolean enabled;
    private final int heartBeatIntervalSecs;
    private final int pollingIntervalSecs;
    private final int executorThreadSize;
    private final int schedulingTimeoutSecs;
    private final int schedulingMaxDelaySecs;
    private final int schedulingRetries;

    public JobSchedulerConfig(SysConfig sysConfig) {
        // Disabled unless system.yaml turns it on. All the intervals and timeouts below are in
        // seconds, and the thread count and retries are plain counts.
        enabled = sysConfig.getBoolean("access.jobScheduler.enabled", false);
        heartBeatIntervalSecs = sysConfig.getInt("access.jobScheduler.heartBeatIntervalSecs", 60);
        pollingIntervalSecs = sysConfig.getInt("access.jobScheduler.pollingIntervalSecs", 10);
        executorThreadSize = sysConfig.getInt("access.jobScheduler.executorThreadSize", 5);
        schedulingTimeoutSecs = sysConfig.getInt("access.jobScheduler.schedulingTimeoutSecs", 30);
        schedulingMaxDelaySecs = sysConfig.getInt("access.jobScheduler.schedulingMaxDelaySecs", 5);
        schedulingRetries = sysConfig.getInt("access.jobScheduler.schedulingRetries", 3);
    }
}
