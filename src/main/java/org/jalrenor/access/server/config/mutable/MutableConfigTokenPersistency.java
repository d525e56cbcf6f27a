/*
 * Mutable counterpart of ConfigTokenPersistency, adding no members of its own.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigTokenPersistency;

public interface MutableConfigTokenPersistency extends ConfigTokenPersistency {
}
