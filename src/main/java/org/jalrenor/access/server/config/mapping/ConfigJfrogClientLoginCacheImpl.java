package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.Generated;

import org.jalrenor.access.server.config.immutable.ConfigJfrogClientLoginCache;
import org.jalrenor.access.server.config.mutable.MutableConfigJfrogClientLoginCache;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigJfrogClientLoginCacheImpl extends ConfigImplBase<ConfigJfrogClientLoginCache> implements MutableConfigJfrogClientLoginCache {

    private Long expireAfterWriteSeconds;
    private Long maximumSize;

    @Override
    public long getExpireAfterWriteSeconds() {
        return Optional.ofNullable(expireAfterWriteSeconds).orElse(300L);
    }

    public void setExpireAfterWriteSeconds(Long expireAfterWriteSeconds) {
        this.expireAfterWriteSeconds = ConfigArgUtils.requirePositive(expireAfterWriteSeconds,
                "security.authentication.cli-login.cache.expire-after-write-seconds");
    }

    @Override
    public long getMaximumSize() {
        return Optional.ofNullable(maximumSize).orElse(1000L);
    }

    public void setMaximumSize(Long maximumSize) {
        this.maximumSize = ConfigArgUtils.requirePositive(maximumSize,
                "security.authentication.cli-login.cache.maximum-size");
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigJfrogClientLoginCacheImpl other)) {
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
        return other instanceof ConfigJfrogClientLoginCacheImpl;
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
