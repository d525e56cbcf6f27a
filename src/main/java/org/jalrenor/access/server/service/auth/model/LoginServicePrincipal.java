package org.jalrenor.access.server.service.auth.model;

import java.security.Principal;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.common.ServiceId;
import org.springframework.security.core.GrantedAuthority;

/**
 * A service authenticated with its access token, holding the authorities of the token's scopes.
 */
@Value
@Builder
public class LoginServicePrincipal implements Principal {
    ServiceId serviceId;
    Set<? extends GrantedAuthority> authorities;

    @Override
    public String getName() {
        return serviceId.getFormattedName();
    }
}
