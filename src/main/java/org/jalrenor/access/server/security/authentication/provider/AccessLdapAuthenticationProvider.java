/*
 * Authenticates against one configured LDAP server, for tokens of type LdapManagerAuthentication
 * that wrap the actual username/password token. The inner token is bound through the parent
 * provider. On any failure, this provider records the error under its LdapSetting key on the
 * shared wrapper. It then throws an exception carrying every provider failure collected on that
 * wrapper so far.
 */
package org.jalrenor.access.server.security.authentication.provider;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.jalrenor.access.server.security.authentication.ldap.LdapManagerAuthentication;
import org.jalrenor.access.server.security.authentication.ldap.LdapManagerAuthenticationServiceException;
import org.springframework.ldap.AuthenticationException;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;

/**
 * An implementation of {@link LdapAuthenticationProvider} that turns the provided {@link LdapManagerAuthentication}
 * into a {@link UsernamePasswordAuthenticationToken} with {@link LdapManagerAuthentication#getAuthentication()}.
 */
@Slf4j
@Getter
public class AccessLdapAuthenticationProvider extends LdapAuthenticationProvider {

    /**
     * Identifies the server. Its key labels the failures recorded on the wrapper, and its user DN
     * pattern and search settings decide whether the misconfiguration warning is logged.
     */
    private final LdapSetting ldapSetting;

    public AccessLdapAuthenticationProvider(BindAuthenticator authenticator, LdapSetting ldapSetting) {
        super(authenticator);
        // User-not-found errors from the authenticator are passed on as such instead of being
        // turned into bad-credentials failures.
        this.setHideUserNotFoundExceptions(false);
        this.ldapSetting = ldapSetting;
    }

    @Override
    protected DirContextOperations doAuthentication(UsernamePasswordAuthenticationToken authentication) {
        try {
            // The parent sees only the wrapped username/password token; the wrapper arrives here
            // because supports admits only LdapManagerAuthentication.
            UsernamePasswordAuthenticationToken authenticationToken = ((LdapManagerAuthentication) authentication).getAuthentication();
            return super.doAuthentication(authenticationToken);
        } catch (Exception e) {
            // Only logs a warning; it does not change the exception thrown below.
            checkIfBindAndSearchActive(e, this.ldapSetting, authentication.getName());
            ((LdapManagerAuthentication) authentication).trackProviderFailure(ldapSetting.getKey(), e);
            throw new LdapManagerAuthenticationServiceException("Could not authenticate through ldap server", ((LdapManagerAuthentication) authentication).getProviderExceptions());
        }
    }

    /**
     * Considers only authentication failures, from either Spring LDAP or Spring Security. A
     * warning is logged when both a user DN pattern and a manager search are configured.
     */
    private void checkIfBindAndSearchActive(Exception e, LdapSetting ldapSetting, String username) {
        if (!(e instanceof AuthenticationException)
                && !(e instanceof org.springframework.security.core.AuthenticationException)) {
            return;
        }
        if (StringUtils.isNotBlank(ldapSetting.getUserDnPattern()) && ldapSetting.getSearch() != null) {
            log.warn("LDAP authentication failed for user: '{}'. Note: you have configured direct user binding and manager-based search, " +
                    "which are usually mutually exclusive. For AD leave the User DN Pattern field empty.", username);
        }
    }

    public boolean supports(Class<?> authentication) {
        // Plain username/password tokens are not supported, only the wrapper type and its
        // subclasses.
        return LdapManagerAuthentication.class.isAssignableFrom(authentication);
    }
}
