package org.jalrenor.access.server.security;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.auth.LoginWebAuthenticationDetailsImpl;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Util methods to get user details from the {@link SecurityContextHolder}.
 */
@Slf4j
@UtilityClass
public class SecurityContextUtils {

    /**
     * Retrieve information about the logged in user that was stored in the security context.
     *
     * @return the {@link LoginUser} that contains data of the actual logged in user.
     * @throws IllegalStateException if user data could not be found.
     */
    public LoginUser getLoggedInUser() {
        // Assumes the current thread's security context holds an authentication.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        log.trace("Logged in principal: {}", authentication.getPrincipal());
        log.debug("Logged in user `{}`", authentication.getName());
        // Only a LoginUser principal is accepted. Any other principal type falls through to the
        // exception below.
        if (authentication.getPrincipal() instanceof LoginUser loginUser) {
            if (authentication.getDetails() instanceof LoginWebAuthenticationDetailsImpl authenticationDetails) {
                // The realm is copied onto the principal object itself, and only for login
                // requests that carry a realm. Otherwise the principal's existing realm is left
                // unchanged.
                if (authenticationDetails.isLoginRequest() && authenticationDetails.getLoginRealm() != null) {
                    loginUser.setRealm(authenticationDetails.getLoginRealm());
                }
            }
            return loginUser;
        }
        throw new IllegalStateException("Could not identify logged in user");
    }
}
