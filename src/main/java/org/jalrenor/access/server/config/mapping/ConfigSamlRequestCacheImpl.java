/*
 * Holds the expiry time for cached SAML requests as a mutable config bean. An unset value reads as
 * 300 seconds, and the setter passes new values through ConfigArgUtils.requirePositive along with
 * their property key.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import org.jalrenor.access.server.config.immutable.ConfigSamlRequestCache;
import org.jalrenor.access.server.config.mutable.MutableConfigSamlRequestCache;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigSamlRequestCacheImpl extends ConfigImplBase<ConfigSamlRequestCache>
        implements MutableConfigSamlRequestCache {

    /**
     * Boxed so that null can mean not configured, which the getter turns into the default.
     */
    private Long expireAfterWriteSeconds;

    @Override
    public long getExpireAfterWriteSeconds() {
        return Optional.ofNullable(expireAfterWriteSeconds).orElse(300L);
    }

    public void setExpireAfterWriteSeconds(Long expireAfterWriteSeconds) {
        this.expireAfterWriteSeconds = ConfigArgUtils.requirePositive(
                expireAfterWriteSeconds,
                "security.authentication.saml.request.cache.expire-after-write-seconds");
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ConfigSamlRequestCacheImpl)) return false;
        final ConfigSamlRequestCacheImpl other = (ConfigSamlRequestCacheImpl) o;
        if (!other.canEqual(this)) return false;
        // Compares effective values, so an unset bean equals one set explicitly to 300.
        if (this.getExpireAfterWriteSeconds() != other.getExpireAfterWriteSeconds()) return false;
        return true;
    }

    /**
     * A subclass can override this to refuse equality with its parent, which keeps equals
     * symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigSamlRequestCacheImpl;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $expireAfterWriteSeconds = this.getExpireAfterWriteSeconds();
        // Folds the high 32 bits into the low ones. For example, 300 gives 1*59+300 = 359.
        result = result * PRIME + (int) ($expireAfterWriteSeconds >>> 32 ^ $expireAfterWriteSeconds);
        return result;
    }
}
