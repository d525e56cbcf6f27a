/*
 * Authenticates clients by a TLS client certificate carried in an MtlsAuthenticationToken. The
 * token's credentials, as a string, go to the mTLS service to resolve a username, and resolution
 * errors or blank results become BadCredentialsException. The user is then refreshed from LDAP
 * when group sync is configured, or else found or created in the MTLS realm. Status checks run
 * only on login requests. The result is a new token that keeps the original credentials and has no
 * authorities.
 */
package org.jalrenor.access.server.security.authentication.provider;

import java.util.Collections;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.config.immutable.ConfigMtls;
import org.jalrenor.access.server.security.authentication.AuthenticationUtils;
import org.jalrenor.access.server.service.auth.UserLoginService;
import org.jalrenor.access.server.service.auth.ldap.LdapUserService;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.auth.mtls.MtlsAuthenticationToken;
import org.jalrenor.access.server.service.auth.mtls.MtlsService;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class MtlsAuthenticationProvider implements AuthenticationProvider {

    private final MtlsService service;
    private final UserLoginService loginService;
    private final LdapUserService ldapUserService;
    private final UserDetailsChecker userDetailsChecker;

    public MtlsAuthenticationProvider(MtlsService service,
                                      UserLoginService loginService,
                                      LdapUserService ldapUserService,
                                      UserDetailsChecker userDetailsChecker) {
        this.service = service;
        this.loginService = loginService;
        this.ldapUserService = ldapUserService;
        this.userDetailsChecker = userDetailsChecker;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // supports checks only the token class and the realm, so a disabled service is rejected
        // here.
        if (!service.isEnabled()) {
            throw new AuthenticationServiceException("Mtls authentication is disabled");
        }

        // Precondition: the credentials must be non-null, or toString throws NullPointerException;
        // their string form is treated as the certificate.
        String username = resolveUsername(authentication.getCredentials().toString());

        LoginUser loginUser = findOrCreateUser(username);

        // The UserDetailsChecker runs only for login requests; other requests use the resolved
        // user without it.
        if (AuthenticationUtils.isLoginRequest(authentication)) {
            userDetailsChecker.check(loginUser);
        }

        // The original credentials object is kept in the new token, and the authority set is
        // empty.
        return new MtlsAuthenticationToken(loginUser, authentication.getCredentials(), Collections.emptySet());
    }

    private String resolveUsername(String certificate) {
        String username;
        try {
            // Any exception from resolution is wrapped in BadCredentialsException, so callers see
            // a credentials failure with the original error as its cause.
            username = service.resolveUsername(certificate);
        } catch (Exception e) {
            throw new BadCredentialsException("Bad certificate", e);
        }

        // isBlank is true for null, empty and whitespace-only names, so each of these is rejected
        // the same way.
        if (StringUtils.isBlank(username)) {
            log.debug("Empty username");
            throw new BadCredentialsException("Bad certificate");
        }

        return username;
    }

    private LoginUser findOrCreateUser(String username) {
        ConfigMtls configMtls = service.getConfig();
        // Optional.of on the flag followed by filter yields empty when sync is off, so LDAP is
        // skipped. An empty refresh also falls through to orElseGet.
        return Optional.of(configMtls.getSyncLdapGroups())
                .filter(Boolean::booleanValue)
                .flatMap(syncGroup -> ldapUserService.refreshOptionalLdapUserIfNeeded(LoginUser.builder()
                        .username(username)
                        .realm(Realm.MTLS)
                        .email("")
                        .build()))
                .orElseGet(() -> {
                    log.debug("Could not refresh ldap user");
                    // Auto-creation is the negation of the no-auto-create setting; for example,
                    // noAutoCreateUsers false means users are created. The user is given an empty
                    // email and no groups.
                    return loginService.findOrCreateExternalAuthUser(username, Realm.MTLS, !configMtls.getNoAutoCreateUsers(), configMtls.getAllowUserToAccessProfile(), "", Collections.emptySet());
                });
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Exact class equality, so subclasses of the token are not accepted; the realm must also
        // be enabled.
        return MtlsAuthenticationToken.class.equals(authentication) && loginService.isEnabledRealm(Realm.MTLS);
    }
}
