/*
 * Holds the settings for the server's scheduled background tasks: cron schedules, intervals, the
 * scheduler's thread pool size, a retry count and five nested per-task setting objects. Each
 * scalar field stays null until its setter runs, and its getter substitutes a default at read
 * time, so callers always get a value. The nested objects are created with the instance and never
 * replaced, so callers change them in place through the reference a getter returns.
 */
package org.jalrenor.access.server.config.mapping;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.ConfigTask;
import org.jalrenor.access.server.config.mutable.MutableConfigTask;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

import static java.lang.System.getenv;
import static java.util.Optional.ofNullable;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.jalrenor.common.ConfigArgUtils.requirePositive;

@GenerateDiffFunction
@EqualsAndHashCode(callSuper = false)
public class ConfigTaskImpl extends ConfigImplBase<ConfigTask> implements MutableConfigTask {
    /**
     * Six-field cron expressions with seconds first: the first fires at minute zero of every hour,
     * the second at 23:00:00 each day.
     */
    private static final String EVERY_HOUR = "0 0 0/1 * * ?";
    private static final String EVERY_EVENING = "0 0 23 * * ?";
    /**
     * The same name is looked up both as a system property and as an environment variable while
     * the seconds value is unset.
     */
    private static final String LOAD_CERTIFICATES_SECONDS = "jfrog.access.task.load.certificates.seconds";
    private static final int DEFAULT_SCHEDULER_POOL_SIZE = 9;
    /**
     * 24 * 60 * 60 = 86400 seconds, one day.
     */
    private static final int FEDERATION_KEEPALIVE_INTERVAL = 24 * 60 * 60;

    private String revokeExpiredTokensCron;
    private final ConfigHeartbeatImpl heartbeat = new ConfigHeartbeatImpl();
    private final ConfigCleanUnusedLicensesImpl cleanUnusedLicenses = new ConfigCleanUnusedLicensesImpl();
    private final ConfigStaleAdminRevokeImpl staleAdminRevoke = new ConfigStaleAdminRevokeImpl();
    private final ConfigStaleServerCleanupImpl staleServerCleanup = new ConfigStaleServerCleanupImpl();
    private final ConfigCasOutboxPartitionMaintenanceImpl casOutboxPartitionMaintenance = new ConfigCasOutboxPartitionMaintenanceImpl();
    /**
     * Boxed so that null can mean "not configured"; the setter takes a primitive int, so once set
     * the field cannot be returned to unset through this class.
     */
    private Integer loadCertificatesSeconds;
    private String sendUsageCron;
    private Integer schedulerThreadPoolSize;
    private Integer federationKeepaliveIntervalSeconds;

    private Integer routerRegisterNumberRetries;

    @Override
    public String getRevokeExpiredTokensCron() {
        return ofNullable(revokeExpiredTokensCron).orElse(EVERY_HOUR);
    }

    @Override
    public ConfigCasOutboxPartitionMaintenanceImpl getCasOutboxPartitionMaintenance() {
        return casOutboxPartitionMaintenance;
    }

    @Override
    public ConfigHeartbeatImpl getHeartbeat() {
        return heartbeat;
    }

    @Override
    public int getLoadCertificatesSeconds() {
        // Unset: the system property wins over the environment variable, otherwise 30 seconds
        return ofNullable(loadCertificatesSeconds).orElseGet(() -> {
            String loadCertificatesSecondsStr = ConfigArgUtils
                    .getSystemPropertyOrValue(LOAD_CERTIFICATES_SECONDS, getenv(LOAD_CERTIFICATES_SECONDS));
            // A blank or missing string falls back to 30 seconds, while a non-numeric string makes
            // Integer.valueOf throw NumberFormatException instead of falling back.
            if (isBlank(loadCertificatesSecondsStr)) {
                return 30;
            }
            // The lookup inside orElseGet runs on every call while the field is unset, so nothing
            // is cached between reads.
            return Integer.valueOf(loadCertificatesSecondsStr);
        });
    }

    @Override
    public String getSendUsageCron() {
        return ofNullable(sendUsageCron).orElse(EVERY_EVENING);
    }

    @Override
    public int getSchedulerThreadPoolSize() {
        return ofNullable(schedulerThreadPoolSize).orElse(DEFAULT_SCHEDULER_POOL_SIZE);
    }

    @Override
    public ConfigStaleAdminRevokeImpl getStaleAdminRevoke() {
        return staleAdminRevoke;
    }

    @Override
    public ConfigStaleServerCleanupImpl getStaleServerCleanup() {
        return staleServerCleanup;
    }

    public void setRevokeExpiredTokensCron(String revokeExpiredTokensCron) {
        this.revokeExpiredTokensCron = revokeExpiredTokensCron;
    }

    public void setLoadCertificatesSeconds(int seconds) {
        loadCertificatesSeconds = seconds;
    }

    public void setSendUsageCron(String cron) {
        this.sendUsageCron = cron;
    }

    /**
     * The value is run through requirePositive, labelled with its configuration key, and whatever
     * that returns is stored.
     */
    public void setSchedulerThreadPoolSize(int poolSize) {
        this.schedulerThreadPoolSize =
                (requirePositive(poolSize, AccessConfigurationKey.taskSchedulerThreadPoolSize.getKey()));
    }

    @Override
    public int getFederationKeepaliveIntervalSeconds() {
        // With nothing set this returns 86400, one day in seconds.
        return ofNullable(federationKeepaliveIntervalSeconds).orElse(FEDERATION_KEEPALIVE_INTERVAL);
    }

    public void setFederationKeepaliveIntervalSeconds(int intervalSeconds) {
        // Same pattern as the pool size: checked with requirePositive under its configuration key
        // before it is stored.
        this.federationKeepaliveIntervalSeconds =
                (requirePositive(intervalSeconds, AccessConfigurationKey.taskFederationKeepaliveIntervalSeconds.getKey()));
    }

    @Override
    public int getRouterRegisterNumberRetries() {
        // Falls back to 3000 retries when unset.
        return ofNullable(routerRegisterNumberRetries).orElse(3000);
    }

    @Override
    public ConfigCleanUnusedLicensesImpl getCleanUnusedLicenses() {
        return cleanUnusedLicenses;
    }

    public void setRouterRegisterNumberRetries(int routerRegisterNumberRetries) {
        // Checked with requirePositive under the router retries key, and its result is stored.
        this.routerRegisterNumberRetries =
                (requirePositive(routerRegisterNumberRetries,AccessConfigurationKey.routerRegisterNumberRetries.getKey()));
    }
}
