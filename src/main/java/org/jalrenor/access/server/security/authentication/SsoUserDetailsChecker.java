/*
 * Checks SSO users: disabled, invited or UI-blocked LoginUsers are rejected, and any other
 * UserDetails passes unchecked. Being @Primary, it is the bean injected where a single
 * UserDetailsChecker is wanted. Unlike RememberMeService's checker, it skips lock and expiry
 * checks.
 */
package org.jalrenor.access.server.security.authentication;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.auth.exception.InvitedException;
import org.jalrenor.access.server.service.auth.exception.UiBlockedException;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.springframework.context.annotation.Primary;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Primary
public class SsoUserDetailsChecker implements UserDetailsChecker {

    @Override
    public void check(UserDetails toCheck) {
        if (toCheck instanceof LoginUser loginUser) {
            if (!toCheck.isEnabled()) {
                log.debug("Failed to authenticate since user is not enabled");
                // A disabled user gets BadCredentialsException rather than DisabledException, so
                // callers see the same type as for wrong credentials.
                throw new BadCredentialsException("User is not enabled");
            }
            if (loginUser.isInvited()) {
                log.debug("Failed to authenticate since user is invited");
                throw new InvitedException("User was invited");
            }
            if (loginUser.isBlockedUiAccess()) {
                log.debug("Failed to authenticate since user is blocked from UI access");
                throw new UiBlockedException("UI Access is Disabled For This User");
            }
        }
    }
}
