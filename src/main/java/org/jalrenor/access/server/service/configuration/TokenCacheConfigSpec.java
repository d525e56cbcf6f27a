/*
 * Reads two sets of token cache limits from system.yaml once, in the constructor.
 */
package org.jalrenor.access.server.service.configuration;

import com.jalrenor.sysconf.SysConfig;

import lombok.Getter;

/**
 * Token verification cache limits from system.yaml, used where the access configuration does not apply (multi-tenant
 * mode).
 */
@Getter
public class TokenCacheConfigSpec {
    private final long tokenCacheMaximumSize;
    private final long tokenCacheExpireAfterWrite;
    private final long tokenBackOfficeCacheMaximumSize;
    private final long tokenBackOfficeCacheExpireAfterWrite;

    public TokenCacheConfigSpec(SysConfig sysConfig) {
        // The expiry fields carry no unit in their names, but their keys are in seconds. Both
        // caches default to 1000 entries and 60 seconds.
        tokenCacheMaximumSize = sysConfig.getLong("access.token.cache.maximumSize", 1000L);
        tokenCacheExpireAfterWrite = sysConfig.getLong("access.token.cache.expireAfterWriteSeconds", 60L);
        tokenBackOfficeCacheMaximumSize = sysConfig.getLong("access.token.backOffice.cache.maximumSize", 1000L);
        tokenBackOfficeCacheExpireAfterWrite = sysConfig.getLong("access.token.backOffice.cache.expireAfterWriteSeconds", 60L);
    }
}
