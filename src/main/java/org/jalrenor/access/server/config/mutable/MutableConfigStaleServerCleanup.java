/*
 * Stale server cleanup settings typed as mutable, adding no members here.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigStaleServerCleanup;

public interface MutableConfigStaleServerCleanup extends ConfigStaleServerCleanup {
}
