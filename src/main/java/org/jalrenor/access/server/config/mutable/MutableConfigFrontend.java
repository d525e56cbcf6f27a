/*
 * Frontend settings placed in the mutable tree with no added members.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigFrontend;

public interface MutableConfigFrontend extends ConfigFrontend {
}
