/*
 * Carries a Crowd login through the authentication manager, in a request form and an authenticated
 * form with authorities, each also holding the cookie to set on the login response.
 */
package org.jalrenor.access.server.service.auth.crowd;

import jakarta.servlet.http.Cookie;

import java.util.Collection;

import lombok.Getter;

import org.jalrenor.access.server.service.auth.ProviderAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * A Crowd authentication; in SSO mode it carries the SSO cookie to set on the login response.
 */
@Getter
public class CrowdAuthenticationToken extends ProviderAuthenticationToken {

    /**
     * Transient, so the cookie is not written when the token is serialized, for example into a
     * session.
     */
    private final transient Cookie cookie;

    /**
     * Request form: the two-argument Spring constructor leaves the token not authenticated.
     */
    public CrowdAuthenticationToken(Object principal, Object credentials, Cookie cookie) {
        super(principal, credentials);
        this.cookie = cookie;
    }

    /**
     * Authenticated form: the three-argument Spring constructor marks the token authenticated with
     * these authorities.
     */
    public CrowdAuthenticationToken(Object principal, Object credentials,
                                    Collection<? extends GrantedAuthority> authorities, Cookie cookie) {
        super(principal, credentials, authorities);
        this.cookie = cookie;
    }
}
