package org.jalrenor.access.server.service.auth;

import java.util.Collection;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * Base of the tokens that carry something other than a plain password (API key, access token,
 * SSO header, certificate...), so the password providers leave them alone.
 */
public abstract class ProviderAuthenticationToken extends UsernamePasswordAuthenticationToken {

    protected ProviderAuthenticationToken(Object principal, Object credentials) {
        super(principal, credentials);
    }

    protected ProviderAuthenticationToken(Object principal, Object credentials,
                                          Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }
}
