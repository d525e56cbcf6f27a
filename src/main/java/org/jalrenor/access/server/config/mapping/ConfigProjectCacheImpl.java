/*
 * Holds the project cache limits: how long an entry lives after it is written, and the maximum
 * number of entries. While unset, each getter returns its default of 3600 seconds or 10000
 * entries. The setters take boxed Longs and store whatever requirePositive returns, under the
 * project.cache config keys.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigProjectCache;
import org.jalrenor.access.server.config.mutable.MutableConfigProjectCache;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@EqualsAndHashCode(callSuper = false)
@GenerateDiffFunction
public class ConfigProjectCacheImpl extends ConfigImplBase<ConfigProjectCache> implements MutableConfigProjectCache {
    /**
     * A null value means unset. Lombok's equals and hashCode cover these fields and leave out the
     * superclass state.
     */
    private Long expireAfterWriteSeconds;

    private Long maximumSize;

    @Override
    public long getExpireAfterWriteSeconds() {
        return Optional.ofNullable(this.expireAfterWriteSeconds).orElse(3600L); // 1 hour
    }

    public void setExpireAfterWriteSeconds(Long expireAfterWriteSeconds) {
        this.expireAfterWriteSeconds = ConfigArgUtils.requirePositive(expireAfterWriteSeconds, "project.cache.expire-after-write-seconds");
    }

    @Override
    public long getMaximumSize() {
        return Optional.ofNullable(this.maximumSize).orElse(10000L); // 10K
    }

    public void setMaximumSize(Long defaultExpiry) {
        this.maximumSize = ConfigArgUtils.requirePositive(defaultExpiry, "project.cache.maximum-size");
    }

}
