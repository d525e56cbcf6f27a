/*
 * Mutable counterpart of ConfigUsersCache, adding no members of its own.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigUsersCache;

public interface MutableConfigUsersCache extends ConfigUsersCache {
}
