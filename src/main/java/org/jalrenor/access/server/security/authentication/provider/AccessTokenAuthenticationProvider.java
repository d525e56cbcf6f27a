/*
 * Authenticates requests that carry a JWT access token. The token is first verified against the
 * optional audience, then its subject picks the branch: a subject in a service-id form becomes a
 * service principal whose authorities come only from the token scope, and any other subject is
 * treated as a username. For users, the login user comes from the cache, from the user details
 * service, or is created as a transient user. It may then be refreshed from LDAP, and is finally
 * rebuilt with scope authorities, the filtered group list and those groups' authorities. Both
 * branches reject a token whose subject differs from a non-blank principal on the incoming
 * authentication.
 */
package org.jalrenor.access.server.security.authentication.provider;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ScopeContainer;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.model.mapping.cache.GroupCachingRepo;
import org.jalrenor.access.server.security.authentication.AccessUserDetailsService;
import org.jalrenor.access.server.security.authentication.GrantedAuthoritiesResolver;
import org.jalrenor.access.server.security.authentication.LoginUserCache;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.UserLoginService;
import org.jalrenor.access.server.service.auth.UsernameJwtAuthenticationToken;
import org.jalrenor.access.server.service.auth.exception.TokenVerificationException;
import org.jalrenor.access.server.service.auth.ldap.LdapUserService;
import org.jalrenor.access.server.service.auth.model.LoginServicePrincipal;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.TokenType;
import org.jalrenor.access.util.TokenScopeUtils;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class AccessTokenAuthenticationProvider implements AuthenticationProvider {

    private final AccessUserDetailsService userDetailsService;
    private final LoginUserCache userCache;
    private final AuthenticationService authenticationService;
    private final UserLoginService loginService;
    private final GroupCachingRepo groupsCache;
    private final GrantedAuthoritiesResolver authoritiesResolver;
    private final LdapUserService ldapUserService;
    private final InternalConfigurationServicePool internalConfigurationServicePool;

    /**
     * Subjects matching this pattern, the one below, or
     * ServiceId.isServiceIdWithNodesAndResourceId take the service branch. The patterns are
     * compiled once and shared by all requests.
     */
    private static final Pattern serviceId = Pattern.compile("^jf[a-z]{2,10}@[0-7][0-9a-hjkmnp-tv-zA-HJKMNP-TV-Z]{25}$");
    /**
     * This form takes a lowercase prefix after "jf-" and then a UUID-shaped suffix of hex groups
     * sized 8-4-4-4-12.
     */
    private static final Pattern oldServiceId = Pattern
            .compile("^jf-[a-z]{2,20}@[0-9a-fA-F]{8}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{12}$");

    public AccessTokenAuthenticationProvider(AccessUserDetailsService userDetailsService,
            LoginUserCache userCache,
            AuthenticationService authenticationService,
            UserLoginService loginService,
            GroupCachingRepo groupsCache,
            GrantedAuthoritiesResolver authoritiesResolver,
            LdapUserService ldapUserService,
            InternalConfigurationServicePool internalConfigurationServicePool) {
        this.userCache = userCache;
        this.userDetailsService = userDetailsService;
        this.authenticationService = authenticationService;
        this.loginService = loginService;
        this.groupsCache = groupsCache;
        this.authoritiesResolver = authoritiesResolver;
        this.ldapUserService = ldapUserService;
        this.internalConfigurationServicePool = internalConfigurationServicePool;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The cast relies on supports() limiting this provider to UsernameJwtAuthenticationToken.
        // verifyToken throws instead of returning null, so the token below is never null.
        JwtAccessToken token = verifyToken((String) authentication.getCredentials(),
                ((UsernameJwtAuthenticationToken) authentication).getAudience());

        String subject = token.getSubject();

        // The three checks are ORed, so a subject needs to fit only one service-id form. Every
        // other subject is handled as a user.
        if (serviceId.matcher(subject).matches() || ServiceId.isServiceIdWithNodesAndResourceId(subject) || oldServiceId.matcher(subject)
                .matches()) {
            return authenticateServiceToken(authentication, token);
        }
        return authenticateUserToken(authentication, token);
    }

    @Nonnull
    private UsernameJwtAuthenticationToken authenticateUserToken(Authentication authentication, JwtAccessToken token) {
        String subject = token.getSubject();
        // User authentication
        String username = SubjectFQN.tryExtractUsername(subject).orElse(subject);
        // The principal check runs before any lookup, so a mismatching request never reaches the
        // cache, the database or LDAP.
        assertMatchingPrincipal(authentication, username, token.getTokenId());
        LoginUser user = loadUser(username, token);
        // The token receives the authorities set by getLoginUser, not the ones the loaded user
        // carried.
        LoginUser loginUser = getLoginUser(token, user);
        return new UsernameJwtAuthenticationToken(loginUser, token, loginUser.getAuthorities());
    }

    @Nonnull
    private UsernameJwtAuthenticationToken authenticateServiceToken(Authentication authentication, JwtAccessToken token) {
        // Service authentication
        String subject = token.getSubject();
        log.trace("authenticated using service `{}`", subject);
        assertMatchingPrincipal(authentication, subject, token.getTokenId());

        // Service principals get no user lookup or group resolution. Their authorities are
        // resolved from the token scope alone.
        LoginServicePrincipal loginServicePrincipal = LoginServicePrincipal.builder()
                .serviceId(ServiceId.fromFormattedName(subject))
                .authorities(this.authoritiesResolver.resolveScopes(token.getScope()))
                .build();
        return new UsernameJwtAuthenticationToken(loginServicePrincipal, token, loginServicePrincipal.getAuthorities());
    }

    /**
     * Returns LoginUser with authorities filled in.
     * 
     * @param token - JwtAccessToken
     * @param user - user
     * @return LoginUser
     */
    private LoginUser getLoginUser(JwtAccessToken token, LoginUser user) {
        LoginUser.LoginUserBuilder userBuilder = user.toBuilder();
        // Resolve the user's authorities from the token scope
        Set<GrantedAuthority> authorities = this.authoritiesResolver.resolve(user, token.getScope(), false);

        // First collect groups provided in the scope and from the user
        Set<String> userGroups = collectGroups(token, user.getGroups());

        // With complete group list we can add the authorities
        Set<GrantedAuthority> groupAuthorities = this.authoritiesResolver.resolve(userGroups);
        // Groups must be collected before group authorities are resolved, because
        // resolve(userGroups) works only on the final filtered set.
        return userBuilder.groups(userGroups)
                .authorities(authorities)
                .groupAuthorities(groupAuthorities)
                .build();
    }

    /*
     * Try to load user from cache, then db and if not exists then create transient user
     */
    private LoginUser loadUser(String username, JwtAccessToken token) {
        // A cache hit returns before the LDAP refresh as well, not just before the database
        // lookup.
        LoginUser user = userCache.getUserFromCache(username);
        if (user != null) {
            // No need to re-fetch details if still in cache
            return user;
        }

        try {
            // A missing user is logged and falls through to the transient path. Any other
            // exception from the details service propagates.
            user = userDetailsService.loadUserByUsername(username);
        } catch (UsernameNotFoundException e) {
            log.debug("Could not find user `{}`; assuming transient", username);
        }
        if (user == null) {
            // A null return from the details service also ends up here.
            user = loginService.createTransientUser(username, null, Collections.emptySet());
        }

        // The realm is read from the loaded or transient user. Whatever refreshLdapUserIfNeeded
        // returns replaces the user from here on.
        LoginUser loginUser = skipLdapRefresh(user.getRealm(), token) ? user : ldapUserService.refreshLdapUserIfNeeded(user);
        // Transient users are never cached, so they are rebuilt on every request that carries such
        // a token.
        if (!loginUser.isTransientUser()) {
            userCache.putUserInCache(loginUser);
        }
        return loginUser;
    }

    private boolean skipLdapRefresh(Realm realm, JwtAccessToken token) {
        // user is neither from the LDAP nor from the HTTP SSO realm
        if (!(Realm.LDAP == realm || Realm.HTTPSSO == realm)) {
            return true;
        }
        // Skip the refresh ldap groups flow for frontend impersonation tokens that expire soon enough
        long tokenExpiryRefreshUserLimitSeconds = internalConfigurationServicePool.getInternalConfigurationService().getConfiguration()
                .getSecurity().getAuthentication().getLdap()
                .getTokenExpiryRefreshUserLimitSeconds();
        // Example: with a limit of 300 seconds, a frontend impersonation token expiring 120
        // seconds from now skips the refresh. One expiring in 600 seconds, or one with no
        // expiration time, still triggers it. The expiration time is compared as epoch
        // milliseconds.
        long maxTimeAllowedToSkipRefreshGroupsFromLdap = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(
                tokenExpiryRefreshUserLimitSeconds);
        return TokenType.isFrontendImpersonationToken(token.getIssuer(), token.getScope()) &&
                token.getExpirationTime() != null &&
                token.getExpirationTime() < maxTimeAllowedToSkipRefreshGroupsFromLdap;
    }

    private void assertMatchingPrincipal(Authentication authentication, String username, String tokenId) {
        // A null or blank principal means the caller named no user, so any subject is accepted.
        if (authentication.getPrincipal() == null || StringUtils.isBlank(authentication.getPrincipal().toString())) {
            return;
        }

        String principal = authentication.getPrincipal().toString();
        // The match ignores case, so "Admin" and "admin" count as the same principal.
        if (!principal.equalsIgnoreCase(username)) {
            // The error log carries only the token id; the two names appear only at debug level.
            log.error("Principal mismatch for token with id '{}'.", tokenId);
            log.debug("Principal mismatch for token with id '{}'. (existing='{}', expected='{}')", tokenId, principal, username);
            throw new BadCredentialsException("Token principal mismatch");
        }
    }

    /**
     * Collects the groups from the token scope, adds the user's DB groups when the scope allows it,
     * and keeps only the groups known to the groups cache.
     *
     * @param token - JwtAccessToken
     * @param associatedDbGroups - groups the user is associated with in the DB
     * @return the known user groups
     */
    private Set<String> collectGroups(JwtAccessToken token, Set<String> associatedDbGroups) {
        ScopeContainer parsedScope = TokenScopeUtils.scopeToScopeContainer(token.getScope());
        Set<String> userGroups = parsedScope.getGroups();
        // DB groups are added when the scope grants user permission or lists the "*" group.
        // Otherwise only the groups named in the scope are used.
        if (parsedScope.hasUserPermission() || userGroups.contains("*")) {
            userGroups.addAll(associatedDbGroups);
        }
        Map<String, Optional<Long>> groupIdsByNames = this.groupsCache.getGroupIdsByNames(userGroups);
        // Names that the groups cache maps to an empty Optional are dropped, so only groups with a
        // known id remain. For example, scope groups {a, x} where only a is known yield {a}.
        return groupIdsByNames.entrySet().stream().filter(e -> e.getValue().isPresent()).map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    private JwtAccessToken verifyToken(String token, String audienceServiceId) {
        // A blank audience means verification is called with a null ServiceId, so no audience is
        // checked against.
        ServiceId serviceId = StringUtils.isBlank(audienceServiceId) ? null : ServiceId.fromFormattedName(audienceServiceId);
        TokenVerifyResult verifiedToken = this.authenticationService.verifyToken(token, serviceId);

        JwtAccessToken accessToken = verifiedToken.getAccessToken();
        // The guard avoids building the debug message when debug logging is off. The logged token
        // id is null when the result holds no parsed token.
        if (log.isDebugEnabled()) {
            log.debug("Token with ID '{}' verification {} (reason: {})", accessToken == null ? null : accessToken.getTokenId(),
                    verifiedToken.isSuccessful() ? "successful" : "failed", verifiedToken.getReason());
        }

        // A failed verification throws with its reason. A successful one without a parsed token is
        // rejected below, so callers always get a non-null token.
        if (!verifiedToken.isSuccessful()) {
            log.trace("Could not verify token: %s".formatted(verifiedToken.getReason()));
            throw new TokenVerificationException(verifiedToken.getReason());
        }
        if (accessToken == null) {
            throw new TokenVerificationException("Could not parse token");
        }
        return accessToken;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // isAssignableFrom also accepts subclasses of UsernameJwtAuthenticationToken, unlike the
        // exact-class checks in the other providers.
        return UsernameJwtAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
