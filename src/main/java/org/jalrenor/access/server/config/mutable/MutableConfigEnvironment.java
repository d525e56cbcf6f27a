/*
 * Environment settings typed as mutable; this interface adds no members.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigEnvironment;

public interface MutableConfigEnvironment extends ConfigEnvironment {
}
