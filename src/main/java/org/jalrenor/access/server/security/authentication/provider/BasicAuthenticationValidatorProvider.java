/*
 * Acts as a gate in front of basic authentication. On each basic-auth attempt it reads the current
 * security configuration and throws MultiFactorEnabledException when three things hold: at least
 * one authenticator is configured, basic authentication is set to enforce it, and the request is
 * not a UI login. Otherwise it returns null, which tells Spring Security's provider manager that
 * this provider did not authenticate, so the remaining providers are tried.
 */
package org.jalrenor.access.server.security.authentication.provider;

import jakarta.annotation.Priority;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.config.immutable.ConfigSecurity;
import org.jalrenor.access.server.service.auth.LoginWebAuthenticationDetailsImpl;
import org.jalrenor.access.server.service.auth.exception.MultiFactorEnabledException;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.security.authentication.AccountStatusException;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Blocks basic authentication outside of UI login when multi-factor authentication is configured
 * and enforced for basic authentication.
 */
@Component
@Priority(2)
@Slf4j
public class BasicAuthenticationValidatorProvider implements AuthenticationProvider {

    private final InternalConfigurationServicePool internalConfigurationServicePool;

    public BasicAuthenticationValidatorProvider(InternalConfigurationServicePool internalConfigurationServicePool) {
        this.internalConfigurationServicePool = internalConfigurationServicePool;
    }
    
    @Override
    public Authentication authenticate(Authentication authentication) throws AccountStatusException {
        // The configuration is read on every call, so a changed setting applies to the next
        // attempt.
        ConfigSecurity configSecurity = internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity();

        if (!isUiLogin(authentication) && !CollectionUtils.isEmpty(configSecurity.getMultiFactorAuthentication().getAuthenticators()) &&
                configSecurity.getAuthentication().getBasicAuthenticationEnforceMfa()) {
            log.debug("Multi-factor authentication is enabled -  basic authentication is blocked, user is `{}`", authentication.getName());
            throw new MultiFactorEnabledException("Multi-factor authentication is enabled -  basic authentication is blocked");
        }
        return null;
    }

    private boolean isUiLogin(Authentication authentication) {
        // Only details of type LoginWebAuthenticationDetailsImpl that report a login request count
        // as a UI login. Any other details, or null details, do not.
        return authentication.getDetails() instanceof LoginWebAuthenticationDetailsImpl authenticationDetails && authenticationDetails.isLoginRequest();
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return ProviderUtils.isBasicAuthToken(authentication);
    }
}
