/*
 * Authenticates internal users by username and password through Spring's DAO provider, adding
 * checks drawn from the user record and the live security configuration.
 * additionalAuthenticationChecks runs them in a fixed order. Invited and disabled-password users
 * are rejected first, then basic authentication must be enabled unless the user is whitelisted,
 * then the parent verifies the password, and only after that is UI blocking enforced for login
 * requests. On success, the details of a login request are tagged with the internal realm.
 */
package org.jalrenor.access.server.security.authentication.provider;

import jakarta.annotation.Priority;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.security.authentication.AuthenticationUtils;
import org.jalrenor.access.server.service.auth.LoginWebAuthenticationDetailsImpl;
import org.jalrenor.access.server.service.auth.exception.InvitedException;
import org.jalrenor.access.server.service.auth.exception.UiBlockedException;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserCache;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsPasswordService;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

@Slf4j
@Priority(3)
@Component
public class AccessDaoAuthenticationProvider extends DaoAuthenticationProvider {


    private final InternalConfigurationServicePool internalConfigurationServicePool;

    public AccessDaoAuthenticationProvider(UserDetailsService userDetailsService,
                                           PasswordEncoder passwordEncoder,
                                           UserDetailsPasswordService userDetailsPasswordService,
                                           UserCache userCache,
                                           InternalConfigurationServicePool internalConfigurationServicePool) {
        super(userDetailsService);
        // The cache, password upgrade service and encoder are handed to the parent, which uses
        // them when loading users and comparing passwords.
        this.setUserCache(userCache);
        this.setUserDetailsPasswordService(userDetailsPasswordService);
        this.setPasswordEncoder(passwordEncoder);
        this.internalConfigurationServicePool = internalConfigurationServicePool;
    }

    public boolean supports(Class<?> authentication) {
        // Handles only token classes accepted by ProviderUtils.isBasicAuthToken.
        return ProviderUtils.isBasicAuthToken(authentication);
    }

    @Override
    protected void additionalAuthenticationChecks(UserDetails userDetails, UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {
        // Check if the authentication is allowed by the security configuration.
        boolean userIsWhitelisted = false;
        // Details that are not a LoginUser skip the user checks and count as not whitelisted, so
        // they fail whenever basic authentication is disabled.
        if (userDetails instanceof LoginUser user) {
            validateUser(user);
            userIsWhitelisted = user.isWhiteListed();
        }
        // Whitelisted users pass even when basic authentication is turned off in the
        // configuration.
        if (!isBasicAuthenticationEnabled() && !userIsWhitelisted) {
            log.debug("Basic authentication is disabled");
            throw new AuthenticationServiceException("Basic authentication is disabled");
        }
        // The password comparison happens here, after the configuration checks, so a disabled
        // feature is reported before a wrong password.
        super.additionalAuthenticationChecks(userDetails, authentication);
        // Check if the UI access is allowed for the user (only in case of login request).
        if (AuthenticationUtils.isLoginRequest(authentication)
                && userDetails instanceof LoginUser user
                && user.isBlockedUiAccess()) {
            // Reached only with a correct password, so a UI-blocked user who gives a wrong
            // password gets a bad-credentials failure instead. Non-login requests from the same
            // user are not blocked.
            throw new UiBlockedException("UI Access is Disabled For This User");
        }
    }

    private void validateUser(LoginUser userDetails) {
        // Invitation is checked first, so an invited user is rejected even when whitelisted.
        if (userDetails.isInvited()) {
            log.debug("Failed to authenticate since user is invited");
            throw new InvitedException("User was invited");
        }
        // A whitelisted user with a disabled internal password is still allowed through to the
        // password check.
        if (userDetails.isDisabledPassword() && !userDetails.isWhiteListed()) {
            log.debug("Internal password is disabled for user `{}`", userDetails.getUsername());
            throw new BadCredentialsException("Internal password is disabled");
        }
    }

    @Override
    protected Authentication createSuccessAuthentication(Object principal, Authentication authentication, UserDetails user) {
        Authentication successAuthentication = super.createSuccessAuthentication(principal, authentication, user);

        // Only a login request whose details are LoginWebAuthenticationDetailsImpl records the
        // realm. The returned authentication is the parent's, unchanged.
        if (authentication.getDetails() instanceof LoginWebAuthenticationDetailsImpl authenticationDetails &&
                authenticationDetails.isLoginRequest()) {
            authenticationDetails.setLoginRealm(Realm.INTERNAL);
        }
        return successAuthentication;
    }

    /**
     * Reads the current configuration on every check rather than keeping a copy.
     */
    private boolean isBasicAuthenticationEnabled() {
        return internalConfigurationServicePool.getInternalConfigurationService()
                .getConfiguration().getSecurity().getAuthentication().getBasicAuthenticationEnabled();
    }

}
