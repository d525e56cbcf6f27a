/*
 * Immutable token-scope authority. Lombok @Value supplies the getAuthority getter and value
 * equality, so equal scopes collapse in sets.
 */
package org.jalrenor.access.server.security.authentication;

import lombok.Value;

@Value
public class GrantedAuthorityScope implements AccessGrantedAuthority {

    String authority;

    @Override
    public GrantedAuthorityType getType() {
        return GrantedAuthorityType.TOKEN_SCOPE;
    }
}
