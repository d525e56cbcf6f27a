/*
 * Holds the settings for the OIDC cache: how long an entry lives after it is written and how many
 * entries it may hold. Each is kept as a nullable Long, so an unset value is never stored as a
 * default; the getter substitutes the default on each read instead.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigOIDCCache;
import org.jalrenor.access.server.config.mutable.MutableConfigOIDCCache;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

/**
 * Oidc cache config class
 */
@EqualsAndHashCode
@GenerateDiffFunction
public class ConfigOidcCacheImpl extends ConfigImplBase<ConfigOIDCCache> implements MutableConfigOIDCCache {
    /**
     * Default lifetime in seconds: 60 × 60 × 24 = 86400, which is one day.
     */
    public static final long EXPIRE_AFTER_WRITE_DEFAULT = 60L * 60L * 24L;
    public static final long MAX_SIZE_DEFAULT = 1000L;
    private Long expireAfterWriteSeconds;
    private Long maximumSize;

    @Override
    public long getExpireAfterWriteSeconds() {
        return Optional.ofNullable(expireAfterWriteSeconds).orElse(EXPIRE_AFTER_WRITE_DEFAULT);
    }

    @Override
    public long getMaximumSize() {
        return Optional.ofNullable(maximumSize).orElse(MAX_SIZE_DEFAULT);
    }

    public void setExpireAfterWriteSeconds(Long expireAfterWriteSeconds) {
        // The stored value is whatever requirePositive returns for the argument, checked under
        // this property key.
        this.expireAfterWriteSeconds = ConfigArgUtils.requirePositive(expireAfterWriteSeconds, "security.oidc.cache.expire-after-write-seconds");
    }

    public void setMaximumSize(Long maximumSize) {
        this.maximumSize = ConfigArgUtils.requirePositive(maximumSize, "security.oidc.cache.maximum-size");
    }
}
