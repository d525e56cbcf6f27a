/*
 * Writable view of ConfigUsers whose getCache returns the mutable cache type.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigUsers;

public interface MutableConfigUsers extends ConfigUsers {
    @Override
    MutableConfigUsersCache getCache();
}
