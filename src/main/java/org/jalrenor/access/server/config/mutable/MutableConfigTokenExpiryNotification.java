/*
 * Mutable counterpart of ConfigTokenExpiryNotification, adding no members of its own.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigTokenExpiryNotification;

public interface MutableConfigTokenExpiryNotification extends ConfigTokenExpiryNotification {
}
