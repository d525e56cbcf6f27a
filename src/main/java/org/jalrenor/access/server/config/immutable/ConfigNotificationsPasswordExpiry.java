package org.jalrenor.access.server.config.immutable;

/**
 * Password expiry notice: an enabled flag and how many days ahead to send it.
 */
public interface ConfigNotificationsPasswordExpiry {
    boolean getEnabled();
    int getDaysBefore();
}
