/*
 * Holds the token settings: expiry lengths, limits and feature flags. Each is a nullable field
 * where null means unset, and its getter then returns a fixed default. The nested cache,
 * revocation, persistency and back-office settings are created with the object and handed out by
 * reference, so callers change them in place. Most numeric setters check values with
 * requirePositive from MappingUtils or ConfigArgUtils. setMaxExpiry and the boolean setters store
 * what they get, null included. equals and hashCode compare getter results, so an unset field
 * equals one set to its default.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Objects;
import java.util.Optional;

import org.jalrenor.access.server.config.immutable.ConfigToken;
import org.jalrenor.access.server.config.mutable.MutableConfigToken;
import org.jalrenor.access.server.config.mutable.MutableConfigTokenCache;
import org.jalrenor.common.ConfigArgUtils;

public class ConfigTokenImpl extends ConfigImplBase<ConfigToken> implements MutableConfigToken {
    private Long refreshExpiry;
    private Long defaultExpiry;
    /**
     * Created with the object and returned as is by getCache, so edits made through the getter
     * land in this field.
     */
    private ConfigTokenCacheImpl cache = new ConfigTokenCacheImpl();
    /**
     * Final and created with the object; their getters return these instances themselves.
     */
    private final ConfigTokenRevocationImpl revocation = new ConfigTokenRevocationImpl();
    private final ConfigTokenPersistencyImpl persistency = new ConfigTokenPersistencyImpl();
    private final ConfigBackOfficeImpl backOffice = new ConfigBackOfficeImpl();
    private Long maxExpiry;
    private Long defaultExpiryInternal;
    private Long accessCommunicationTokenExpirySecs;
    private Long integrationSecretExpirySecs;
    private Long userInvitationTokenExpirySecs;
    private Integer maxScopeLength;
    private Boolean allowBasicAuth;
    private Boolean allowRefreshable;
    private Boolean allowWildcardAudience;
    private Boolean blockSimultaneousLogin;
    private Boolean deleteWithUser;
    private Boolean userTokenDefaultRevocable;
    private Boolean audienceInstanceVerifyDisabled;

    @Override
    public long getRefreshExpiry() {
        // Example: with refreshExpiry unset this returns 86400. After setRefreshExpiry(7200L)
        // passes its check, it returns 7200.
        return Optional.ofNullable(refreshExpiry).orElse(86400L);
    }

    @Override
    public long getDefaultExpiry() {
        return Optional.ofNullable(defaultExpiry).orElse(3600L);
    }

    @Override
    public MutableConfigTokenCache getCache() {
        // Returns the live cache object, so a caller's changes to it become part of this config's
        // equals and hashCode.
        return cache;
    }

    public void setRefreshExpiry(Long refreshExpiry) {
        // The check runs before the assignment, so if requirePositive throws, the earlier value
        // stays in place. The same ordering holds for every validating setter here.
        this.refreshExpiry = MappingUtils.requirePositive(refreshExpiry, "token.refresh-expiry");
    }

    public void setDefaultExpiry(Long defaultExpiry) {
        this.defaultExpiry = MappingUtils.requirePositive(defaultExpiry, "token.default-expiry");
    }

    @Override
    public ConfigTokenRevocationImpl getRevocation() {
        return revocation;
    }

    @Override
    public ConfigTokenPersistencyImpl getPersistency() {
        return persistency;
    }

    @Override
    public ConfigBackOfficeImpl getBackOffice() {
        return backOffice;
    }

    /**
     * The longest expiry (seconds) a non-admin may ask for; 0 or less allows any. Defaults to one year.
     */
    @Override
    public long getMaxExpiry() {
        return Optional.ofNullable(maxExpiry).orElse(31_536_000L);
    }

    /**
     * Expiry (seconds) of internal tokens created without one.
     */
    @Override
    public long getDefaultExpiryInternal() {
        return Optional.ofNullable(defaultExpiryInternal).orElse(3600L);
    }

    @Override
    public long getAccessCommunicationTokenExpirySecs() {
        return Optional.ofNullable(accessCommunicationTokenExpirySecs).orElse(3600L);
    }

    @Override
    public long getIntegrationSecretExpirySecs() {
        return Optional.ofNullable(integrationSecretExpirySecs).orElse(31_536_000L);
    }

    @Override
    public long getUserInvitationTokenExpirySecs() {
        // 7 days
        return Optional.ofNullable(userInvitationTokenExpirySecs).orElse(604_800L);
    }

    @Override
    public int getMaxScopeLength() {
        return Optional.ofNullable(maxScopeLength).orElse(500);
    }

    @Override
    public boolean getAllowBasicAuth() {
        return Optional.ofNullable(allowBasicAuth).orElse(true);
    }

    @Override
    public boolean getAllowRefreshable() {
        return Optional.ofNullable(allowRefreshable).orElse(true);
    }

    @Override
    public boolean getAllowWildcardAudience() {
        return Optional.ofNullable(allowWildcardAudience).orElse(true);
    }

    @Override
    public boolean getBlockSimultaneousLogin() {
        // Defaults to false, as getAudienceInstanceVerifyDisabled does. The other boolean getters
        // in this class default to true.
        return Optional.ofNullable(blockSimultaneousLogin).orElse(false);
    }

    @Override
    public boolean getDeleteWithUser() {
        return Optional.ofNullable(deleteWithUser).orElse(true);
    }

    @Override
    public boolean getUserTokenDefaultRevocable() {
        return Optional.ofNullable(userTokenDefaultRevocable).orElse(true);
    }

    /**
     * True to accept tokens whose audience names this service type but another instance.
     */
    @Override
    public boolean getAudienceInstanceVerifyDisabled() {
        return Optional.ofNullable(audienceInstanceVerifyDisabled).orElse(false);
    }

    public void setAudienceInstanceVerifyDisabled(Boolean audienceInstanceVerifyDisabled) {
        this.audienceInstanceVerifyDisabled = audienceInstanceVerifyDisabled;
    }

    public void setMaxExpiry(Long maxExpiry) {
        // Stored without a positivity check, so 0 or a negative value is accepted, which
        // getMaxExpiry documents as allowing any expiry. null restores the one-year default.
        this.maxExpiry = maxExpiry;
    }

    public void setDefaultExpiryInternal(Long defaultExpiryInternal) {
        this.defaultExpiryInternal = ConfigArgUtils.requirePositive(defaultExpiryInternal, "token.default-expiry-internal");
    }

    public void setAccessCommunicationTokenExpirySecs(Long accessCommunicationTokenExpirySecs) {
        this.accessCommunicationTokenExpirySecs = ConfigArgUtils.requirePositive(accessCommunicationTokenExpirySecs,
                "token.access-communication-token-expiry-secs");
    }

    public void setIntegrationSecretExpirySecs(Long integrationSecretExpirySecs) {
        this.integrationSecretExpirySecs = ConfigArgUtils.requirePositive(integrationSecretExpirySecs,
                "token.integration-secret-expiry-secs");
    }

    public void setUserInvitationTokenExpirySecs(Long userInvitationTokenExpirySecs) {
        this.userInvitationTokenExpirySecs = ConfigArgUtils.requirePositive(userInvitationTokenExpirySecs,
                "token.user-invitation-token-expiry-secs");
    }

    public void setMaxScopeLength(Integer maxScopeLength) {
        this.maxScopeLength = ConfigArgUtils.requirePositive(maxScopeLength, "token.max-scope-length");
    }

    public void setAllowBasicAuth(Boolean allowBasicAuth) {
        // The boolean setters accept null, which returns the getter to its default; for
        // allowBasicAuth that default is true.
        this.allowBasicAuth = allowBasicAuth;
    }

    public void setAllowRefreshable(Boolean allowRefreshable) {
        this.allowRefreshable = allowRefreshable;
    }

    public void setAllowWildcardAudience(Boolean allowWildcardAudience) {
        this.allowWildcardAudience = allowWildcardAudience;
    }

    public void setBlockSimultaneousLogin(Boolean blockSimultaneousLogin) {
        this.blockSimultaneousLogin = blockSimultaneousLogin;
    }

    public void setDeleteWithUser(Boolean deleteWithUser) {
        this.deleteWithUser = deleteWithUser;
    }

    public void setUserTokenDefaultRevocable(Boolean userTokenDefaultRevocable) {
        this.userTokenDefaultRevocable = userTokenDefaultRevocable;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ConfigTokenImpl)) return false;
        final ConfigTokenImpl other = (ConfigTokenImpl) o;
        if (!other.canEqual((Object) this)) return false;
        // Compared through the getters, so an unset refreshExpiry equals one set to 86400.
        if (this.getRefreshExpiry() != other.getRefreshExpiry()) return false;
        if (this.getDefaultExpiry() != other.getDefaultExpiry()) return false;
        final Object this$cache = this.getCache();
        final Object other$cache = other.getCache();
        // Null-tolerant check on the cache. The nested objects compared next are final fields set
        // at construction, so they are never null, and their equals is called directly.
        if (this$cache == null ? other$cache != null : !this$cache.equals(other$cache)) return false;
        // Stops at the first differing value. Every getter used here also feeds hashCode, which
        // keeps the two consistent.
        return getRevocation().equals(other.getRevocation()) && getPersistency().equals(other.getPersistency())
                && getBackOffice().equals(other.getBackOffice()) && getMaxExpiry() == other.getMaxExpiry()
                && getDefaultExpiryInternal() == other.getDefaultExpiryInternal()
                && getAccessCommunicationTokenExpirySecs() == other.getAccessCommunicationTokenExpirySecs()
                && getIntegrationSecretExpirySecs() == other.getIntegrationSecretExpirySecs()
                && getUserInvitationTokenExpirySecs() == other.getUserInvitationTokenExpirySecs()
                && getMaxScopeLength() == other.getMaxScopeLength() && getAllowBasicAuth() == other.getAllowBasicAuth()
                && getAllowRefreshable() == other.getAllowRefreshable()
                && getAllowWildcardAudience() == other.getAllowWildcardAudience()
                && getBlockSimultaneousLogin() == other.getBlockSimultaneousLogin()
                && getDeleteWithUser() == other.getDeleteWithUser()
                && getUserTokenDefaultRevocable() == other.getUserTokenDefaultRevocable()
                && getAudienceInstanceVerifyDisabled() == other.getAudienceInstanceVerifyDisabled();
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ConfigTokenImpl;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $refreshExpiry = this.getRefreshExpiry();
        // Folds the 64-bit value into an int by XOR of its high and low halves, as Long.hashCode
        // does. For 86400 the high half is 0, so the term is 86400.
        result = result * PRIME + (int) ($refreshExpiry >>> 32 ^ $refreshExpiry);
        final long $defaultExpiry = this.getDefaultExpiry();
        result = result * PRIME + (int) ($defaultExpiry >>> 32 ^ $defaultExpiry);
        final Object $cache = this.getCache();
        // 43 stands for a null cache, matching the null-tolerant check in equals.
        result = result * PRIME + ($cache == null ? 43 : $cache.hashCode());
        // Objects.hash boxes the remaining values and combines them; the nested settings
        // contribute their own hashCode.
        return result * PRIME + Objects.hash(getRevocation(), getPersistency(), getBackOffice(), getMaxExpiry(),
                getDefaultExpiryInternal(), getAccessCommunicationTokenExpirySecs(), getIntegrationSecretExpirySecs(),
                getUserInvitationTokenExpirySecs(), getMaxScopeLength(), getAllowBasicAuth(), getAllowRefreshable(),
                getAllowWildcardAudience(), getBlockSimultaneousLogin(), getDeleteWithUser(),
                getUserTokenDefaultRevocable(), getAudienceInstanceVerifyDisabled());
    }
}
