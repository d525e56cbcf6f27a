/*
 * Contract of checks on the logged-in principal, in two styles. Methods starting with is, has,
 * loggedIn or validate answer with a boolean, and getLoggedIn and getLoggedInName answer with an
 * Optional. Methods starting with assert return nothing or a String. Some checks take explicit
 * scopes, tokens, groups or specs instead of reading the principal alone.
 */
package org.jalrenor.access.server.service.auth;

import java.security.Principal;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.jalrenor.access.common.PermissionScope;
import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.v2.permission.Resource;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.server.service.user.UserSpec;

/**
 * Checks of what the logged-in principal may do.
 */
public interface AuthorizationService {

    Optional<String> getLoggedIn();

    Optional<String> getLoggedInName();

    boolean loggedInAdmin();

    boolean hasAdminScope(@Nonnull Collection<String> scopes);

    boolean hasInternalMcScope(@Nonnull Collection<String> scopes);

    boolean loggedInIsAnonymous();

    void assertAdmin();

    void assertInternalMcOrAdmin();

    void assertInternalConnect();

    boolean isAdmin();

    void assertServiceAdmin();

    void assertInternalMcOrServiceAdmin();

    void assertHasPrivilegeOnToken(Token token, boolean privilegeOnLoggedInToken);

    void assertHasPrivilegeOnToken(String tokenSubject);

    boolean isAdminDisabled(UserSpec userSpec);

    void assertBackOffice();

    String assertImpersonationAdminOrManagePermission();

    void assertImpersonationTokenOrManageResourceActionsOrServiceAdmin(Resource resource, Set<Action> actions);

    void assertPrincipalCanCreateScopes(List<String> wantedScopes);

    void assertLoggedInHasAnyScope(Collection<String> scopes);

    /**
     * Unlike most assert methods, this one returns a String, as do assertUser,
     * assertNonAnonymousUser, assertImpersonationAdminOrManagePermission and both
     * assertImpersonationToken forms.
     */
    String assertAuthenticated();

    void assertCanCreateToken(TokenSpec tokenSpec, boolean allowNonServiceAdmin);

    boolean validateAudience(Principal principal);

    boolean hasPermissionsOn(String permission, String resource, Collection<String> scopes);

    void assertCanDeleteToken(@Nonnull Token token);

    boolean hasServiceAdminScope(@Nonnull Collection<String> scope);

    void assertCanReadTokens(String ownerServiceId);

    String assertUser(String username);

    String assertNonAnonymousUser();

    void assertService();

    String assertImpersonationToken();

    String assertImpersonationToken(@Nonnull String username);

    /**
     * The flag is a boxed Boolean, so besides true and false it can be null, as the default
     * overload passes.
     */
    void assertServiceAdminOrImpersonationToken(String username, Boolean adminAllowedToActOnBehalfOfUser);

    default void assertServiceAdminOrImpersonationToken() {
        // Passes null for both the username and the flag, so every implementation of the
        // two-argument form must accept those nulls.
        assertServiceAdminOrImpersonationToken(null, null);
    }

    void assertImpersonationTokenOrAnonymous();

    void assertImpersonationAdminOrServiceAdmin();

    void assertLoggedIn();

    boolean isAdminByGroup(Group group);

    void assertCanDo(@Nonnull PermissionScope permissionScope);

    boolean isServiceAdmin();

    boolean isInternalMcOrServiceAdmin();
}
