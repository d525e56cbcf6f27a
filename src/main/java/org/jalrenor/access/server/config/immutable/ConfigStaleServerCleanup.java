/*
 * Stale server cleanup holding one boxed Integer period in seconds.
 */
package org.jalrenor.access.server.config.immutable;

public interface ConfigStaleServerCleanup {
    Integer getConsiderStaleSeconds();
}
