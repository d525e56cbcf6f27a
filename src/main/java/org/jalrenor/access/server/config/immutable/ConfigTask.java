/*
 * Scheduled task settings: cron strings, intervals, a thread pool size and per-task subsections.
 * Task keys such as task.heartbeat.interval-seconds and task.send-usage-cron resolve through these
 * getters, by name after UpperCamel conversion.
 */
package org.jalrenor.access.server.config.immutable;

public interface ConfigTask {
    String getRevokeExpiredTokensCron();
    ConfigHeartbeat getHeartbeat();
    int getLoadCertificatesSeconds();
    String getSendUsageCron();
    int getSchedulerThreadPoolSize();
    ConfigStaleAdminRevoke getStaleAdminRevoke();
    ConfigStaleServerCleanup getStaleServerCleanup();
    int getFederationKeepaliveIntervalSeconds();
    int getRouterRegisterNumberRetries();
    ConfigCleanUnusedLicenses getCleanUnusedLicenses();
    ConfigCasOutboxPartitionMaintenance getCasOutboxPartitionMaintenance();
}
