/*
 * Checks by example the parsing and matching rules for service ids, subject names, permission
 * scope matchers, token scopes, and action and resource codes. Each test builds values through
 * static factories and asserts on the result. No state is shared between tests, so they may run in
 * any order.
 */
package org.jalrenor.access.common;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;

import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.util.TokenScopeUtils;
import org.junit.jupiter.api.Test;

class ScopeRulesTest {

    @Test
    void serviceIdParsesAndRejects() {
        ServiceId id = ServiceId.fromFormattedName("jfrt@01abc");
        assertThat(id.getServiceType()).isEqualTo("jfrt");
        assertThat(id.getInstanceId()).isEqualTo("01abc");
        assertThat(ServiceId.toWildcard("jfrt@01abc")).isEqualTo("jfrt@*");
        // An e-mail address contains '@' but is still expected not to count as a service id.
        assertThat(ServiceId.isServiceId("user@example.com")).isFalse();
        assertThat(ServiceId.isServiceIdWithNodesAndResourceId("jfrt@01abc/nodes/n1")).isTrue();
        // A formatted name with more than one '@' is expected to be rejected rather than split at
        // either '@'.
        assertThatThrownBy(() -> ServiceId.fromFormattedName("a@b@c")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void subjectNamesUsers() {
        String subject = new SubjectFQN(ServiceId.fromFormattedName("jfac@01abc"), "users", "bob").getFormattedName();
        assertThat(subject).isEqualTo("jfac@01abc/users/bob");
        assertThat(SubjectFQN.extractUsername(subject)).isEqualTo("bob");
        // A bare name without the service id and "/users/" prefix gives an empty result instead of
        // throwing.
        assertThat(SubjectFQN.tryExtractUsername("bob")).isEmpty();
        assertThat(SubjectFQN.fromFullyQualifiedName(subject).getServiceId().getFormattedName()).isEqualTo("jfac@01abc");
    }

    @Test
    void permissionScopeMatcherChecksTypeTargetAndActions() {
        PermissionScope deleteOwnTokens = PermissionScope.create(PermissionScopeResourceType.SYSTEM, "tokens", "me", Action.DELETE);
        // The matcher compares resource type, target and action in turn. The first matcher agrees
        // on all three. The "*:r" one matches the target but fails on the action. "*:*" accepts
        // any target and action. The "internal" one fails on the type alone.
        assertThat(PermissionScopeMatcher.parse("system:tokens/me:d").matches(deleteOwnTokens)).isTrue();
        assertThat(PermissionScopeMatcher.parse("system:tokens/*:r").matches(deleteOwnTokens)).isFalse();
        assertThat(PermissionScopeMatcher.parse("system:tokens/*:*").matches(deleteOwnTokens)).isTrue();
        assertThat(PermissionScopeMatcher.parse("internal:tokens/me:d").matches(deleteOwnTokens)).isFalse();
        // Text that is not in matcher form gives an empty result rather than an exception.
        assertThat(PermissionScopeMatcher.tryParse("applied-permissions/user")).isEmpty();
    }

    @Test
    void tokenScopesGiveGroupsAndProjectRoles() {
        // One string holds two space-separated scopes. The double quotes keep "a b" inside a
        // single group scope, so the parser sees one user scope and one group scope. The comma
        // then splits that group scope into two names.
        ScopeContainer container = TokenScopeUtils.scopeToScopeContainer(
                List.of("applied-permissions/user applied-permissions/groups:\"a b\",c"));
        assertThat(container.hasUserPermission()).isTrue();
        assertThat(container.isAdmin()).isFalse();
        assertThat(container.getGroups()).containsExactly("a b", "c");
        String roles = "applied-permissions/roles:p1:\"Project Admin\",Developer";
        assertThat(ScopeContainer.extractProjectKeyFromProjectRoleScope(roles)).contains("p1");
        assertThat(ScopeContainer.extractRolesFromProjectRoleScope(roles)).containsExactly("Project Admin", "Developer");
        // An "internal:" scope is expected to fail validation when the second argument is false.
        assertThatThrownBy(() -> ScopeContainer.requireValidScopes("internal:mc:x", false)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void actionCodesAndMasks() {
        // OR-ing two action values builds a mask, and maskValueOf is expected to give back exactly
        // those two actions.
        assertThat(Action.maskValueOf(Action.READ.getActionValue() | Action.DELETE.getActionValue()))
                .containsExactlyInAnyOrder(Action.READ, Action.DELETE);
        assertThat(org.jalrenor.access.common.Action.fromCode("mxm")).isEqualTo(org.jalrenor.access.common.Action.MANAGE_XRAY_MD);
        assertThat(ResourceType.fromKey("release_bundle")).isEqualTo(ResourceType.RELEASE_BUNDLE);
        // Key lookup is case-sensitive, so the upper-case form of a valid key is rejected.
        assertThatThrownBy(() -> ResourceType.fromKey("RELEASE_BUNDLE")).isInstanceOf(IllegalArgumentException.class);
    }
}
