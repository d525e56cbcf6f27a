/*
 * Mutable counterpart of ConfigTokenRevocation, adding no members of its own.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigTokenRevocation;

public interface MutableConfigTokenRevocation extends ConfigTokenRevocation {
}
