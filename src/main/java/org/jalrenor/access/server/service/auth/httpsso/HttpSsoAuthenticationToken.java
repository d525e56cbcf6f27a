package org.jalrenor.access.server.service.auth.httpsso;

import java.util.Collection;

import org.jalrenor.access.server.service.auth.ProviderAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * A username taken from the header a trusted proxy sets; it has no password.
 */
public class HttpSsoAuthenticationToken extends ProviderAuthenticationToken {

    public HttpSsoAuthenticationToken(Object principal, Object credentials) {
        super(principal, credentials);
    }

    public HttpSsoAuthenticationToken(Object principal, Object credentials,
                                      Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }
}
