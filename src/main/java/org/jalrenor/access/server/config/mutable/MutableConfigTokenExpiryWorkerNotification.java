/*
 * Mutable counterpart of ConfigTokenExpiryWorkerNotification, adding no members of its own.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigTokenExpiryWorkerNotification;

public interface MutableConfigTokenExpiryWorkerNotification extends ConfigTokenExpiryWorkerNotification {
}
