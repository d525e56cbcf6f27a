package org.jalrenor.access.util;

import org.jalrenor.access.token.TokenFlag;

/**
 * Whether a (non-refreshable) token may be revoked: only tokens that are kept, i.e. marked revocable in their
 * extension, never expiring, or living at least the revocable expiry threshold.
 */
public final class TokenRevocationUtils {

    private TokenRevocationUtils() {
    }

    /**
     * @param expirationTimeMillis           expiry time, null or non-positive for a token that never expires
     * @param issuedAtMillis                 issue time
     * @param extension                      the token extension JSON, may be blank
     * @param revocableExpiryThresholdMillis shortest lifetime of a revocable token
     */
    public static boolean isTokenRevocable(Long expirationTimeMillis, long issuedAtMillis, String extension,
            long revocableExpiryThresholdMillis) {
        if (TokenTypeUtils.isFlagSet(extension, TokenFlag.REVOCABLE.getName())) {
            return true;
        }
        if (expirationTimeMillis == null || expirationTimeMillis <= 0) {
            return true;
        }
        return expirationTimeMillis - issuedAtMillis >= revocableExpiryThresholdMillis;
    }
}
