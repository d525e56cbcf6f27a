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
 * Permissions v2 (access_permissions_v2, _targets_v2, _actions_v2) and their v1 view through the program's storage
 * service on Derby.
 */
class PermissionsStorageTest {

    private final PermissionStorageService permissions = AccessTestServer.bean(PermissionStorageService.class);

    @Test
    void permissionRoundTripsAndAnswersForUsersGroupsAndLegacyView() {
        AccessTestServer.bean(UserStorageService.class).createUser(UserImpl.builder().username("pm-dev").realm(Realm.INTERNAL)
                .status(UserStatus.ENABLED).build());
        AccessTestServer.bean(GroupStorageService.class).createGroup(GroupImpl.builder().name("pm-devs").build());
        Resource artifacts = Resource.builder().resourceType("artifact")
                .targets(Map.of("libs-local", patterns("org/**")))
                .actions(Actions.builder().users(Map.of("pm-dev", Set.of(Action.READ, Action.WRITE)))
                        .groups(Map.of("pm-devs", Set.of(Action.READ))).build())
                .build();
        permissions.createPermissions(List.of(Permission.builder().name("pm-libs").description("libraries")
                .resources(Map.of("artifact", artifacts)).build()));

        Permission stored = permissions.findPermissionByName("pm-libs").orElseThrow();
        assertThat(stored.getDescription()).isEqualTo("libraries");
        assertThat(stored.getResources().get("artifact").getTargets()).isEqualTo(artifacts.getTargets());
        assertThat(stored.getResources().get("artifact").getActions()).isEqualTo(artifacts.getActions());
        assertThat(permissions.findPermissionsByUsernames(Set.of("pm-dev"))).extracting(Permission::getName)
                .contains("pm-libs");
        assertThat(permissions.findPermissionsByGroupNames(Set.of("pm-devs"))).extracting(Permission::getName)
                .contains("pm-libs");
        assertThat(permissions.hasPermissionActionByGroupNamesOrUser(List.of("pm-devs"), "pm-nobody",
                List.of(Action.READ, Action.WRITE))).containsExactly(Action.READ);
        assertThat(permissions.hasPermissionActionByGroupNamesOrUser(List.of(), "pm-dev",
                List.of(Action.WRITE, Action.DELETE))).containsExactly(Action.WRITE);
        assertThat(permissions.findLegacyPermissionsByUserNames(Set.of("pm-dev")))
                .anySatisfy(legacy -> assertThat(legacy.getName()).contains("pm-libs"));

        permissions.updatePermissionTargetsByResource("pm-libs", "artifact", "pm-admin", Map.of(),
                Map.of("apps-local", patterns("**")), Map.of("libs-local", patterns("org/**")), false, 1234L);
        Permission updated = permissions.findPermissionByName("pm-libs").orElseThrow();
        assertThat(updated.getResources().get("artifact").getTargets()).containsOnlyKeys("apps-local");
        assertThat(updated.getModified()).isEqualTo(1234L);
        assertThat(updated.getModifiedBy()).isEqualTo("pm-admin");

        assertThat(permissions.deletePermissionByName("pm-libs")).isTrue();
        assertThat(permissions.findPermissionByName("pm-libs")).isEmpty();
        assertThat(permissions.hasPermissionActionByGroupNamesOrUser(List.of("pm-devs"), "pm-dev",
                List.of(Action.READ))).isEmpty();
    }

    private static TargetPatterns patterns(String include) {
        return TargetPatterns.builder().includePatterns(Set.of(include)).excludePatterns(Set.of("**/*.tmp")).build();
    }
}
