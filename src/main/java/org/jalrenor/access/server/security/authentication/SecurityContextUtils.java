/*
 * Returns the current request's LoginUser from the Spring Security context. When the details mark
 * a login request that names a login realm, a copy carrying that realm is returned. Any other
 * principal type leads to IllegalStateException.
 */
package org.jalrenor.access.server.security.authentication;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.auth.LoginWebAuthenticationDetailsImpl;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

@Slf4j
public final class SecurityContextUtils {

    private SecurityContextUtils() {
    }

    public static LoginUser getLoggedInUser() {
        // With no authentication in the context, the following getPrincipal call throws
        // NullPointerException.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        log.trace("Logged in principal: {}", authentication.getPrincipal());
        log.debug("Logged in user `{}`", authentication.getName());
        if (authentication.getPrincipal() instanceof LoginUser principal) {
            if (authentication.getDetails() instanceof LoginWebAuthenticationDetailsImpl authenticationDetails &&
                    authenticationDetails.isLoginRequest() && authenticationDetails.getLoginRealm() != null) {
                // A copy with only the realm replaced is returned; the principal stored in the
                // context keeps its own realm.
                return principal.toBuilder().realm(authenticationDetails.getLoginRealm()).build();
            }
            return principal;
        }
        throw new IllegalStateException("Could not identify logged in user");
    }
}
