package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.Generated;

import org.jalrenor.access.server.config.immutable.ConfigTokenCache;
import org.jalrenor.access.server.config.mutable.MutableConfigTokenCache;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigBacOfficeTokenCacheImpl extends ConfigImplBase<ConfigTokenCache> implements MutableConfigTokenCache {
    private Long expireAfterWriteSeconds;
    private Long maximumSize;

    @Override
    public long getExpireAfterWriteSeconds() {
        return Optional.ofNullable(expireAfterWriteSeconds).orElse(60L);
    }

    @Override
    public long getMaximumSize() {
        return Optional.ofNullable(maximumSize).orElse(1000L);
    }

    public void setExpireAfterWriteSeconds(Long refreshExpiry) {
        this.expireAfterWriteSeconds =
                ConfigArgUtils.requirePositive(refreshExpiry, "token.back-office.cache.expire-after-write-seconds");
    }

    public void setMaximumSize(Long defaultExpiry) {
        this.maximumSize = ConfigArgUtils.requirePositive(
                defaultExpiry, "token.back-office.cache.maximum-size");
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigBacOfficeTokenCacheImpl other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        if (getExpireAfterWriteSeconds() != other.getExpireAfterWriteSeconds()) {
            return false;
        }
        if (getMaximumSize() != other.getMaximumSize()) {
            return false;
        }
        return true;
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigBacOfficeTokenCacheImpl;
    }

    @Override
    @Generated
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        long $expireAfterWriteSeconds = getExpireAfterWriteSeconds();
        result = result * PRIME + (int) ($expireAfterWriteSeconds >>> 32 ^ $expireAfterWriteSeconds);
        long $maximumSize = getMaximumSize();
        result = result * PRIME + (int) ($maximumSize >>> 32 ^ $maximumSize);
        return result;
    }
}
