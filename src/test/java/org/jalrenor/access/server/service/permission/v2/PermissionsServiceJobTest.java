/*
 * Tests PermissionsServiceImpl. Named permissions, each with resources by type, targets and user
 * or group actions, are created, looked up in several ways, partly replaced and deleted. Other
 * tests cover effective permissions, which fold group grants into their members; actions granted
 * and revoked on internal permissions; managers rewriting actions; and
 * AnonymousPermissionValidator guarding anonymous grants. Group pv2-devs with member pv2-alice,
 * and user pv2-bob, are created once; each test starts as admin, so a test that switches user is
 * reset by the next before-each.
 */
package org.jalrenor.access.server.service.permission.v2;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.jalrenor.access.common.v2.Action.ALL_ACTIONS;
import static org.jalrenor.access.common.v2.Action.READ;
import static org.jalrenor.access.common.v2.Action.WRITE;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.PermissionNotFoundException;
import org.jalrenor.access.server.model.v2.permission.Actions;
import org.jalrenor.access.server.model.v2.permission.EffectivePermissions;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.model.v2.permission.Resource;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.jalrenor.access.server.service.permission.AnonymousPermissionValidator;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.access.server.testsupport.perms.Principals;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

class PermissionsServiceJobTest {

    private static final ApplicationContext context = AccessTestServer.context();
    private final PermissionsServiceImpl service = context.getBean(PermissionsServiceImpl.class);

    @BeforeAll
    static void members() {
        Principals.loginAsAdmin(context);
        Principals.createGroup(context, "pv2-devs");
        // pv2-alice is made a member of pv2-devs here, which the effective and internal permission
        // checks depend on.
        Principals.createUser(context, "pv2-alice", "pv2-devs");
        Principals.createUser(context, "pv2-bob");
    }

    @BeforeEach
    void admin() {
        Principals.loginAsAdmin(context);
    }

    /**
     * Each target gets include "**" and no exclude set, and the users and groups maps are passed
     * in unchanged.
     */
    static Resource resource(String type, Map<String, Set<Action>> users, Map<String, Set<Action>> groups, String... targets) {
        Map<String, TargetPatterns> patterns = new java.util.HashMap<>();
        for (String target : targets) {
            patterns.put(target, TargetPatterns.builder().includePatterns(Set.of("**")).build());
        }
        return Resource.builder().resourceType(type).targets(patterns)
                .actions(Actions.builder().users(users).groups(groups).build()).build();
    }

    @Test
    void createFindUpdateAndDelete() {
        service.create(PermissionSpec.builder().name("pv2-crud").resources(Map.of("artifact",
                resource("artifact", Map.of("pv2-alice", Set.of(READ)), Map.of("pv2-devs", Set.of(READ, WRITE)), "libs"))).build());

        assertThat(service.findPermissionByPermName("pv2-crud").getResources().get("artifact").getTargets()).containsOnlyKeys("libs");
        assertThat(service.findPermissionsByPattern("pv2-cr", false, null, 10)).extracting(Permission::getName).contains("pv2-crud");
        assertThat(service.findAllNames(1000, null)).contains("pv2-crud");
        // pv2-bob has no grant in pv2-crud at this point, so the match comes through the group
        // pv2-devs: a user name or a group name is enough.
        assertThat(service.findPermissionsByUserNamesOrGroupNames(List.of("pv2-bob"), List.of("pv2-devs")))
                .extracting(Permission::getName).contains("pv2-crud");

        // Upserting adds the "build" resource and keeps "artifact", as the next assertion shows.
        service.upsertPermissionResources("pv2-crud", List.of(resource("build", Map.of("pv2-bob", Set.of(READ)), Map.of(), "b1")));
        assertThat(service.findPermissionByPermName("pv2-crud").getResources()).containsOnlyKeys("artifact", "build");

        Permission current = service.findPermissionByPermName("pv2-crud");
        // The spec holds only "build", so "artifact", which is missing from it, is deleted.
        service.upsertAndDeleteMissingPermissionResources(current, PermissionSpec.builder().name("pv2-crud")
                .resources(Map.of("build", current.getResources().get("build"))).build());
        assertThat(service.findPermissionByPermName("pv2-crud").getResources()).containsOnlyKeys("build");
        // pv2-bob is now found by user name alone, through the READ that the build resource grants
        // him.
        assertThat(service.findPermissionsByUserNames(List.of("pv2-bob"))).extracting(Permission::getName).contains("pv2-crud");

        service.deletePermissionsByNames(Set.of("pv2-crud"));
        assertThatThrownBy(() -> service.findPermissionByPermName("pv2-crud")).isInstanceOf(PermissionNotFoundException.class);
    }

    @Test
    void effectivePermissionsMergeGroupsIntoTheirMembersAndGiveAdminsEverything() {
        service.create(PermissionSpec.builder().name("pv2-eff").resources(Map.of("artifact",
                resource("artifact", Map.of("pv2-alice", Set.of(READ)), Map.of("pv2-devs", Set.of(WRITE)), "eff-repo"))).build());

        // Asks for effective actions on path org/a.jar in target eff-repo for the "artifact"
        // resource type.
        EffectivePermissions effective = service.getEffectivePermissions("eff-repo", "org/a.jar", "artifact", true);

        // pv2-alice gets READ directly plus WRITE from pv2-devs, and admin gets ALL_ACTIONS
        // without being named in the permission. pv2-bob, who holds no grant, is absent.
        assertThat(effective.getUsersToActions()).containsEntry("pv2-alice", Set.of(READ, WRITE)).containsEntry("admin", ALL_ACTIONS)
                .doesNotContainKey("pv2-bob");
        // The group map keeps only the group's own grant and is not merged with its members'
        // grants.
        assertThat(effective.getGroupsToActions()).containsEntry("pv2-devs", Set.of(WRITE));
    }

    @Test
    void actionsOnInternalPermissionsAreGrantedAndRevoked() {
        String webhook = "internal:webhook";
        // The resource type is the first key of the internal permission's resources, so
        // internal:webhook must already exist on a fresh server.
        String type = service.findInternalPermissionByPermName(webhook).getResources().keySet().iterator().next();

        service.addPermissionActionForInternalPermission("pv2-bob", PermissionPrincipalType.USER, webhook, type, Set.of(READ));
        service.addPermissionActionForInternalPermission("pv2-devs", PermissionPrincipalType.GROUP, webhook, type, Set.of(READ, WRITE));
        // pv2-bob was granted only READ, so WRITE is refused.
        assertThat(service.hasInternalPermission("pv2-bob", List.of(), webhook, type, Set.of(READ))).isTrue();
        assertThat(service.hasInternalPermission("pv2-bob", List.of(), webhook, type, Set.of(WRITE))).isFalse();
        // pv2-alice holds nothing herself; the group list passed in brings the WRITE of pv2-devs.
        assertThat(service.hasInternalPermission("pv2-alice", List.of("pv2-devs"), webhook, type, Set.of(WRITE))).isTrue();

        service.deletePermissionActionForInternalPermission("pv2-bob", PermissionPrincipalType.USER, webhook, type);
        service.deletePermissionActionForInternalPermission("pv2-devs", PermissionPrincipalType.GROUP, webhook, type);
        // Once the group's actions are revoked, the same group list gives pv2-alice no READ.
        assertThat(service.hasInternalPermission("pv2-alice", List.of("pv2-devs"), webhook, type, Set.of(READ))).isFalse();
        // An internal permission name that does not exist gives false and no exception.
        assertThat(service.hasInternalPermission("pv2-bob", List.of(), "internal:none", type, Set.of(READ))).isFalse();
    }

    @Test
    void aDeletedResourceLeavesEveryPermission() {
        service.create(PermissionSpec.builder().name("pv2-del").resources(Map.of("artifact",
                resource("artifact", Map.of("pv2-bob", Set.of(READ)), Map.of(), "gone-repo", "kept-repo"))).build());

        // Removes the target gone-repo from every permission's "artifact" resource; kept-repo
        // stays.
        service.deleteResource("artifact", "gone-repo");

        assertThat(service.findPermissionByPermName("pv2-del").getResources().get("artifact").getTargets()).containsOnlyKeys("kept-repo");
    }

    @Test
    void managersChangeOnlyActionsWhileOthersAreRefused() {
        service.create(PermissionSpec.builder().name("pv2-mgr").resources(Map.of("artifact",
                resource("artifact", Map.of("pv2-alice", Set.of(READ, WRITE, Action.MANAGE)), Map.of(), "mgr-repo"))).build());
        // pv2-alice holds MANAGE on this permission, which lets her replace its actions below.
        Principals.loginAs(context, "pv2-alice");
        service.replacePermissionActionsForManager("pv2-mgr", Map.of("artifact", Actions.builder()
                .users(Map.of("pv2-alice", Set.of(READ, WRITE, Action.MANAGE), "pv2-bob", Set.of(READ))).build()));
        assertThat(service.findPermissionByPermName("pv2-mgr").getResources().get("artifact").getActions().getUsers())
                .containsEntry("pv2-bob", Set.of(READ));

        // pv2-bob holds only READ and no MANAGE, so both his replace and his delete of resource
        // types are refused.
        Principals.loginAs(context, "pv2-bob");
        assertThatThrownBy(() -> service.replacePermissionActionsForManager("pv2-mgr", Map.of("artifact",
                Actions.builder().users(Map.of("pv2-bob", Set.of(READ, WRITE))).build()))).isInstanceOf(ForbiddenException.class);
        assertThatThrownBy(() -> service.deletePermissionResourcesTypeByName("pv2-mgr", List.of("artifact")))
                .isInstanceOf(ForbiddenException.class);
    }

    @Test
    void anonymousGrantsNeedAnonymousAccessEnabled() {
        // validate takes the new actions first and the current ones second: adding anonymous is
        // refused, removing it as admin passes, and leaving it unchanged passes.
        AnonymousPermissionValidator guard = context.getBean(AnonymousPermissionValidator.class);
        Actions withAnonymous = Actions.builder().users(Map.of("anonymous", Set.of(READ))).build();
        Actions without = Actions.builder().build();

        // anonymous access is off on a fresh home: nobody may add it, only an admin may take it away
        assertThatThrownBy(() -> guard.validate(withAnonymous, without)).isInstanceOf(ForbiddenException.class);
        guard.validate(without, withAnonymous);
        guard.validate(withAnonymous, withAnonymous);
        Principals.loginAs(context, "pv2-bob");
        assertThatThrownBy(() -> guard.validate(without, withAnonymous)).isInstanceOf(ForbiddenException.class);
    }
}
