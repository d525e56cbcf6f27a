/*
 * Narrows the password-expiry notification getter to its mutable subtype and adds nothing else.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigNotifications;

public interface MutableConfigNotifications extends ConfigNotifications {
    @Override
    MutableConfigNotificationsPasswordExpiry getPasswordExpiry();
}
