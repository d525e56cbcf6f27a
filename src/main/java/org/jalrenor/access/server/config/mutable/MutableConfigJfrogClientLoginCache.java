/*
 * Client-login cache settings typed as mutable, with no members of their own.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigJfrogClientLoginCache;

public interface MutableConfigJfrogClientLoginCache extends ConfigJfrogClientLoginCache {
}
