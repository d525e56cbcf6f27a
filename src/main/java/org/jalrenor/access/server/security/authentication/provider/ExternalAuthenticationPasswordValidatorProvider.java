/*
 * Enforces the configured password policies on username/password logins without authenticating
 * anyone itself. When the verify-password-policy flag is set in the internal configuration,
 * supports accepts UsernamePasswordAuthenticationToken. authenticate then checks the submitted
 * password against every injected PasswordAuthenticationPolicy and throws PasswordPolicyException
 * if any policy rejects it. A password that passes yields null, which a Spring ProviderManager
 * treats as "not handled", so the real authentication is left to later providers.
 */
package org.jalrenor.access.server.security.authentication.provider;

import jakarta.annotation.Priority;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.auth.PasswordAuthenticationPolicy;
import org.jalrenor.access.server.service.auth.exception.PasswordPolicyException;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.security.authentication.AccountStatusException;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Slf4j
@Priority(4)
@Component
public class ExternalAuthenticationPasswordValidatorProvider implements AuthenticationProvider {

    private final InternalConfigurationServicePool internalConfigurationServicePool;
    private final List<PasswordAuthenticationPolicy> passwordAuthenticationPolicies;

    public ExternalAuthenticationPasswordValidatorProvider(InternalConfigurationServicePool internalConfigurationServicePool,
                                                           List<PasswordAuthenticationPolicy> passwordAuthenticationPolicies) {
        this.internalConfigurationServicePool = internalConfigurationServicePool;
        this.passwordAuthenticationPolicies = passwordAuthenticationPolicies;
    }

    @SuppressWarnings("java:S1874")
    @Override
    public Authentication authenticate(Authentication authentication) throws AccountStatusException {
        // Missing credentials are checked as the empty string, so policies never receive null.
        String password = Optional.ofNullable(authentication.getCredentials()).map(Object::toString).orElse("");
        if (checkPasswordIsNotValid(password)) {
            log.debug("Password doesn't fit password policy, user is `{}`", authentication.getName());
            throw new PasswordPolicyException("Password doesn't fit password policy");
        }
        // Returning null rather than a token lets the ProviderManager continue to the next
        // provider.
        return null;
    }

    private boolean checkPasswordIsNotValid(String password) {
        // allMatch stops at the first rejecting policy, and it is true on an empty list, so with
        // no policy beans every password passes.
        return !passwordAuthenticationPolicies.stream().allMatch(policy -> policy.isValidPassword(password));
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // The flag is read from the configuration service on each call rather than held in a
        // field.
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication) &&
                internalConfigurationServicePool.getInternalConfigurationService().getConfiguration()
                        .getSecurity().getAuthentication().getVerifyPasswordPolicy();
    }
}
