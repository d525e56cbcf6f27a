/*
 * Sync settings placed in the mutable tree with no members of their own.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigSync;

public interface MutableConfigSync extends ConfigSync {
}
