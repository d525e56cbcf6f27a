/*
 * OIDC cache settings placed in the mutable tree, adding no members.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigOIDCCache;

public interface MutableConfigOIDCCache extends ConfigOIDCCache {
}
