package org.jalrenor.access.server.config.immutable;

/**
 * Notifications section; the key notifications.password-expiry reads its subsection as a whole.
 */
public interface ConfigNotifications {
    ConfigNotificationsPasswordExpiry getPasswordExpiry();
}
