/*
 * Authenticates basic-auth credentials against Crowd, either by checking the username and password
 * directly or through the SSO flow, chosen from the Crowd setting of the supplied client.
 * authenticate reads the application name from that setting and passes it to authenticateUser,
 * which picks the path and returns the user with an optional cookie. The result is wrapped in a
 * CrowdAuthenticationToken. On login requests, users whose UI access is blocked are rejected. In
 * the SSO path a cookie is built only for login requests.
 */
package org.jalrenor.access.server.security.authentication.provider;

import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.model.authentication.CookieConfiguration;

import jakarta.annotation.Priority;
import jakarta.servlet.http.Cookie;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.model.authentication.CrowdSetting;
import org.jalrenor.access.server.security.authentication.AuthenticationUtils;
import org.jalrenor.access.server.service.auth.LoginWebAuthenticationDetails;
import org.jalrenor.access.server.service.auth.crowd.AccessCrowdClient;
import org.jalrenor.access.server.service.auth.crowd.AccessCrowdClientSupplier;
import org.jalrenor.access.server.service.auth.crowd.AccessCrowdHttpAuthenticator;
import org.jalrenor.access.server.service.auth.crowd.CrowdAuthenticationToken;
import org.jalrenor.access.server.service.auth.exception.UiBlockedException;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.utils.CrowdUtils;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Slf4j
@Priority(6)
@Component
@RequiredArgsConstructor
public class CrowdAuthenticationProvider implements AuthenticationProvider {

    private final AccessCrowdClientSupplier clientSupplier;
    private final AccessCrowdHttpAuthenticator crowdHttpAuthenticator;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // Precondition: the supplied client must be an AccessCrowdClient, otherwise this cast
        // throws ClassCastException; isDirectCrowdAuthentication, by contrast, tests the type with
        // instanceof.
        CrowdSetting crowdSetting = ((AccessCrowdClient) clientSupplier.getClient()).getCrowdSetting();
        CrowdUserHolder crowdUserHolder = authenticateUser(authentication, crowdSetting.getApplicationName());
        // The token's credentials are the LoginUser's own password, not the submitted credentials.
        // The cookie is null for direct authentication and for SSO requests that are not logins.
        return new CrowdAuthenticationToken(crowdUserHolder.principal(),
                crowdUserHolder.principal().getPassword(), crowdUserHolder.principal().getAuthorities(), crowdUserHolder.cookie());
    }

    private CrowdUserHolder authenticateUser(Authentication authentication, String applicationName) {
        String username = authentication.getName();
        // Null credentials become the empty string, so the authenticator always receives a
        // non-null String.
        String credentials = Optional.ofNullable(authentication.getCredentials()).map(Object::toString).orElse("");
        // When this is false (Crowd disabled, not set to direct, or a different client type), the
        // SSO path runs.
        if (isDirectCrowdAuthentication()) {
            LoginUser user = crowdHttpAuthenticator.authenticateUser(username, credentials);
            validateUiAccess(authentication, user);
            return new CrowdUserHolder(user, null);
        } else {
            // The left element is the authenticated user and the right is the string handed to
            // CrowdUtils.buildCookie. The details argument is null when the authentication carries
            // details of another type.
            Pair<LoginUser, String> loginUserSsoPair = crowdHttpAuthenticator.authenticateSsoUser(
                    username, credentials, applicationName, getLoginWebDetails(authentication));

            Cookie cookie = null;
            // The SSO cookie is only issued for login requests
            if (AuthenticationUtils.isLoginRequest(authentication)) {
                // The UI-block check comes before the cookie is built, so a blocked user never
                // receives an SSO cookie.
                if (loginUserSsoPair.getLeft().isBlockedUiAccess()) {
                    throw new UiBlockedException("UI Access is Disabled For This User");
                }
                // getCookieConfig returns null when the Crowd lookup fails, and that null is
                // passed on here.
                cookie = CrowdUtils.buildCookie(getCookieConfig(), loginUserSsoPair.getRight());
            }
            return new CrowdUserHolder(loginUserSsoPair.getLeft(), cookie);
        }
    }

    /**
     * Only login requests are blocked; other requests pass even for users with blocked UI access.
     */
    private void validateUiAccess(Authentication authentication, LoginUser user) {
        if (AuthenticationUtils.isLoginRequest(authentication)) {
            if (user.isBlockedUiAccess()) {
                throw new UiBlockedException("UI Access is Disabled For This User");
            }
        }
    }

    private LoginWebAuthenticationDetails getLoginWebDetails(Authentication authentication) {
        // A pattern match on null is false, so null details also yield null.
        if (authentication.getDetails() instanceof LoginWebAuthenticationDetails authenticationDetails) {
            return authenticationDetails;
        }
        return null;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Both conditions must hold: the token class must be basic-auth and the client supplier
        // must report Crowd enabled.
        return ProviderUtils.isBasicAuthToken(authentication) && clientSupplier.isEnabled();
    }

    private boolean isDirectCrowdAuthentication() {
        if (clientSupplier.getClient() instanceof AccessCrowdClient client) {
            return client.getCrowdSetting().isEnable() && client.getCrowdSetting().isDirectAuthentication();
        }

        return false;
    }

    /**
     * Pairs the authenticated user with the cookie to return, which is null when no cookie is
     * issued.
     */
    private record CrowdUserHolder(LoginUser principal, Cookie cookie) {
    }

    private CookieConfiguration getCookieConfig() {
        try {
            return clientSupplier.getClient().getCookieConfiguration();
        } catch (OperationFailedException | ApplicationPermissionException | InvalidAuthenticationException e) {
            // Crowd failures are logged as a warning and swallowed, so the caller receives null
            // instead of an exception.
            log.warn("Failed to authenticate - this might be due to misconfiguration, make sure you are " +
                    "working against Crowd server for sso, or select 'JIRA' to use direct authentication with " +
                    "JIRA server");
        }
        return null;
    }
}
