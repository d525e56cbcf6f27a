/*
 * Narrows the group cache getter to its mutable subtype and nothing more.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigGroups;

public interface MutableConfigGroups extends ConfigGroups {
    @Override
    MutableConfigGroupCache getCache();
}
