/*
 * Proxy settings typed as mutable; setters appear only on the implementation.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigProxy;

public interface MutableConfigProxy extends ConfigProxy {
}
