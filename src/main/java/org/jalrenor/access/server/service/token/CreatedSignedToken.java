/*
 * Pairs a CreatedToken with the signed JWT access token issued for it. The token spec, stored
 * token, refresh token and reference token getters delegate to the created token. The scope string
 * is derived from the access token instead.
 */
package org.jalrenor.access.server.service.token;

import lombok.Value;

import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.token.JwtAccessToken;

/**
 * A created token together with its signed access token.
 */
@Value
public class CreatedSignedToken {
    CreatedToken createdToken;
    JwtAccessToken accessToken;

    public TokenSpec getTokenSpec() {
        return createdToken.getTokenSpec();
    }

    public Token getToken() {
        return createdToken.getToken();
    }

    public String getRefreshToken() {
        return createdToken.getRefreshToken();
    }

    public String getReferenceToken() {
        return createdToken.getReferenceToken();
    }

    /**
     * The scopes, separated by spaces.
     */
    public String getScope() {
        // Joins the access token's scope entries with single spaces, so scopes "a" and "b" give "a
        // b"; an empty scope list gives an empty string.
        return String.join(" ", accessToken.getScope());
    }
}
