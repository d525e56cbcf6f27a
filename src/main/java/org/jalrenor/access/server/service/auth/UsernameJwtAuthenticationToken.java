package org.jalrenor.access.server.service.auth;

import java.util.Collection;

import lombok.Getter;

import org.jalrenor.access.token.JwtAccessToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * An access token (JWT or reference) as credentials, with an optional username (blank for none)
 * and the audience service id the token must be verified for (null for this server).
 */
@Getter
public class UsernameJwtAuthenticationToken extends ProviderAuthenticationToken {

    private final String audience;

    public UsernameJwtAuthenticationToken(Object principal, Object token) {
        this(principal, token, (String) null);
    }

    public UsernameJwtAuthenticationToken(Object principal, Object token, String audience) {
        super(principal, token);
        this.audience = audience;
    }

    /**
     * An authenticated token: the user or service the verified access token stands for.
     */
    public UsernameJwtAuthenticationToken(Object principal, JwtAccessToken accessToken,
                                          Collection<? extends GrantedAuthority> authorities) {
        super(principal, accessToken, authorities);
        this.audience = null;
    }
}
