/*
 * Join settings placed in the mutable tree, adding no members.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigJoin;

public interface MutableConfigJoin extends ConfigJoin {
}
