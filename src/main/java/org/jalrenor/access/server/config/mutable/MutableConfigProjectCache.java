/*
 * Project cache settings typed as mutable, adding no members here.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigProjectCache;

public interface MutableConfigProjectCache extends ConfigProjectCache {
}
