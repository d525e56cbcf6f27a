package org.jalrenor.access.server.config.immutable;

/**
 * Worker token expiry notice: a cron string, an enabled flag and a notice period.
 */
public interface ConfigTokenExpiryWorkerNotification {
    String getCron();
    boolean getEnabled();
    int getNoticePeriodInDays();
}
