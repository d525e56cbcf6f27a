package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import org.jalrenor.access.server.config.ConfigToken;
import org.jalrenor.access.server.config.mutable.MutableConfigToken;
import org.jalrenor.access.server.config.mutable.MutableConfigTokenCache;

/**
 * Token expiry settings. Unlike the HTTP and gRPC classes, these have fallbacks but no system
 * property override.
 */
public class ConfigTokenImpl extends ConfigImplBase<ConfigToken> implements MutableConfigToken {
    private Long refreshExpiry;
    private Long defaultExpiry;
    /**
     * Starts as a fresh instance so getCache hands back an object that callers edit in place.
     */
    private ConfigTokenCacheImpl cache = new ConfigTokenCacheImpl();

    @Override
    public long getRefreshExpiry() {
        // An unset refresh expiry reads as 86400.
        return Optional.ofNullable(refreshExpiry).orElse(86400L);
    }

    @Override
    public long getDefaultExpiry() {
        // An unset default expiry reads as 3600.
        return Optional.ofNullable(defaultExpiry).orElse(3600L);
    }

    @Override
    public MutableConfigTokenCache getCache() {
        return cache;
    }

    public void setRefreshExpiry(Long refreshExpiry) {
        // Null is accepted and keeps the fallback. A non-null value must be positive.
        this.refreshExpiry = MappingUtils.requirePositive(refreshExpiry, "token.refresh-expiry");
    }

    public void setDefaultExpiry(Long defaultExpiry) {
        this.defaultExpiry = MappingUtils.requirePositive(defaultExpiry, "token.default-expiry");
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ConfigTokenImpl)) return false;
        final ConfigTokenImpl other = (ConfigTokenImpl) o;
        if (!other.canEqual((Object) this)) return false;
        // Effective values are compared, so an unset expiry equals an explicit 3600 or 86400.
        if (this.getRefreshExpiry() != other.getRefreshExpiry()) return false;
        if (this.getDefaultExpiry() != other.getDefaultExpiry()) return false;
        final Object this$cache = this.getCache();
        final Object other$cache = other.getCache();
        if (this$cache == null ? other$cache != null : !this$cache.equals(other$cache)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ConfigTokenImpl;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $refreshExpiry = this.getRefreshExpiry();
        // Folds the high 32 bits into the low ones, the same folding Long.hashCode uses.
        result = result * PRIME + (int) ($refreshExpiry >>> 32 ^ $refreshExpiry);
        final long $defaultExpiry = this.getDefaultExpiry();
        result = result * PRIME + (int) ($defaultExpiry >>> 32 ^ $defaultExpiry);
        final Object $cache = this.getCache();
        result = result * PRIME + ($cache == null ? 43 : $cache.hashCode());
        return result;
    }
}
