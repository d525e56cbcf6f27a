package org.jalrenor.access.util;

import java.util.concurrent.TimeUnit;

/**
 * Whether a new token is stored in the database. Short-lived tokens that cannot be refreshed, referenced or revoked
 * are only signed and handed out.
 */
public final class TokenPersistenceUtils {

    private TokenPersistenceUtils() {
    }

    /**
     * @param expirationTimeMillis                expiry time, null or non-positive for a token that never expires
     * @param issuedAtMillis                      issue time
     * @param extension                           the token extension JSON, may be blank
     * @param refreshable                         whether the token has a refresh token
     * @param includesReference                   whether the token has a reference token
     * @param revocableExpiryThresholdSeconds     shortest lifetime of a revocable token
     * @param persistentExpiryThresholdSeconds    shortest lifetime of a token that is stored
     * @param impersonatedTenantToken             whether the token is issued for another tenant, whose database this
     *                                            is not
     */
    public static boolean shouldTokenBePersistent(Long expirationTimeMillis, long issuedAtMillis, String extension,
            boolean refreshable, boolean includesReference, long revocableExpiryThresholdSeconds,
            long persistentExpiryThresholdSeconds, boolean impersonatedTenantToken) {
        if (impersonatedTenantToken) {
            return false;
        }
        if (refreshable || includesReference) {
            return true;
        }
        if (TokenRevocationUtils.isTokenRevocable(expirationTimeMillis, issuedAtMillis, extension,
                TimeUnit.SECONDS.toMillis(revocableExpiryThresholdSeconds))) {
            return true;
        }
        return expirationTimeMillis - issuedAtMillis >= TimeUnit.SECONDS.toMillis(persistentExpiryThresholdSeconds);
    }
}
