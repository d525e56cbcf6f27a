/*
 * Holds two optional token-cache limits, an expiry in seconds and a maximum size, each null until
 * it is set. While a field is null its getter returns a default, 60 seconds or 1000 entries. Both
 * setters pass their value through ConfigArgUtils.requirePositive under a token.cache property
 * key.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigTokenCache;
import org.jalrenor.access.server.config.mutable.MutableConfigTokenCache;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
@EqualsAndHashCode
public class ConfigTokenCacheImpl extends ConfigImplBase<ConfigTokenCache> implements MutableConfigTokenCache {
    private Long expireAfterWriteSeconds;
    private Long maximumSize;

    @Override
    public long getExpireAfterWriteSeconds() {
        // Unboxing to long cannot meet a null here, because orElse supplies 60 whenever the field
        // is unset.
        return Optional.ofNullable(expireAfterWriteSeconds).orElse(60L);
    }

    @Override
    public long getMaximumSize() {
        // When unset this falls back to 1000, stored as a Long so that it can be told apart from
        // an explicit value.
        return Optional.ofNullable(maximumSize).orElse(1000L);
    }

    public void setExpireAfterWriteSeconds(Long refreshExpiry) {
        this.expireAfterWriteSeconds = ConfigArgUtils.requirePositive(refreshExpiry,
                "token.cache.expire-after-write-seconds");
    }

    public void setMaximumSize(Long defaultExpiry) {
        this.maximumSize = ConfigArgUtils.requirePositive(defaultExpiry,
                "token.cache.maximum-size");
    }
}
