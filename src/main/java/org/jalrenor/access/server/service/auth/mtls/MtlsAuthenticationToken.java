/*
 * Carries a client certificate through authentication. The one-argument constructor builds a token
 * with a null principal and no authorities. The three-argument one also takes a principal and
 * authorities.
 */
package org.jalrenor.access.server.service.auth.mtls;

import java.util.Collection;

import org.jalrenor.access.server.service.auth.ProviderAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * A client certificate (PEM) as credentials; the user is resolved from it.
 */
public class MtlsAuthenticationToken extends ProviderAuthenticationToken {

    public MtlsAuthenticationToken(String certificate) {
        super(null, certificate);
    }

    public MtlsAuthenticationToken(Object principal, Object certificate,
                                   Collection<? extends GrantedAuthority> authorities) {
        super(principal, certificate, authorities);
    }
}
