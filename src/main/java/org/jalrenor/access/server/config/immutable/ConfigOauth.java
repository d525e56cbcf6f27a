package org.jalrenor.access.server.config.immutable;

/**
 * OAuth settings under authentication: four flags, plus the claim mapping subsection.
 */
public interface ConfigOauth {
    boolean getAutoPairUsers();
    boolean getSkipUserInfoCall();
    boolean getUseAccessToken();
    boolean getPopulateGroupsFromToken();
    ConfigClaimMapping getClaimMapping();
}
