/*
 * Mutable settings bean for the authentication users cache, shaped like the user-lock-policy cache
 * bean. The setters are checked through ConfigArgUtils.requirePositive, and the getters fill in
 * defaults for null fields.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigUsersCache;
import org.jalrenor.access.server.config.mutable.MutableConfigUsersCache;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@EqualsAndHashCode
@GenerateDiffFunction
public class ConfigUsersCacheImpl extends ConfigImplBase<ConfigUsersCache> implements MutableConfigUsersCache {

    private Long expireAfterWriteSeconds;
    private Long maximumSize;

    @Override
    public long getExpireAfterWriteSeconds() {
        return Optional.ofNullable(expireAfterWriteSeconds)
                .orElse(300L);
    }

    public void setExpireAfterWriteSeconds(Long expireAfterWriteSeconds) {
        // Stores the value returned by requirePositive rather than the raw argument; the key
        // string identifies this setting to the check.
        this.expireAfterWriteSeconds = ConfigArgUtils.requirePositive(expireAfterWriteSeconds, "security.authentication.users.cache.expire-after-write-seconds");
    }

    @Override
    public long getMaximumSize() {
        return Optional.ofNullable(maximumSize).orElse(10000L);
    }

    public void setMaximumSize(Long value) {
        this.maximumSize = ConfigArgUtils.requirePositive(value, "security.authentication.users.cache.maximum-size");
    }
}
