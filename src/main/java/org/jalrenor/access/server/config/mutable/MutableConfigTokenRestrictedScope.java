/*
 * Mutable counterpart of ConfigTokenRestrictedScope, adding no members of its own.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigTokenRestrictedScope;

public interface MutableConfigTokenRestrictedScope extends ConfigTokenRestrictedScope {
}
