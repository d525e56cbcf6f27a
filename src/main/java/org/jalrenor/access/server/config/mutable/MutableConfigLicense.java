/*
 * One license entry typed as mutable, adding no members of its own.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigLicense;

public interface MutableConfigLicense extends ConfigLicense {
}
