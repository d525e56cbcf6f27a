/*
 * Events settings typed as mutable, declaring no members of its own.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigEvents;

public interface MutableConfigEvents extends ConfigEvents {
}
