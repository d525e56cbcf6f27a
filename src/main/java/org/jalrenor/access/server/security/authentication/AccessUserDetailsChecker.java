/*
 * Rejects a loaded login user that is disabled, invited, or blocked from UI access, each with its
 * own exception. Any UserDetails that is not a LoginUser passes without checks.
 */
package org.jalrenor.access.server.security.authentication;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.auth.exception.InvitedException;
import org.jalrenor.access.server.service.auth.exception.UiBlockedException;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AccessUserDetailsChecker implements UserDetailsChecker {


    @Override
    public void check( UserDetails toCheck) {
        if (toCheck instanceof LoginUser) {
            LoginUser user = (LoginUser)toCheck;
                // The order of the checks matters: a disabled user gets BadCredentialsException
                // even if also invited or UI-blocked, and the invited check wins over the
                // UI-blocked one.
                if (!toCheck.isEnabled()) {
                    log.debug("Failed to authenticate since user is not enabled");
                    throw new BadCredentialsException("User is not enabled");
                } else if (user.isInvited()){
                    log.debug("Failed to authenticate since user is invited");
                    throw new InvitedException("User was invited");
                }else if(user.isBlockedUiAccess()){//reject request for UI Access Disabled users
                    // Unlike the two branches above, this rejection is not logged.
                    throw new UiBlockedException("UI Access is Disabled For This User");
                }
             }
        }
    }
