package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.Generated;

import org.jalrenor.access.server.config.immutable.ConfigGroupCache;
import org.jalrenor.access.server.config.mutable.MutableConfigGroupCache;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigGroupCacheImpl extends ConfigImplBase<ConfigGroupCache> implements MutableConfigGroupCache {
    private Long expireAfterWriteSeconds;

    @Override
    public long getExpireAfterWriteSeconds() {
        return Optional.ofNullable(expireAfterWriteSeconds).orElse(300L);
    }

    public void setExpireAfterWriteSeconds(Long expireAfterWriteSeconds) {
        this.expireAfterWriteSeconds = ConfigArgUtils.requirePositive(expireAfterWriteSeconds, "security.authentication.groups.cache.expire-after-write-seconds");
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigGroupCacheImpl other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        if (getExpireAfterWriteSeconds() != other.getExpireAfterWriteSeconds()) {
            return false;
        }
        return true;
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigGroupCacheImpl;
    }

    @Override
    @Generated
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        long $expireAfterWriteSeconds = getExpireAfterWriteSeconds();
        result = result * 59 + (int) ($expireAfterWriteSeconds >>> 32 ^ $expireAfterWriteSeconds);
        return result;
    }
}
