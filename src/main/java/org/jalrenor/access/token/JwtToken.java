package org.jalrenor.access.token;

import javax.crypto.SecretKey;

/**
 * A JSON web token: its claims, its JWS header and its compact serialized value.
 */
public interface JwtToken {

    /**
     * The compact serialized form, or null for a token that was built but not signed.
     */
    String getTokenValue();

    /**
     * Issue time in milliseconds since the epoch (whole seconds), 0 when the token has none.
     */
    long getIssuedAt();

    JwsAccessTokenHeader getJwsHeader();

    String getCustomClaimString(String claimName);

    Boolean getCustomClaimBoolean(String claimName);

    /**
     * Whether the token carries a valid HMAC signature made with the given key.
     */
    boolean verify(SecretKey key);
}
