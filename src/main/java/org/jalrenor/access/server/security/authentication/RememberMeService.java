/*
 * Restores a login from the remember-me cookie. The cookie must hold exactly one signed token,
 * which must verify and carry the remember-me scope. It becomes user details by loading the user,
 * or, outside the internal realm, by loading or building one and refreshing it through the
 * external user service. Each tenant can switch the feature off in configuration, and that setting
 * is read through a supplier memoized for five minutes. After processAutoLoginCookie returns, the
 * base class runs UserChecker, which rejects locked, disabled, expired, invited or UI-blocked
 * users.
 */
package org.jalrenor.access.server.security.authentication;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.ExternalUserService;
import org.jalrenor.access.server.service.auth.exception.InvitedException;
import org.jalrenor.access.server.service.auth.exception.UiBlockedException;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.cache.TenantAwareLazyObject;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.common.JsonUtils;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.rememberme.AbstractRememberMeServices;
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationException;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RememberMeService extends AbstractRememberMeServices {
    /**
     * Installed as the cookie name in the constructor, replacing the base class default.
     */
    public static final String SPRING_SECURITY_REMEMBER_ME_COOKIE = "SPRING_SECURITY_REMEMBER_ME_COOKIE";
    private final AuthenticationService authenticationService;
    private final ExternalUserService externalUserService;
    /**
     * Each tenant gets its own memoized supplier, so a configuration change can take up to five
     * minutes to apply.
     */
    private final TenantAwareLazyObject<Supplier<Boolean>> enabled;
    private final JsonUtils jsonUtils;

    public RememberMeService(UserDetailsService userDetailsService, AuthenticationService authenticationService,
                             ExternalUserService externalUserService,
                             InternalConfigurationServicePool configurationService, MultiTenantService multiTenantService) {
        // Passes the key that AbstractRememberMeServices requires, along with the service used to
        // load users by name.
        super("jfac", userDetailsService);
        this.authenticationService = authenticationService;
        this.externalUserService = externalUserService;
        // The setting is disableRememberMe, so the value is negated: a configured true yields
        // false here, and cookies are then refused.
        enabled = new TenantAwareLazyObject<>(() -> Suppliers.memoizeWithExpiration(() -> !configurationService.getInternalConfigurationService()
                .getConfiguration().getSecurity().getAuthentication().getDisableRememberMe(), 5, TimeUnit.MINUTES), multiTenantService);
        // Replaces the base checker, so invited and UI-blocked users are rejected as well as the
        // standard account states.
        setUserDetailsChecker(new UserChecker());
        setCookieName(SPRING_SECURITY_REMEMBER_ME_COOKIE);
        jsonUtils = JsonUtils.getInstance();
    }

    /**
     * Only logs. This override writes no cookie on a successful login.
     */
    protected void onLoginSuccess(HttpServletRequest request, HttpServletResponse response, Authentication successfulAuthentication) {
        log.debug("Successfully remembers user `{}`", successfulAuthentication.getName());
    }

    @Override
    protected UserDetails processAutoLoginCookie(String[] cookieTokens, HttpServletRequest request, HttpServletResponse response) throws RememberMeAuthenticationException, UsernameNotFoundException {
        // A disabled feature is refused before the cookie content is examined at all.
        if (Boolean.FALSE.equals(enabled.get().get())) {
            throw new RememberMeAuthenticationException("Remember me is disabled");
        }
        // The base class splits the decoded cookie on colons. A JWT has no colons, so a valid
        // cookie yields exactly one element.
        if (cookieTokens.length != 1) {
            throw new RememberMeAuthenticationException("Unexpected number of values in remember me cookie, expected single token but received: '" + Arrays.asList(cookieTokens) + "'");
        }
        String token = cookieTokens[0];

        // A failed verification puts its reason into the exception message.
        TokenVerifyResult verify = authenticationService.verifyToken(token);
        if (!verify.isSuccessful()) {
            throw new RememberMeAuthenticationException("Invalid token: " + verify.getReason());
        }
        JwtAccessToken accessToken = verify.getAccessToken();
        // A null token is rejected. Only the first scope entry is compared, so the remember-me
        // scope must come first.
        if (accessToken == null || !"authentication:remember-me".equals(accessToken.getScope().get(0))) {
            throw new RememberMeAuthenticationException("Invalid token: token is not of type 'remember_me'");
        }
        return loginUser(accessToken);
    }

    private UserDetails loginUser(JwtAccessToken accessToken) {
        // A subject that yields no username fails the login with AuthenticationServiceException.
        String username = SubjectFQN.tryExtractUsername(accessToken.getSubject())
                .orElseThrow(() -> new AuthenticationServiceException("Could not resolve remember me user"));
        // A missing or blank extension becomes NullNode, whose get returns null, so the realm and
        // external flag below fall back to their defaults.
        JsonNode extraInfo = Optional.ofNullable(accessToken.getExtension())
                .filter(StringUtils::isNoneBlank).map(jsonUtils::readTree)
                .orElseGet(NullNode::getInstance);
        // A missing "rlm" gives INTERNAL. A present value goes through Realm.valueOf, so it must
        // match a constant name exactly.
        Realm realm = Optional.ofNullable(extraInfo.get("rlm")).map(jsonNode -> jsonNode.asText("internal")).map(Realm::valueOf)
                .orElse(Realm.INTERNAL);
        // A missing or non-boolean "exu" counts as false.
        boolean externalUser = Optional.ofNullable(extraInfo.get("exu")).map(jsonNode -> jsonNode.asBoolean(false)).orElse(false);

        // Internal-realm users are loaded as stored and are not refreshed.
        if (realm == Realm.INTERNAL) {
            return getUserDetailsService().loadUserByUsername(username);
        } else {
            // An external user is not loaded; a transient LoginUser holding only username, realm
            // and the transient flag stands in for it. Any other user is loaded and cast to
            // LoginUser.
            LoginUser userDetails = externalUser ?
                    LoginUser.builder().username(username).transientUser(true).realm(realm).build() :
                    (LoginUser) getUserDetailsService().loadUserByUsername(username);
            // Any refresh failure is wrapped as RememberMeAuthenticationException, which the base
            // class treats as a failed remember-me login.
            try {
                return externalUserService.refreshUser(userDetails);
            } catch (Exception e) {
                log.debug("Could not refresh user `{}`", userDetails.getUsername(), e);
                throw new RememberMeAuthenticationException("Could not refresh user `%s`".formatted(userDetails.getUsername()), e);
            }
        }
    }

    /**
     * The checks run in a fixed order and the first failure wins, so a locked and disabled user
     * gets LockedException. The invited and UI-block checks apply only to LoginUser instances.
     */
    private static class UserChecker implements UserDetailsChecker {
        @Override
        public void check(UserDetails user) {
            if (!user.isAccountNonLocked()) {
                log.debug("Failed to authenticate since user account is locked");
                throw new LockedException("User account is locked");
            }
            if (!user.isEnabled()) {
                log.debug("Failed to authenticate since user account is disabled");
                throw new DisabledException("User is disabled");
            }
            if (!user.isAccountNonExpired()) {
                log.debug("Failed to authenticate since user account is expired");
                throw new AccountExpiredException("User account has expired");
            }
            if (!user.isCredentialsNonExpired()) {
                log.debug("Failed to authenticate since user account credentials have expired");
                throw new CredentialsExpiredException("User credentials have expired");
            }
            if (user instanceof LoginUser loginUser) {
                if (loginUser.isInvited()) {
                    log.debug("Failed to authenticate since user is invited");
                    throw new InvitedException("User was invited");
                }
                if (loginUser.isBlockedUiAccess()) {
                    throw new UiBlockedException("UI Access is Disabled For This User");
                }
            }
        }
    }
}
