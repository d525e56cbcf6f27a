package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.Generated;

import org.jalrenor.access.server.config.immutable.ConfigJwksCache;
import org.jalrenor.access.server.config.mutable.MutableConfigJwksCache;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigJwksCacheImpl extends ConfigImplBase<ConfigJwksCache> implements MutableConfigJwksCache {

    public static final long EXPIRE_AFTER_WRITE_DEFAULT = 86400L;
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
        this.expireAfterWriteSeconds = ConfigArgUtils.requirePositive(expireAfterWriteSeconds,
                "security.oidc.jwks.cache.expire-after-write-seconds");
    }

    public void setMaximumSize(Long maximumSize) {
        this.maximumSize = ConfigArgUtils.requirePositive(maximumSize, "security.oidc.jwks.cache.maximum-size");
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigJwksCacheImpl other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        if (getExpireAfterWriteSeconds() != other.getExpireAfterWriteSeconds()) {
            return false;
        }
        return getMaximumSize() == other.getMaximumSize();
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigJwksCacheImpl;
    }

    @Override
    @Generated
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        long expireAfterWrite = getExpireAfterWriteSeconds();
        result = result * PRIME + (int) (expireAfterWrite >>> 32 ^ expireAfterWrite);
        long maxSize = getMaximumSize();
        result = result * PRIME + (int) (maxSize >>> 32 ^ maxSize);
        return result;
    }
}
