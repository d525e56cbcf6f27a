/*
 * Checks the v2 permission store on one artifact permission: which of the requested actions a user
 * holds, either directly or through a group, and that the lookups of permissions a user manages
 * ignore the case of the username. Each test creates its user, group and permission, queries them,
 * and deletes the permission by name at the end; the users and groups it created stay in the
 * database.
 */
package org.jalrenor.access.server.service.db;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.model.GroupImpl;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.model.v2.permission.Actions;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.model.v2.permission.Resource;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.junit.jupiter.api.Test;

/**
 * Permissions v2 (access_permissions_v2, _targets_v2, _actions_v2) through the program's storage service on Derby:
 * what the permission jobs do not reach.
 */
class PermissionsStorageTest {

    /**
     * Taken from the shared test server when each test instance is created.
     */
    private final PermissionStorageService permissions = AccessTestServer.bean(PermissionStorageService.class);

    @Test
    void onlyTheAskedActionsTheUserOrGroupsHoldAreAnswered() {
        AccessTestServer.bean(UserStorageService.class).createUser(UserImpl.builder().username("pm-dev").realm(Realm.INTERNAL)
                .status(UserStatus.ENABLED).build());
        AccessTestServer.bean(GroupStorageService.class).createGroup(GroupImpl.builder().name("pm-devs").build());
        Resource artifacts = Resource.builder().resourceType("artifact")
                .targets(Map.of("libs-local", TargetPatterns.builder().includePatterns(Set.of("org/**")).build()))
                .actions(Actions.builder().users(Map.of("pm-dev", Set.of(Action.READ, Action.WRITE)))
                        .groups(Map.of("pm-devs", Set.of(Action.READ))).build())
                .build();
        // One permission named pm-libs holds the artifact resource; the deletion below removes it
        // by that name.
        permissions.createPermissions(List.of(Permission.builder().name("pm-libs").resources(Map.of("artifact", artifacts)).build()));

        // The user pm-nobody is unknown, so only the group's grant counts: of READ and WRITE, only
        // READ comes back.
        assertThat(permissions.hasPermissionActionByGroupNamesOrUser(List.of("pm-devs"), "pm-nobody",
                List.of(Action.READ, Action.WRITE))).containsExactly(Action.READ);
        // With no groups, only the user's grant counts: WRITE is held and DELETE is not, so WRITE
        // comes back alone.
        assertThat(permissions.hasPermissionActionByGroupNamesOrUser(List.of(), "pm-dev",
                List.of(Action.WRITE, Action.DELETE))).containsExactly(Action.WRITE);

        // Once the permission is gone, pm-dev holds nothing either directly or through pm-devs.
        permissions.deletePermissionByName("pm-libs");
        assertThat(permissions.hasPermissionActionByGroupNamesOrUser(List.of("pm-devs"), "pm-dev",
                List.of(Action.READ))).isEmpty();
    }

    @Test
    void thePermissionsAUserManagesAreFoundWhateverTheCaseOfTheName() {
        AccessTestServer.bean(UserStorageService.class).createUser(UserImpl.builder().username("pm-mgr").realm(Realm.INTERNAL)
                .status(UserStatus.ENABLED).build());
        Resource artifacts = Resource.builder().resourceType("artifact")
                .targets(Map.of("mgr-local", TargetPatterns.builder().includePatterns(Set.of("**")).build()))
                .actions(Actions.builder().users(Map.of("pm-mgr", Set.of(Action.READ, Action.MANAGE))).build())
                .build();
        permissions.createPermissions(List.of(Permission.builder().name("pm-managed").resources(Map.of("artifact", artifacts)).build()));

        // PM-Mgr differs from the stored pm-mgr only in case and still finds the permission whose
        // actions include MANAGE.
        assertThat(permissions.getUserManagePermissions("PM-Mgr")).extracting(Permission::getName).containsExactly("pm-managed");
        // The legacy form of the same lookup also finds something for the mixed-case name.
        assertThat(permissions.getUserManageLegacyPermissions("PM-Mgr")).isNotEmpty();
        permissions.deletePermissionByName("pm-managed");
    }
}
