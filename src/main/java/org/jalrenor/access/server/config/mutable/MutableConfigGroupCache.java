/*
 * Group cache settings typed as mutable, with no members declared here.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigGroupCache;

public interface MutableConfigGroupCache extends ConfigGroupCache {
}
