/*
 * Adds no members to the clean-unused-licenses settings and only places them in the mutable tree.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigCleanUnusedLicenses;

public interface MutableCleanConfigUnusedLicenses extends ConfigCleanUnusedLicenses {
}
