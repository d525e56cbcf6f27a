/*
 * Crowd settings typed as mutable, with no members of their own.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigCrowd;

public interface MutableConfigCrowd extends ConfigCrowd {
}
