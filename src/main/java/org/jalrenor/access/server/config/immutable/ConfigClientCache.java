/*
 * Client cache section, nesting only its TTL values in seconds.
 */
package org.jalrenor.access.server.config.immutable;

public interface ConfigClientCache {
    ConfigClientCacheTtlSeconds getTtlSeconds();
}
