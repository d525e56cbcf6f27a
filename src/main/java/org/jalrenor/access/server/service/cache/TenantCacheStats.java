package org.jalrenor.access.server.service.cache;

import com.google.common.cache.CacheStats;

/**
 * Cache statistics snapshot for a single tenant's cache.
 */
public record TenantCacheStats(String tenantId, CacheStats stats, long size) {}
