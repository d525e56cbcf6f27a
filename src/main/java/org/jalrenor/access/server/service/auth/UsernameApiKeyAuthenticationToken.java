/*
 * Carries a username and an API key through the authentication manager, in a request form and an
 * authenticated form with authorities.
 */
package org.jalrenor.access.server.service.auth;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

/**
 * A username with an API key as its credentials.
 */
public class UsernameApiKeyAuthenticationToken extends ProviderAuthenticationToken {

    /**
     * Request form: the two-argument Spring constructor leaves the token not authenticated.
     */
    public UsernameApiKeyAuthenticationToken(Object principal, Object apiKey) {
        super(principal, apiKey);
    }

    /**
     * Authenticated form: the three-argument Spring constructor marks the token authenticated with
     * these authorities.
     */
    public UsernameApiKeyAuthenticationToken(Object principal, Object apiKey,
                                             Collection<? extends GrantedAuthority> authorities) {
        super(principal, apiKey, authorities);
    }
}
