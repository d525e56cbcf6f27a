package org.jalrenor.access.token;

import java.util.List;

/**
 * An access token: id, subject, issuer, scopes, audiences, times in milliseconds and the JSON
 * extension.
 */
public interface JwtAccessToken extends JwtToken {

    String getTokenId();

    String getSubject();

    String getIssuer();

    List<String> getScope();

    List<String> getAudience();

    /**
     * Expiry in milliseconds since the epoch, or null for a token that does not expire.
     */
    Long getExpirationTime();

    String getExtension();
}
