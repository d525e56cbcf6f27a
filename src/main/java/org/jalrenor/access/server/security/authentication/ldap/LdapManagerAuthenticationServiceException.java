/*
 * An authentication service failure that also carries a set of causing exceptions. The set is
 * stored as passed, not copied, so later changes show through getCauses.
 */
package org.jalrenor.access.server.security.authentication.ldap;

import java.util.Set;

import lombok.Getter;

import org.springframework.security.authentication.AuthenticationServiceException;

public class LdapManagerAuthenticationServiceException extends AuthenticationServiceException {

    @Getter
    private final Set<Exception> causes;

    public LdapManagerAuthenticationServiceException(String message, Set<Exception> causes) {
        super(message);
        this.causes = causes;
    }
}
