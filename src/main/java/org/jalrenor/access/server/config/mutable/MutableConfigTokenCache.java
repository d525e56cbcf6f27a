/*
 * Mutable counterpart of ConfigTokenCache, adding no members of its own.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigTokenCache;

public interface MutableConfigTokenCache extends ConfigTokenCache {
}
