/*
 * Reads the outbox settings for batching, retries, partitioning and scheduling once, into final
 * fields; each setting has a default that applies when its key is absent.
 */
package org.jalrenor.access.server.service.configuration;

import com.jalrenor.sysconf.SysConfig;

import lombok.Getter;

/**
 * Settings of the CAS outbox (events kept in the database until they are sent), from system.yaml.
 */
@Getter
public class CasOutboxConfig {
    private final int batchSize;
    private final int maxRetries;
    /**
     * The backoff values are in milliseconds: by default retries start at 1 s, with a 60 s
     * maximum.
     */
    private final long retryBackoff;
    private final long maxRetryBackoff;
    private final int partitionSizeHours;
    private final int partitionRetentionHours;
    private final int schedulerPartitions;
    private final int schedulerIntervalSeconds;

    public CasOutboxConfig(SysConfig sysConfig) {
        batchSize = sysConfig.getInt("access.cas.outbox.batchSize", 100);
        maxRetries = sysConfig.getInt("access.cas.outbox.maxRetries", 5);
        retryBackoff = sysConfig.getLong("access.cas.outbox.retryBackoffMs", 1000L);
        maxRetryBackoff = sysConfig.getLong("access.cas.outbox.maxRetryBackoffMs", 60_000L);
        // By default a partition spans 24 hours and is kept for 72 hours, which is three
        // partitions' worth.
        partitionSizeHours = sysConfig.getInt("access.cas.outbox.partitionSizeHours", 24);
        partitionRetentionHours = sysConfig.getInt("access.cas.outbox.partitionRetentionHours", 72);
        // By default one scheduler partition runs every 5 seconds.
        schedulerPartitions = sysConfig.getInt("access.cas.outbox.schedulerPartitions", 1);
        schedulerIntervalSeconds = sysConfig.getInt("access.cas.outbox.schedulerIntervalSeconds", 5);
    }
}
