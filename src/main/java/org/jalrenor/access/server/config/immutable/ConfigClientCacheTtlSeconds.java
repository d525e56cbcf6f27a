/*
 * TTL part of the client cache, holding a single global long.
 */
package org.jalrenor.access.server.config.immutable;

public interface ConfigClientCacheTtlSeconds {
    long getGlobal();
}
