/*
 * Adapts an incoming username/password token for the LDAP providers. Principal and credentials are
 * read from the wrapped token, and each failing provider's exception is gathered into one set,
 * readable through getProviderExceptions.
 */
package org.jalrenor.access.server.security.authentication.ldap;

import java.util.HashSet;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

/**
 * Wraps a {@link UsernamePasswordAuthenticationToken} for the LDAP authentication providers and collects
 * the exceptions of the providers that failed to authenticate it.
 */
@Slf4j
public class LdapManagerAuthentication extends UsernamePasswordAuthenticationToken {

    @Getter
    private final UsernamePasswordAuthenticationToken authentication;

    @Getter
    private final HashSet<Exception> providerExceptions;

    public LdapManagerAuthentication(UsernamePasswordAuthenticationToken authentication) {
        // The two-argument super constructor leaves this token unauthenticated, and the overrides
        // below read from the wrapped token.
        super(authentication.getPrincipal(), authentication.getCredentials());
        this.authentication = authentication;
        providerExceptions = new HashSet<>();
    }

    @Override
    public Object getCredentials() {
        return authentication.getCredentials();
    }

    @Override
    public Object getPrincipal() {
        return authentication.getPrincipal();
    }

    /**
     * The key only reaches the debug log. Because Exception does not override equals, adding the
     * same instance twice keeps one entry.
     */
    public void trackProviderFailure(String key, Exception e) {
        log.debug("Could not authenticate through ldap server, setting key {}; cause", key, e);
        providerExceptions.add(e);
    }
}
