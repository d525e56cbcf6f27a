package org.jalrenor.access.server.service.communication;

/**
 * A key of one distributed cache.
 */
public record CacheKey(DistributedCacheType type, String key) {
}
