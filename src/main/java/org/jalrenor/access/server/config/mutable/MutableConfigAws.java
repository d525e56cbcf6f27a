/*
 * AWS settings typed as mutable, with no members of their own.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigAws;

public interface MutableConfigAws extends ConfigAws {
}
