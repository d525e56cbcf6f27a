package org.jalrenor.access.server.model.mapping.cache;

import org.jalrenor.common.cache.CacheClient;
import org.jalrenor.common.cache.InMemoryCacheClient;

/**
 * Gives the client of the shared cache named by the shared.cache.url and shared.cache.params
 * settings; the same settings give the same client.
 */
public final class CacheClientProvider {
    private CacheClientProvider() {
    }

    public static CacheClient getCacheClientByConfig(String distributedCacheUrl, String distributedCacheParameters) {
        return InMemoryCacheClient.forUrl(distributedCacheUrl, distributedCacheParameters);
    }
}
