package org.jalrenor.access.server.config.immutable;

/**
 * Token expiry notice; three keys under security.token-expiry-notification read its getters.
 */
public interface ConfigTokenExpiryNotification {
    String getScheduledTime();
    boolean getEnabled();
    int getNoticePeriodInDays();
    String getTokenExpiryNotificationFrequency();
}
