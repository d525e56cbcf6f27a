/*
 * HTTP settings typed as mutable; the interface declares no members.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.ConfigHttp;

public interface MutableConfigHttp extends ConfigHttp {
}
