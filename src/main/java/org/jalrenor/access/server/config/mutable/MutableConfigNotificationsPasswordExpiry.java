/*
 * Password-expiry notification settings typed as mutable, with no added members.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigNotificationsPasswordExpiry;

public interface MutableConfigNotificationsPasswordExpiry extends ConfigNotificationsPasswordExpiry {
}
