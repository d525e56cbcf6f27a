/*
 * Decides whether the current caller may perform an operation, using the principal that the
 * authentication service reports for the request. It looks at that principal's type (access, token
 * or anonymous), its effective scopes, its token issuer and audience, and user and permission data
 * from storage. Public checks either return a boolean or act as guards: they throw
 * UnauthorizedException when nobody is authenticated and ForbiddenException when the caller is
 * refused. Most guards share one chain of steps: assertAuthenticated, then assertAccessPrincipal,
 * then assertTokenPrincipal, then assertImpersonationToken, which checks the issuer before the
 * scopes. Admin status is worked out again from scopes on each call by loggedInAdmin.
 */
package org.jalrenor.access.server.service.auth;

import com.google.common.base.Strings;

import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.common.PermissionScope;
import org.jalrenor.access.common.PermissionScopeMatcher;
import org.jalrenor.access.common.Scope;
import org.jalrenor.access.common.ScopeContainer;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.v2.permission.Actions;
import org.jalrenor.access.server.model.v2.permission.Resource;
import org.jalrenor.access.server.service.auth.model.AccessPrincipal;
import org.jalrenor.access.server.service.auth.model.AnonymousPrincipal;
import org.jalrenor.access.server.service.auth.model.TokenPrincipal;
import org.jalrenor.access.server.service.db.PermissionStorageService;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.server.service.user.UserSpec;
import org.jalrenor.access.token.TokenType;
import org.jalrenor.access.token.verifier.TokenAudienceVerifier;
import org.jalrenor.access.user.UsersUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuthorizationServiceImpl implements AuthorizationService {
    /**
     * Custom-data key, the name of a built-in user property constant; isAdminDisabled reads it
     * from a user spec and isAdminByGroup reads it from a group.
     */
    public static final String ARTIFACTORY_ADMIN_CUSTOM_DATA = UsersUtil.BuiltInUserProperty.artifactory_admin.name();
    public static final String NOT_ALLOWED = " is not allowed to access the requested resource";
    private static final Logger log = LoggerFactory.getLogger(AuthorizationServiceImpl.class);
    /**
     * Matched with matches(), so the whole scope string must be a service id followed by ":admin";
     * hasServiceAdminScope uses it.
     */
    private static final Pattern ACCESS_ADMIN_SCOPE = Pattern.compile(ServiceId.ANY_SERVICE_ID_REGEX + ":admin");
    private static final String PRINCIPAL_PREFIX = "Principal ";
    private static final String LOGGED_IN_MSG_PREFIX = "Logged in '";
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final PermissionStorageService permissionStorage;
    private final UserStorageService userStorageService;

    /**
     * Not final because it is injected through setAuthenticationService after construction; every
     * check that reads the logged-in principal depends on it having been set.
     */
    private AuthenticationService authenticationService;

    @Autowired
    public AuthorizationServiceImpl(AccessNodeIdProvider accessNodeIdProvider,
                                    PermissionStorageService permissionStorage, UserStorageService userStorageService) {
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.permissionStorage = permissionStorage;
        this.userStorageService = userStorageService;
    }

    /** Return logged in principle */
    @Override
    public Optional<String> getLoggedIn() {
        // Gives the principal's formatted name, which the service-token checks in this class test
        // with TokenType.isServiceToken.
        return getLoggedInExtractName(AccessPrincipal::getFormattedName);
    }

    @Override
    public Optional<String> getLoggedInName() {
        // Gives the plain Principal name, which user-level checks compare against usernames.
        return getLoggedInExtractName(Principal::getName);
    }

    /**
     * A null principal, or any principal that is not an AccessPrincipal, yields an empty Optional
     * because instanceof is false for both.
     */
    private Optional<String> getLoggedInExtractName(Function<AccessPrincipal, String> nameExtractor) {
        Principal principal = authenticationService.getLoggedInPrincipal();
        if (principal instanceof AccessPrincipal accessPrincipal) {
            return Optional.of(nameExtractor.apply(accessPrincipal));
        }
        return Optional.empty();
    }

    @Override
    public boolean loggedInAdmin() {
        // Never throws: a missing or non-access principal simply gives false.
        Principal principal = authenticationService.getLoggedInPrincipal();
        if (principal instanceof AccessPrincipal accessPrincipal) {
            // A token principal whose audience does not include this access server is never an
            // admin, even if it carries an admin scope; other access principals are judged on
            // scopes alone.
            if (accessPrincipal instanceof TokenPrincipal tokenPrincipal && !isAccessIsInUserTokenAudience(tokenPrincipal)) {
                return false;
            }
            return hasAdminScope(accessPrincipal.getEffectiveScopes());
        }
        return false;
    }

    /**
     * True if any scope passes TokenType.isAdminScope; an empty collection gives false.
     */
    public boolean hasAdminScope(@Nonnull Collection<String> scopes) {
        return scopes.stream()
                .anyMatch(TokenType::isAdminScope);
    }

    /**
     * assertCanCreateToken uses this to let internal MC callers create any token.
     */
    public boolean hasInternalMcScope(@Nonnull Collection<String> scopes) {
        return scopes.stream().anyMatch(TokenType::isInternalMcToken);
    }

    /** Return whether there is no logged in access principal */
    public boolean loggedInIsAnonymous() {
        // Anonymous here means getLoggedIn found no AccessPrincipal.
        return getLoggedIn().isEmpty();
    }

    /**
     * Checks if the logged in principal has the admin scope otherwise throws an exception.
     * This implies that an access token with that scope is required.
     */
    @Override
    public void assertAdmin() {
        // isAdmin throws UnauthorizedException first when nobody is logged in, so this
        // ForbiddenException only covers authenticated non-admins.
        if (!isAdmin()) {
            throw new ForbiddenException(LOGGED_IN_MSG_PREFIX + getLoggedInName().orElse("[unauthenticated]") + "' is not an admin.");
        }
    }

    /**
     * Checks if the logged in principal has the admin or internal mc scope otherwise throws an exception.
     * This implies that an access token with that scope is required.
     */
    @Override
    public void assertInternalMcOrAdmin() {
        // Tries the internal-MC scope first and falls back to the admin check on any
        // ForbiddenException. UnauthorizedException is not caught, so an unauthenticated caller
        // fails with that error.
        try {
            assertLoggedInScopesByAnyMatch(TokenType::isInternalMcToken, " is not an internal mc scope");
        } catch (ForbiddenException e) {
            assertAdmin();
        }
    }

    /**
     * Checks that the logged-in principal is an admin or holds the internal connect scope.
     */
    public void assertInternalConnect() {
        // Admins pass through the early admin return in assertLoggedInScopesByAnyMatch; everyone
        // else needs a scope accepted by isInternalConnectToken.
        assertLoggedInScopesByAnyMatch(TokenType::isInternalConnectToken, " is not an internal connect scope");
    }

    @Override
    public boolean isAdmin() {
        // An unauthenticated caller makes this throw UnauthorizedException instead of returning
        // false.
        assertAuthenticated();
        return loggedInAdmin();
    }

    @Override
    public void assertServiceAdmin() {
        // Admins pass the scope step, but assertService then also requires the formatted name to
        // be a service name, so a user with an admin scope is still refused.
        assertLoggedInScopesByAnyMatch(TokenType::isAdminScope, " is not a service admin");

        assertService();
    }

    @Override
    public void assertInternalMcOrServiceAdmin() {
        // Same two-step rule as assertServiceAdmin, except that an internal-MC scope also
        // satisfies the first step.
        assertLoggedInScopesByAnyMatch(TokenType::isInternalMcOrAdminScope, " is not an internal mc scope or service admin");

        assertService();
    }

    @Override
    public void assertHasPrivilegeOnToken(Token token, boolean privilegeOnLoggedInToken) {
        // When allowed, a caller may act on the very token it authenticated with, whoever its
        // subject is; otherwise the subject-based privilege check decides.
        if (privilegeOnLoggedInToken) {
            if (isLoggedInToken(token)) {
                return;
            }
        }
        if (!hasPrivilegeOnToken(token.getSubject())) {
            throw new ForbiddenException(PRINCIPAL_PREFIX + authenticationService.getLoggedInPrincipal() + " is not allowed to manage this token");
        }
    }

    @Override
    public void assertHasPrivilegeOnToken(String tokenSubject) {
        if (!hasPrivilegeOnToken(tokenSubject)) {
            throw new ForbiddenException(PRINCIPAL_PREFIX + authenticationService.getLoggedInPrincipal() + " is not allowed to manage this token");
        }
    }

    @Override
    public boolean isAdminDisabled(UserSpec userSpec) {
        // True only when custom data exists, holds the key, and its value does not parse as true.
        // For example "false", "yes" or a null value count as disabled, while a missing key counts
        // as not disabled.
        return userSpec.getCustomData() != null && userSpec.getCustomData().get(ARTIFACTORY_ADMIN_CUSTOM_DATA) != null
                && !Boolean.parseBoolean(userSpec.getCustomData().get(ARTIFACTORY_ADMIN_CUSTOM_DATA).getValue());
    }

    /**
     * Checks if the logged in principal is a token principal and has a valid backoffice token, will throw an exception otherwise.
     */
    @Override
    public void assertBackOffice() {
        AccessPrincipal accessPrincipal = assertAccessPrincipal();
        // The server id is the expected target of the back-office token, passed together with the
        // raw token value.
        ServiceId accessServerId = accessNodeIdProvider.getAccessServerId();
        TokenPrincipal tokenPrincipal = assertTokenPrincipal(accessPrincipal);
        TokenVerifyResult tokenVerifyResult = authenticationService.verifyBackOfficeToken(tokenPrincipal.getAccessToken().getTokenValue(), accessServerId);
        if (!tokenVerifyResult.isSuccessful()) {
            // Logs the token id and the failure reason rather than the token value.
            log.debug("Back office token {} verification failed for reason {}", tokenPrincipal.getAccessToken().getTokenId(), tokenVerifyResult.getReason());
            throw new ForbiddenException(PRINCIPAL_PREFIX + accessPrincipal + NOT_ALLOWED);
        }
    }

    /**
     * Checks if the logged in principle is either an admin or has MANAGE permission on an resource,
     * AND that the logged in principle is using an impersonation token of their own.
     * In other words, verifies that the logged-in principal can safely do things they normally
     * cannot, by acting on behalf of another user.
     *
     * @return user name to perform the action for
     */
    public String assertImpersonationAdminOrManagePermission() {
        log.debug("assertImpersonationAdminOrManagePermission start");
        AccessPrincipal accessPrincipal = assertAccessPrincipal();
        TokenPrincipal tokenPrincipal = assertTokenPrincipal(accessPrincipal);

        // Service callers are identified by their formatted name. They must be service admins, and
        // the service name itself is returned as the identity to act for.
        String loggedInName = tokenPrincipal.getFormattedName();
        log.debug("assertImpersonationAdminOrManagePermission loggedInName {}", loggedInName);
        if (TokenType.isServiceToken(loggedInName)) {
            log.debug("assertImpersonationAdminOrManagePermission {} is service token", loggedInName);
            assertServiceAdmin();
            log.debug("assertImpersonationAdminOrManagePermission service admin");
            return loggedInName;
        }

        // Non-service callers must hold an impersonation token first. After that, being an admin
        // or having at least one legacy MANAGE permission under the plain name is enough, and the
        // plain name is returned.
        assertImpersonationToken(tokenPrincipal, loggedInName);
        log.debug("assertImpersonationAdminOrManagePermission - impersonation token");
        // isAdmin short-circuits, so the storage lookup runs only for non-admins.
        if (isAdmin() || !permissionStorage.getUserManageLegacyPermissions(tokenPrincipal.getName()).isEmpty()) {
            return tokenPrincipal.getName();
        }

        String message = PRINCIPAL_PREFIX + accessPrincipal + " is not allowed to access the requested resource as principal is not an admin or has manage permission";
        log.debug(message);
        throw new ForbiddenException(message);
    }

    private TokenPrincipal assertTokenPrincipal(AccessPrincipal accessPrincipal) {
        if (!(accessPrincipal instanceof TokenPrincipal)) {
            throw new ForbiddenException(LOGGED_IN_MSG_PREFIX + accessPrincipal.getFormattedName() + "' is not logged in via a token ");
        }

        return (TokenPrincipal) accessPrincipal;
    }

    /**
     * Checks if the logged in principle is either a service admin, admin, or a non-admin with the requested MANAGE RESOURCE actions.
     */
    public void assertImpersonationTokenOrManageResourceActionsOrServiceAdmin(Resource resource, Set<Action> actions) {
        AccessPrincipal accessPrincipal = assertAccessPrincipal();
        TokenPrincipal tokenPrincipal = assertTokenPrincipal(accessPrincipal);

        String loggedInName = tokenPrincipal.getFormattedName();
        // Service tokens need only service-admin rights; the requested resource actions are not
        // checked for them.
        if (TokenType.isServiceToken(loggedInName)) {
            assertServiceAdmin();
            return;
        }

        // Admins holding an impersonation token skip the per-resource action check.
        assertImpersonationToken(tokenPrincipal, loggedInName);
        if (!isAdmin()) {
            assertResourceActions(resource.getActions(), actions, accessPrincipal.getName());
        }
    }

    /**
     * Starts from the authentication service's additional groups. When user permissions apply, it
     * first checks the user's direct actions on the resource and then replaces the groups with the
     * stored user's groups. When they do not apply, the user actions stay empty and only the
     * additional groups count.
     */
    private void assertResourceActions(Actions resourceActions, Set<Action> actions, String loggedInUserName) {
        Set<Action> userActions = Collections.emptySet();
        Set<String> groups = authenticationService.additionalGroups();
        if (authenticationService.userPermissionsApply()) {
            // The users map is keyed by the name exactly as given, while the storage lookup below
            // uses the lowercased name.
            userActions = resourceActions.getUsers().getOrDefault(loggedInUserName, Collections.emptySet());

            // Direct MANAGE plus every requested action passes at once, with no user or group
            // lookup.
            if (userActions.contains(Action.MANAGE) && userActions.containsAll(actions)) {
                return;
            }

            // non-admin, check also the groups actions once we are sure there is a user
            User user = userStorageService.findUserByUsername(loggedInUserName.toLowerCase(Locale.ROOT))
                    .orElseThrow(() -> new ForbiddenException(PRINCIPAL_PREFIX + loggedInUserName + NOT_ALLOWED));
            // An unknown user is refused before any group actions are considered.
            groups = user.getGroups().stream().map(UserGroup::getName).collect(Collectors.toSet());
        }

        // group actions might have MANAGE
        Set<Action> groupsActions = groups.stream().map(g -> resourceActions.getGroups().getOrDefault(g, Collections.emptySet()))
                .flatMap(Collection::stream).collect(Collectors.toSet());

        assertActionsExist(actions, loggedInUserName, userActions, groupsActions);
    }

    private void assertActionsExist(Set<Action> actions, String loggedInUserName, Set<Action> userActions, Set<Action> groupsActions) {
        // Two conditions must both hold: MANAGE must come from the user or any group, and every
        // requested action must be held by the user or some group. For example, user {A} and
        // groups {MANAGE, B} pass for a request of {A, B} but fail for {C}. An empty request
        // passes whenever MANAGE is present.
        if ((groupsActions.stream().noneMatch(Action.MANAGE::equals) && (userActions.stream().noneMatch(Action.MANAGE::equals)))
                || !actions.stream().allMatch(action -> userActions.contains(action) || groupsActions.contains(action))) {
            throw new ForbiddenException(PRINCIPAL_PREFIX + loggedInUserName + NOT_ALLOWED);
        }
    }

    private void assertImpersonationToken(TokenPrincipal tokenPrincipal, String loggedInName) {
        log.debug("assertImpersonationToken start");
        // The issuer is checked before the scopes, so a non-service issuer gives the issuer error
        // even when the scopes would also fail.
        String issuer = tokenPrincipal.getAccessToken().getIssuer();
        log.debug("assertImpersonationToken issuer {}", issuer);
        validateIssuer(loggedInName, issuer);
        log.debug("assertImpersonationToken issuer valid");

        List<String> scopes = tokenPrincipal.getAccessToken().getScope();

        validateImpersonationScope(loggedInName, issuer, scopes);
    }

    private boolean isLoggedInToken(Token token) {
        Principal principal = authenticationService.getLoggedInPrincipal();
        if (principal instanceof TokenPrincipal loggedInToken) {
            // token.getId() is dereferenced, so it must not be null; any principal that is not a
            // token principal never matches.
            return token.getId().equals(loggedInToken.getAccessToken().getTokenId());
        } else {
            return false;
        }
    }

    /**
     * prerequisite: authenticated user and/or admin user.
     */
    private boolean hasPrivilegeOnToken(String tokenSubject) {
        // Admins may manage any token. Others need a non-empty name, a subject from which
        // SubjectFQN can extract a username, and user permissions that apply. They also need a
        // case-insensitive name match: for example, principal "Alice" passes for a subject whose
        // extracted username is "alice".
        if (loggedInAdmin()) {
            return true;
        }

        // May throw UnauthorizedException or ForbiddenException instead of returning false.
        AccessPrincipal loggedPrincipal = assertAccessPrincipal();
        if (Strings.isNullOrEmpty(loggedPrincipal.getName())) {
            return false;
        }

        Optional<String> tokenUsername = SubjectFQN.tryExtractUsername(tokenSubject);
        if (tokenUsername.isEmpty()) {
            return false;
        }

        if (!authenticationService.userPermissionsApply()) {
            return false;
        }

        return loggedPrincipal.getName().equalsIgnoreCase(tokenUsername.get());
    }

    /**
     * Validate the principal has the required scope.
     * The user requests scopes and by default its scope are applied-permissions/user.
     * To add scopes the user needs to be an admin, otherwise nothing is allowed.
     */
    public void assertPrincipalCanCreateScopes(List<String> wantedScopes) {
        AccessPrincipal principal = assertAccessPrincipal();

        // Checked before the admin test, so a null or empty list is refused even for admins.
        if (wantedScopes == null || wantedScopes.isEmpty()) {
            throw new ForbiddenException(PRINCIPAL_PREFIX + principal.getName() + " cannot be validated with an empty scopes list");
        }
        if (loggedInAdmin()) {
            return;
        }
        else if (wantedScopes.stream().allMatch(g -> g.equals("applied-permissions/user"))) {
            return;
        }
        else if (ScopeContainer.hasIdentityTokenScope(wantedScopes)) {
            throw new ForbiddenException(PRINCIPAL_PREFIX + principal.getName() + " is not permitted to create identity token with additional scopes '" + String.join(",", wantedScopes) + "'");
        }
        throw new ForbiddenException(PRINCIPAL_PREFIX + principal.getName() + " is not permitted to create token with the scope '" + String.join(",", wantedScopes) + "'");
    }

    @Override
    public void assertLoggedInHasAnyScope(Collection<String> scopes) {
        // Passes if any effective scope is in the given collection. Admins always pass, and an
        // empty collection refuses every non-admin.
        assertLoggedInScopesByAnyMatch(scopes::contains, " doesn't have one of the requested scope");
    }

    private void assertLoggedInScopesByAnyMatch(Predicate<String> anyPredicate, String errorSuffix) {
        assertAuthenticated();

        // The admin shortcut runs before the predicate, so every scope-based guard built on this
        // method accepts admins.
        if (loggedInAdmin()) {
            return;
        }

        Principal principal = authenticationService.getLoggedInPrincipal();
        if (principal instanceof AccessPrincipal accessPrincipal) {
            Collection<String> scopes = accessPrincipal.getEffectiveScopes();
            if (scopes.stream().noneMatch(anyPredicate)) {
                throw new ForbiddenException(PRINCIPAL_PREFIX + principal.getName() + " with scopes " + scopes + errorSuffix);
            }
        } else {
            throw new ForbiddenException(PRINCIPAL_PREFIX + principal + errorSuffix);
        }
    }

    @Override
    public String assertAuthenticated() {
        // Returns the formatted name and uses UnauthorizedException rather than Forbidden, so that
        // a missing login is told apart from a refusal.
        return getLoggedIn().orElseThrow(() -> new UnauthorizedException("Authentication required"));
    }

    /**
     * the user can create token if:
     * 1. the user is a service
     * 2. the user is admin
     * 3. the requested scopes are in the user scope, the scopes can include
     *   a. access admin scope and its subsets for services that the user is admin for
     *   b. requested scopes can include token scope
     * 4. it is an 'identity' token with the scope 'applied-permissions/user'
     */
    @Override
    public void assertCanCreateToken(TokenSpec tokenSpec, boolean allowNonServiceAdmin) {
        AccessPrincipal principal = assertAccessPrincipal();

        // Non-service mode: admins and internal-MC callers may create any token. Everyone else
        // must request an identity token whose scopes are all "applied-permissions/user".
        if (allowNonServiceAdmin) {
            if (loggedInAdmin() || hasInternalMcScope(principal.getEffectiveScopes())) {
                return;
            }
            if (!ScopeContainer.hasIdentityTokenScope(tokenSpec.getScope())) {
                throw new ForbiddenException(PRINCIPAL_PREFIX + principal.getName() + " is only permitted to create identity tokens (tokens with the scope 'applied-permissions/user')");

            }
            assertPrincipalCanCreateScopes(tokenSpec.getScope());
            return;
        }
        // Service mode: the caller must be a service. Admins pass, and other services need admin
        // or token rights on every requested audience.
        assertService();
        if (loggedInAdmin()) {
            return;
        }
        // Caller is a service and not an admin
        assertCanCreateTokenForAudience(principal, tokenSpec);
    }

    private AccessPrincipal assertAccessPrincipal() {
        // Runs first, so a caller with no access principal gets UnauthorizedException and never
        // reaches the ForbiddenException below.
        assertAuthenticated();

        Principal principal = authenticationService.getLoggedInPrincipal();
        if (!(principal instanceof AccessPrincipal)) {
            throw new ForbiddenException(PRINCIPAL_PREFIX + principal + " is not allowed to access the requested resource");
        }
        return (AccessPrincipal) principal;
    }

    public boolean validateAudience(Principal principal) {
        // Any principal that is not a token principal is never considered in the audience.
        if (principal instanceof TokenPrincipal tokenPrincipal) {
            return isAccessIsInUserTokenAudience(tokenPrincipal);
        }
        return false;
    }

    private boolean isAccessIsInUserTokenAudience(TokenPrincipal principal) {
        List<String> audience = principal.getAccessToken().getAudience();
        ServiceId accessServerId = accessNodeIdProvider.getAccessServerId();
        // Returns the first audience entry that matches this access server's id; empty when none
        // match.
        Optional<String> firstMatch = TokenAudienceVerifier.getMatchingAudience(audience, accessServerId, Collections.emptyMap());
        firstMatch.ifPresent(s -> log.trace("Found matching audience: {} matches {}", accessServerId, s));
        return firstMatch.isPresent();
    }

    private void assertCanCreateTokenForAudience(AccessPrincipal principal, TokenSpec tokenSpec) {
        Collection<String> scopes = principal.getEffectiveScopes();
        List<String> requestedAudiences = tokenSpec.getAudience();
        // Every audience must be covered by some scope. An empty audience list passes because
        // allMatch over no elements is true.
        boolean allMatch = requestedAudiences.stream().allMatch(a -> canCreateTokenForAudience(a, scopes));
        log.trace("Matching of audience {} to scope {} finished with result: {}", requestedAudiences, scopes, allMatch);
        if (!allMatch) {
            throw new ForbiddenException(PRINCIPAL_PREFIX + principal.getName() + " is not permitted to create tokens for audience '" + requestedAudiences + "'");
        }
    }

    private boolean canCreateTokenForAudience(String audience, Collection<String> scopes) {
        // An audience is allowed when any scope grants either the "admin" or the "token"
        // permission on a matching resource.
        return hasPermissionsOn("admin", audience, scopes) || hasPermissionsOn("token", audience, scopes);
    }

    public boolean hasPermissionsOn(String permission, String resource, Collection<String> scopes) {
        // True as soon as one scope grants the permission; scopes that fail to parse only count as
        // false.
        return scopes.stream().anyMatch(scope -> hasPermissionsOn(permission, resource, scope));
    }

    private boolean hasPermissionsOn(String permission, String resource, String scope) {
        boolean hasPermissions = false;
        try {
            // Scope.parse may throw IllegalArgumentException; it is caught below so that one bad
            // scope only logs at debug level and yields false.
            Scope parsedScope = Scope.parse(scope);
            String scopedResource = parsedScope.getResource();
            if (matchScopeResourceToRequestedResource(resource, scopedResource)) {
                // The permission must equal the requested one exactly, and case matters.
                hasPermissions = parsedScope.getPermission().equals(permission);
            }
        } catch (IllegalArgumentException e) {
            log.debug("Failed to check permissions on scope {}, resource {}: {}", scope, resource, e.getMessage(), e);
        }
        log.trace("Matching scope {} with resource {} result: {}", scope, resource, hasPermissions);
        return hasPermissions;
    }

    private boolean matchScopeResourceToRequestedResource(String resource, String scopedResource) {
        // The requested resource is passed first and the scope's resource second.
        return ResourceMatcher.matches(resource, scopedResource);
    }

    @Override
    public void assertCanDeleteToken(@Nonnull Token token) {
        // Admins and callers who own the token's subject pass; otherwise admin or token scope
        // rights on the token's owner are needed.
        if (loggedInAdmin() || hasPrivilegeOnToken(token.getSubject())) {
            return;
        }
        AccessPrincipal principal = assertAccessPrincipal();

        Collection<String> scopes = principal.getEffectiveScopes();
        if (!canDeleteTokenOfOwner(token.getOwner(), scopes)) {
            throw new ForbiddenException(PRINCIPAL_PREFIX + principal.getName() + " with scopes " + scopes + " cannot delete token " + token.getId() + " owned by " + token.getOwner());
        }
    }

    private boolean canDeleteTokenOfOwner(String owner, Collection<String> scopes) {
        return hasPermissionsOn("admin", owner, scopes) || hasPermissionsOn("token", owner, scopes);
    }

    public boolean hasServiceAdminScope(@Nonnull Collection<String> scope) {
        // Accepts three forms: "<service id>:admin" as a whole string, a bare "admin", or
        // "applied-permissions/admin".
        return scope.stream().anyMatch(scopePart -> ACCESS_ADMIN_SCOPE.matcher(scopePart).matches() || "admin".equals(scopePart)
                || "applied-permissions/admin".equals(scopePart));
    }

    @Override
    public void assertCanReadTokens(String ownerServiceId) {
        log.debug("Checking if '{}' is has read permissions for tokens of owner '{}'", authenticationService.getLoggedInPrincipal(), ownerServiceId);
        // Checked in order: admin, then a caller whose formatted name exactly equals the owner id,
        // then admin or token scope rights on that owner.
        if (loggedInAdmin()) {
            return;
        }
        AccessPrincipal principal = assertAccessPrincipal();
        if (principal.getFormattedName().equals(ownerServiceId)) {
            return;
        }
        if (canReadTokensOfOwner(ownerServiceId, principal.getEffectiveScopes())) {
            return;
        }
        String loggedInName = principal.getName();
        log.debug("Principal '{}' is not allowed to get tokens of owner '{}'", principal, ownerServiceId);
        throw new ForbiddenException(LOGGED_IN_MSG_PREFIX + loggedInName + "' is not allowed to read tokens of owner '" + ownerServiceId);
    }

    private boolean canReadTokensOfOwner(String owner, Collection<String> scopes) {
        return hasPermissionsOn("admin", owner, scopes) || hasPermissionsOn("token", owner, scopes);
    }

    @Override
    public String assertUser(String username) {
        AccessPrincipal accessPrincipal = assertAccessPrincipal();

        String loggedInName = accessPrincipal.getFormattedName();
        // Service callers are always refused here; only non-service principals count as users.
        if (!TokenType.isServiceToken(loggedInName)) {
            // A null username means whoever is logged in. A given username must match the plain
            // name exactly, with case, and a mismatch is an IllegalArgumentException, not a
            // Forbidden error.
            if (username != null && !StringUtils.equals(username, accessPrincipal.getName())) {
                throw new IllegalArgumentException("username does not match authenticated entity. username: " + username);
            }
            return accessPrincipal.getName();
        }
        throw new ForbiddenException(LOGGED_IN_MSG_PREFIX + loggedInName + "' is not a user ");

    }

    public String assertNonAnonymousUser() {
        // Checked first so that anonymous callers get a distinct message before assertUser runs.
        if (loggedInIsAnonymous()) {
            throw new ForbiddenException("Cannot perform action for anonymous login");
        }

        return assertUser(null);
    }

    public void assertService() {
        AccessPrincipal accessPrincipal = assertAccessPrincipal();
        String loggedInName = accessPrincipal.getFormattedName();
        // Service identity is judged only by the formatted name, using the same predicate that
        // validateIssuer applies to issuers.
        if (!TokenType.isServiceToken(loggedInName)) {
            throw new ForbiddenException(LOGGED_IN_MSG_PREFIX + loggedInName + "' is not a service ");
        }
    }

    public String assertImpersonationToken() {
        AccessPrincipal accessPrincipal = assertAccessPrincipal();
        TokenPrincipal tokenPrincipal = assertTokenPrincipal(accessPrincipal);

        String loggedInName = tokenPrincipal.getFormattedName();
        assertImpersonationToken(tokenPrincipal, loggedInName);

        // Returns the plain name, not the formatted one.
        return accessPrincipal.getName();
    }

    public String assertImpersonationToken(@Nonnull String username) {
        String loggedInUsername = assertImpersonationToken();
        // The comparison is exact and case-sensitive; assertImpersonationToken() has already
        // checked the token.
        if (!username.equals(loggedInUsername)) {
            log.debug("user `{}` does not match token user `{}`", username, loggedInUsername);
            throw new ForbiddenException("Could not verify logged in user");
        }
        return loggedInUsername;
    }


    @Override
    public void assertServiceAdminOrImpersonationToken(String username, Boolean adminAllowedToActOnBehalfOfUser) {
        AccessPrincipal accessPrincipal = assertAccessPrincipal();
        TokenPrincipal tokenPrincipal = assertTokenPrincipal(accessPrincipal);

        String loggedInName = tokenPrincipal.getFormattedName();
        // Service callers need only service-admin rights; the username argument is ignored for
        // them.
        if (TokenType.isServiceToken(loggedInName)) {
            assertServiceAdmin();
            return;
        }

        assertImpersonationToken(tokenPrincipal, loggedInName);
        // With no username, a valid impersonation token is enough.
        if (username != null) {
            // A null flag counts as false. When it is true and the caller is an admin, they may
            // act for any username.
            if (adminAllowedToActOnBehalfOfUser != null && adminAllowedToActOnBehalfOfUser && isAdmin()) {
                return;
            }
            if (!StringUtils.equals(username, accessPrincipal.getName())) {
                throw new IllegalArgumentException("username does not match authenticated entity. username: " + username);
            }
        }
    }

    private void validateImpersonationScope(String accessPrincipalName, String tokenPrincipalIssuer, List<String> scopes) {
        // Whether a token is an impersonation token is decided from the issuer and the scopes
        // together.
        if (!TokenType.isFrontendImpersonationToken(tokenPrincipalIssuer, scopes)) {
            log.debug("validateImpersonationScope - {}{} token is not an impersonation token. tokenPrincipalIssuer:{}, scopes:{}", LOGGED_IN_MSG_PREFIX, accessPrincipalName, tokenPrincipalIssuer, scopes);
            throw new ForbiddenException(LOGGED_IN_MSG_PREFIX + accessPrincipalName + " token is not an impersonation token ");
        }
    }

    private void validateIssuer(String accessPrincipalName, String issuer) {
        if (!TokenType.isServiceToken(issuer)) {
            String message = LOGGED_IN_MSG_PREFIX + accessPrincipalName + "' token does not have a service issuer ";
            log.debug("validateIssuer - {}", message);
            throw new ForbiddenException(message);
        }
    }

    @Override
    public void assertImpersonationTokenOrAnonymous() {
        // Does not require authentication: an anonymous principal passes, a token principal must
        // hold an impersonation token, and any other principal is refused.
        Principal principal = authenticationService.getLoggedInPrincipal();
        if (principal instanceof AnonymousPrincipal) {
            return;
        }

        if (principal instanceof TokenPrincipal tokenPrincipal) {
            String loggedInName = tokenPrincipal.getFormattedName();
            assertImpersonationToken(tokenPrincipal, loggedInName);
        } else {
            String principalName = principal instanceof AccessPrincipal accessPrincipal ? accessPrincipal.getFormattedName() : principal.getName();
            throw new ForbiddenException(LOGGED_IN_MSG_PREFIX + principalName + "' is not logged in via a token ");
        }
    }

    @Override
    public void assertImpersonationAdminOrServiceAdmin() {
        // Runs both checks: a service caller must be a service admin and also pass assertAdmin. An
        // impersonating user must hold a valid impersonation token and also be an admin.
        assertServiceAdminOrImpersonationToken(null, null);
        assertAdmin();
    }

    /**
     * Checks that the logged in principal is an admin or a principal to which user permissions apply.
     * The admin check is done first.
     */
    public void assertLoggedIn() {
        assertAuthenticated();
        // Admins pass even when user permissions do not apply to them.
        if (!loggedInAdmin() && !authenticationService.userPermissionsApply()) {
            throw new ForbiddenException(LOGGED_IN_MSG_PREFIX + getLoggedInName().orElse("[unauthenticated]") + "' is not authorized.");
        }
    }

    @Autowired
    public void setAuthenticationService(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    @Override
    public boolean isAdminByGroup(Group group) {
        // group.getCustomData() is dereferenced, so it must not be null.
        CustomDatum customDatumAdmin = group.getCustomData().get(ARTIFACTORY_ADMIN_CUSTOM_DATA);
        if (customDatumAdmin == null) {
            return false;
        }

        // An exact, case-sensitive match, unlike the parseBoolean in isAdminDisabled: "TRUE" is
        // not an admin here.
        return customDatumAdmin.getValue().equals("true");
    }

    @Override
    public void assertCanDo(@Nonnull PermissionScope permissionScope) {
        var principal = assertAccessPrincipal();
        Collection<String> scopes = principal.getEffectiveScopes();
        // Passes on the first scope that parses as a PermissionScopeMatcher and matches, or on any
        // admin scope. Scopes that do not parse are skipped, and if no scope passes the caller is
        // refused.
        for (String scopeToken : scopes) {
            boolean canDo = PermissionScopeMatcher.tryParse(scopeToken)
                    .map(m -> m.matches(permissionScope))
                    .orElse(false);
            // Admin scopes are accepted here through TokenType.isAdminScope alone, without the
            // audience condition that loggedInAdmin adds.
            if (canDo || TokenType.isAdminScope(scopeToken)) {
                return;
            }
        }
        throw new ForbiddenException(LOGGED_IN_MSG_PREFIX + principal.getFormattedName() + "' has no required permissions: " + permissionScope);
    }

    public boolean isServiceAdmin() {
        // Only ForbiddenException becomes false; UnauthorizedException from an unauthenticated
        // caller still propagates.
        try {
            assertServiceAdmin();
            return true;
        } catch (ForbiddenException e) {
            // not a service admin
            return false;
        }
    }

    public boolean isInternalMcOrServiceAdmin() {
        // Same conversion as isServiceAdmin; an unauthenticated caller still gets
        // UnauthorizedException.
        try {
            assertInternalMcOrServiceAdmin();
            return true;
        } catch (ForbiddenException e) {
            // neither internal mc nor service admin
            return false;
        }
    }
}
