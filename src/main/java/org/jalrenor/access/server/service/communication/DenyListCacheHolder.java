/*
 * Holds one Guava cache of string keys to boolean flags as a Spring bean, so every class that
 * injects it reads and writes the same entries.
 */
package org.jalrenor.access.server.service.communication;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.springframework.stereotype.Component;

@Component
public class DenyListCacheHolder {
    /**
     * Entries expire one day after they are written, and reads do not extend that. No size limit
     * is set.
     */
    private final Cache<String, Boolean> denylistCache = CacheBuilder.newBuilder().expireAfterWrite(Duration.of(1, ChronoUnit.DAYS)).build();

    public Cache<String, Boolean> getDenylistCache() {
        return denylistCache;
    }
}
