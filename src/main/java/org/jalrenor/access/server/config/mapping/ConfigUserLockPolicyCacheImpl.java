/*
 * Mutable settings bean for the user-lock-policy cache. The setters pass each value through
 * ConfigArgUtils.requirePositive together with its dotted config key and store what that returns.
 * The getters replace a null field with a fixed default.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigUserLockPolicyCache;
import org.jalrenor.access.server.config.mutable.MutableConfigUserLockPolicyCache;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@EqualsAndHashCode
@GenerateDiffFunction
public class ConfigUserLockPolicyCacheImpl extends ConfigImplBase<ConfigUserLockPolicyCache> implements MutableConfigUserLockPolicyCache {

    private Long expireAfterWriteSeconds;
    private Long maximumSize;

    @Override
    public long getExpireAfterWriteSeconds() {
        return Optional.ofNullable(expireAfterWriteSeconds)
                .orElse(86400L);
    }

    public void setExpireAfterWriteSeconds(Long expireAfterWriteSeconds) {
        // Only the value returned by requirePositive is stored, so a setter call cannot skip the
        // check; the dotted key names this setting for it.
        this.expireAfterWriteSeconds = ConfigArgUtils.requirePositive(
                expireAfterWriteSeconds, "security.user-lock-policy.cache.expire-after-write-seconds");
    }

    @Override
    public long getMaximumSize() {
        // An unset size falls back to 10000, the same default the users cache bean uses.
        return Optional.ofNullable(maximumSize).orElse(10000L);
    }

    public void setMaximumSize(Long value) {
        this.maximumSize = ConfigArgUtils.requirePositive(value, "security.user-lock-policy.cache.maximum-size");
    }

}
