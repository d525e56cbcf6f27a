/*
 * Authenticates users whose identity arrives in an HttpSsoAuthenticationToken from an HTTP SSO
 * proxy. Requests are refused when proxying is off in the setting. Otherwise the user is resolved
 * either by refreshing from LDAP, when group sync is enabled, or by finding or creating an
 * external user in the HTTPSSO realm. Status checks run only on login requests. The result is a
 * fresh token with empty credentials and no authorities.
 */
package org.jalrenor.access.server.security.authentication.provider;

import java.util.Collections;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.model.authentication.HttpSsoSetting;
import org.jalrenor.access.server.security.authentication.AuthenticationUtils;
import org.jalrenor.access.server.service.auth.UserLoginService;
import org.jalrenor.access.server.service.auth.httpsso.HttpSsoAuthenticationToken;
import org.jalrenor.access.server.service.auth.httpsso.HttpSsoSettingService;
import org.jalrenor.access.server.service.auth.ldap.LdapUserService;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class HttpSsoAuthenticationProvider implements AuthenticationProvider {
    private final HttpSsoSettingService settingService;
    private final UserLoginService loginService;
    private final LdapUserService ldapUserService;
    private final UserDetailsChecker userDetailsChecker;

    public HttpSsoAuthenticationProvider(HttpSsoSettingService httpSsoSettingService,
                                         UserLoginService loginService,
                                         LdapUserService ldapUserService,
                                         UserDetailsChecker userDetailsChecker) {
        this.settingService = httpSsoSettingService;
        this.loginService = loginService;
        this.ldapUserService = ldapUserService;
        this.userDetailsChecker = userDetailsChecker;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        HttpSsoSetting setting = settingService.getCachedSetting();
        // supports checks only the token class and the realm, so this setting check is the gate
        // that rejects requests when proxying is off.
        if (!setting.isHttpSsoProxied()) {
            throw new AuthenticationServiceException("Http sso authentication is disabled");
        }

        LoginUser userDetails = findOrCreateUserAccordingToHttpSSoSettings(authentication, setting);

        // The injected UserDetailsChecker runs only for login requests; other requests use the
        // resolved user without it.
        if (AuthenticationUtils.isLoginRequest(authentication)) {
            userDetailsChecker.check(userDetails);
        }

        // The principal is the resolved LoginUser; the credentials are empty and the authority
        // list is empty.
        return new HttpSsoAuthenticationToken(userDetails, "", Collections.emptyList());
    }

    private LoginUser findOrCreateUserAccordingToHttpSSoSettings(Authentication authentication, HttpSsoSetting setting) {
        // Optional.of on the flag followed by filter yields empty when sync is off, so LDAP is not
        // contacted at all. For example, with sync on and a user LDAP cannot refresh, the refresh
        // returns empty and the fallback below runs.
        return Optional.of(setting.isSyncLdapGroups())
                .filter(Boolean::booleanValue)
                .flatMap(syncGroup -> ldapUserService.refreshOptionalLdapUserIfNeeded(LoginUser.builder()
                        .username(authentication.getName())
                        .realm(Realm.HTTPSSO)
                        .email("")
                        .build()))
                .orElseGet(() -> {
                    log.debug("Could not refresh ldap user");
                    // Auto-creation and profile access come straight from the setting; the user is
                    // given an empty email and no groups.
                    return loginService.findOrCreateExternalAuthUser(authentication.getName(), Realm.HTTPSSO, setting.isAutoCreateUser(), setting.isAllowUserToAccessProfile(), "", Collections.emptySet());
                });
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Exact class equality, not isAssignableFrom, so subclasses of the token are not accepted.
        return HttpSsoAuthenticationToken.class.equals(authentication) && loginService.isEnabledRealm(Realm.HTTPSSO);
    }
}
