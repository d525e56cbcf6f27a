/*
 * Spring Security authority that also reports whether it is a role or a token scope.
 */
package org.jalrenor.access.server.security.authentication;

import org.springframework.security.core.GrantedAuthority;

public interface AccessGrantedAuthority extends GrantedAuthority {

    /**
     * @return The {@link GrantedAuthorityType}
     */
    GrantedAuthorityType getType();
}
