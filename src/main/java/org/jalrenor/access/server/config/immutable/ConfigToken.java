/*
 * Token section: expiry periods, limits and flags, with cache, revocation, persistency and back
 * office subsections. The key token.cache reads getCache as one section.
 */
package org.jalrenor.access.server.config.immutable;

public interface ConfigToken {
    long getRefreshExpiry();
    long getDefaultExpiry();
    ConfigTokenCache getCache();
    ConfigTokenRevocation getRevocation();
    ConfigTokenPersistency getPersistency();
    /**
     * The back office subsection carries its own ConfigTokenCache, separate from the one returned
     * by getCache.
     */
    ConfigBackOffice getBackOffice();
    long getMaxExpiry();
    long getDefaultExpiryInternal();
    long getAccessCommunicationTokenExpirySecs();
    long getIntegrationSecretExpirySecs();
    long getUserInvitationTokenExpirySecs();
    int getMaxScopeLength();
    boolean getAllowBasicAuth();
    boolean getAllowRefreshable();
    boolean getAllowWildcardAudience();
    boolean getBlockSimultaneousLogin();
    boolean getDeleteWithUser();
    boolean getUserTokenDefaultRevocable();
    boolean getAudienceInstanceVerifyDisabled();
}
