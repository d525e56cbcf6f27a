/*
 * Extends Spring's anonymous provider so that a username/password login named "anonymous" is
 * accepted as the anonymous user when the security configuration allows it. Other token types go
 * to the parent's key check. A matching username/password token becomes an anonymous token built
 * with this instance's key and carrying ROLE_ANONYMOUS.
 */
package org.jalrenor.access.server.security.authentication.provider;

import jakarta.annotation.Priority;

import java.util.UUID;

import org.jalrenor.access.server.service.auth.AnonymousUserHolder;
import org.jalrenor.access.server.service.auth.exception.AnonymousAuthException;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.security.authentication.AnonymousAuthenticationProvider;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.stereotype.Component;

/**
 * Authenticates the anonymous user, also when presented as a username/password token.
 */
@Priority(1)
@Component
public class AccessAnonymousAuthenticationProvider extends AnonymousAuthenticationProvider {

    private final AnonymousUserHolder anonymousUserHolder;
    private final InternalConfigurationServicePool internalConfigurationServicePool;

    public AccessAnonymousAuthenticationProvider(AnonymousUserHolder anonymousUserHolder,
                                                 InternalConfigurationServicePool internalConfigurationServicePool) {
        // A fresh random key per instance means the parent accepts only anonymous tokens built
        // with this instance's key.
        super(UUID.randomUUID().toString());
        this.anonymousUserHolder = anonymousUserHolder;
        this.internalConfigurationServicePool = internalConfigurationServicePool;
    }

    public Authentication authenticate(Authentication authentication) throws AuthenticationException {

        if (!UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication.getClass())) {
            return super.authenticate(authentication);
        }

        // This check comes before the name check. While anonymous access is disabled, every
        // username/password token reaching this provider fails with AnonymousAuthException,
        // whatever its name.
        if (!internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity().getAnonymousAccessEnabled()) {
            throw new AnonymousAuthException("Anonymous access disabled");
        }
        // The name must equal "anonymous" exactly, including case; the password is not inspected.
        if (!"anonymous".equals(authentication.getName())) {
            throw new BadCredentialsException(messages.getMessage(
                    "AnonymousAuthenticationProvider.incorrectKey",
                    "The presented user is not jfrog anonymous user"));
        }
        return new AnonymousAuthenticationToken(getKey(), anonymousUserHolder.getAnonymousUser(),
                AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS"));
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Widens the parent's support to username/password tokens so they reach the branch in
        // authenticate.
        return super.supports(authentication) || UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
