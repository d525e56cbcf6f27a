/*
 * Checks that the legacy permission API keeps its data as v2 permissions. Specs with repo keys,
 * include and exclude patterns and legacy actions are written through LegacyPermissionsServiceImpl
 * and read back through PermissionsServiceImpl, and LegacyPermissionConverter is called directly
 * in both directions for every resource type. Group lg-devs and user lg-bob are created once for
 * the class, and each test starts logged in as admin. Legacy lookups use the name that the create
 * call returned, while v2 lookups use the display name.
 */
package org.jalrenor.access.server.service.permission;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.jalrenor.access.common.v2.Action.ANNOTATE;
import static org.jalrenor.access.common.v2.Action.DELETE;
import static org.jalrenor.access.common.v2.Action.MANAGE;
import static org.jalrenor.access.common.v2.Action.READ;
import static org.jalrenor.access.common.v2.Action.SCAN;
import static org.jalrenor.access.common.v2.Action.WRITE;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.exception.PermissionNotFoundException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.model.converter.LegacyPermissionConverter;
import org.jalrenor.access.server.model.v2.permission.Actions;
import org.jalrenor.access.server.model.v2.permission.Resource;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.jalrenor.access.server.service.permission.v2.PermissionsServiceImpl;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.access.server.testsupport.perms.Principals;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

class LegacyPermissionsJobTest {

    private static final ApplicationContext context = AccessTestServer.context();
    private final LegacyPermissionsServiceImpl legacy = context.getBean(LegacyPermissionsServiceImpl.class);
    private final PermissionsServiceImpl v2 = context.getBean(PermissionsServiceImpl.class);

    @BeforeAll
    static void members() {
        // Creating the principals needs an admin login first, because the per-test login has not
        // run yet at this point.
        Principals.loginAsAdmin(context);
        Principals.createGroup(context, "lg-devs");
        Principals.createUser(context, "lg-bob");
    }

    @BeforeEach
    void admin() {
        Principals.loginAsAdmin(context);
    }

    /**
     * Every spec built here is a REPO permission for this node's server id, and it always grants
     * group lg-devs READ in addition to the user actions passed in.
     */
    private static PermissionSpec spec(String displayName, String repoKey, Map<String, List<Action>> users) {
        PermissionSpec spec = new PermissionSpec();
        spec.setDisplayName(displayName);
        spec.setResourceType(ResourceType.REPO);
        spec.setServiceId(context.getBean(AccessNodeIdProvider.class).getAccessServerId().getFormattedName());
        spec.setCustomData("{\"repoKeys\":[\"" + repoKey + "\"],\"includePattern\":\"**\",\"excludePattern\":\"tmp/**\"}");
        PermissionActionsSpec actions = new PermissionActionsSpec();
        actions.setUserActions(users);
        actions.setGroupActions(Map.of("lg-devs", List.of(Action.READ)));
        spec.setActions(actions);
        return spec;
    }

    @Test
    void legacyTargetsAreKeptAsV2Permissions() {
        // The legacy DEPLOY action is stored as the v2 WRITE action, as the users assertion below
        // shows.
        Permission created = legacy.create(spec("lg-repo", "libs", Map.of("lg-bob", List.of(Action.READ, Action.DEPLOY))));

        // A legacy REPO permission is stored under the v2 resource key "artifact".
        Resource artifact = v2.findPermissionByPermName("lg-repo").getResources().get("artifact");
        assertThat(artifact.getTargets()).isEqualTo(Map.of("libs", TargetPatterns.builder()
                .includePatterns(Set.of("**")).excludePatterns(Set.of("tmp/**")).build()));
        assertThat(artifact.getActions().getUsers()).containsEntry("lg-bob", Set.of(READ, WRITE));
        assertThat(legacy.findPermissionByName(created.getName()).getDisplayName()).isEqualTo("lg-repo");
        assertThat(legacy.findPermissionsByResourceType(ResourceType.REPO)).extracting(Permission::getName).contains(created.getName());
        // The user list is empty, so the permission can only be found through the group lg-devs.
        assertThat(legacy.findLegacyPermissionsByUserNamesOrGroupNames(List.of(), List.of("lg-devs"), false))
                .extracting(Permission::getName).contains(created.getName());

        // This keeps the created name, so replace overwrites the permission: the targets become
        // only "docs" and lg-bob keeps only READ, with nothing merged from before.
        PermissionSpec replaced = spec("lg-repo", "docs", Map.of("lg-bob", List.of(Action.READ))).name(created.getName());
        legacy.replace(replaced);
        artifact = v2.findPermissionByPermName("lg-repo").getResources().get("artifact");
        assertThat(artifact.getTargets()).containsOnlyKeys("docs");
        assertThat(artifact.getActions().getUsers()).containsEntry("lg-bob", Set.of(READ));

        // Deleting through the legacy name also removes the v2 permission.
        legacy.deletePermissionByName(created.getName());
        assertThatThrownBy(() -> v2.findPermissionByPermName("lg-repo")).isInstanceOf(PermissionNotFoundException.class);
    }

    @Test
    void aV2ArtifactPermissionIsReachedByItsLegacyName() {
        // The legacy name "Anything_artifact" resolves to a REPO permission.
        assertThat(legacy.findPermissionByName("Anything_artifact").getResourceType()).isEqualTo(ResourceType.REPO);
        // Qualified because the unqualified PermissionSpec in this package is the legacy spec used
        // by the helper.
        v2.create(org.jalrenor.access.server.service.permission.v2.PermissionSpec.builder().name("lg-v2").resources(Map.of("artifact",
                Resource.builder().resourceType("artifact").targets(Map.of("libs", patterns(Set.of("**"), Set.of())))
                        .actions(Actions.builder().users(Map.of("lg-bob", Set.of(READ))).build()).build())).build());

        // Upserting by name replaces the target "libs" with "docs", and the legacy READ and DEPLOY
        // arrive as v2 READ and WRITE.
        legacy.upsertPermission("lg-v2", List.of(spec("lg-v2", "docs", Map.of("lg-bob", List.of(Action.READ, Action.DEPLOY)))));
        Resource artifact = v2.findPermissionByPermName("lg-v2").getResources().get("artifact");
        assertThat(artifact.getTargets()).containsOnlyKeys("docs");
        assertThat(artifact.getActions().getUsers()).containsEntry("lg-bob", Set.of(READ, WRITE));

        legacy.deletePermissionByDisplayNameAndResourceType("lg-v2", ResourceType.REPO);
        assertThatThrownBy(() -> v2.findPermissionByPermName("lg-v2")).isInstanceOf(PermissionNotFoundException.class);
    }

    @Test
    void groupPermissionsAreFoundWithoutAUserName() {
        // No user actions, so only the group grant of lg-devs exists.
        Permission created = legacy.create(spec("lg-groups", "libs", Map.of()));

        // The user name is null and only the group set is given, yet the permission is found
        // through the group's READ.
        assertThat(legacy.findPrincipalsPermissionsByResourceType(ResourceType.REPO, Action.READ, true, null, Set.of("lg-devs")))
                .extracting(Permission::getName).contains(created.getName());
        legacy.deletePermissionByName(created.getName());
    }

    @Test
    void everyResourceTypeSurvivesTheRoundTripThroughLegacyPermissions() {
        LegacyPermissionConverter converter = context.getBean(LegacyPermissionConverter.class);
        // Legacy types with no v2 counterpart give an empty Optional and are dropped, and
        // distinct() merges legacy types that map to the same v2 type.
        List<String> types = Arrays.stream(ResourceType.values()).map(converter::resourceTypeFromLegacy).flatMap(Optional::stream)
                .distinct().toList();
        // The count is fixed, so a change in the set of mapped v2 types makes this test fail until
        // it is updated.
        assertThat(types).hasSize(18);
        for (String type : types) {
            // destinations name sites by "country/city" patterns, pipeline sources are named by their pattern
            Map<String, TargetPatterns> targets = switch (type) {
                case "destination" -> Map.of("site1", patterns(Set.of("US/**"), Set.of()), "site2", patterns(Set.of("IL/tlv"), Set.of()));
                case "pipeline_source" -> Map.of("*", patterns(Set.of("**"), Set.of("a/**")), "b", patterns(Set.of("b/**"), Set.of()));
                default -> Map.of("t1", patterns(Set.of("**"), Set.of("a/**")), "t2", patterns(Set.of("b/**"), Set.of()));
            };
            // One user holds all six v2 actions and one group holds READ, so each action must
            // survive the conversion.
            Resource resource = Resource.builder().resourceType(type).targets(targets).actions(Actions.builder()
                    .users(Map.of("u1", Set.of(READ, WRITE, ANNOTATE, DELETE, MANAGE, SCAN)))
                    .groups(Map.of("g1", Set.of(READ))).build()).build();
            var permission = org.jalrenor.access.server.model.v2.permission.Permission.builder().name("rt-" + type)
                    .resources(Map.of(type, resource)).created(1).modified(2).build();

            // One v2 permission may become several legacy permissions, so the result is a
            // collection.
            Collection<Permission> legacyPermissions = converter.toLegacy(permission);

            // Every legacy permission produced carries the legacy type that toLegacyResourceType
            // gives for the v2 type.
            assertThat(legacyPermissions).as(type).isNotEmpty()
                    .allMatch(p -> p.getResourceType() == converter.toLegacyResourceType(type).orElseThrow());
            if (!type.equals("pipeline_integration") && !type.equals("pipeline_node_pool")) { // their targets have no legacy form
                // For all other types, converting back must give exactly the original resource
                // map.
                assertThat(converter.fromLegacy(legacyPermissions).getResources()).as(type).isEqualTo(Map.of(type, resource));
            }
        }
    }

    @Test
    void repoAndArtifactLegacyPermissionsMergeIntoOneArtifactResource() {
        LegacyPermissionConverter converter = context.getBean(LegacyPermissionConverter.class);
        // The "libs" permission keeps its REPO type, and the "docs" copy is rebuilt with type
        // ARTIFACT; both carry the name lg-merge.
        Permission repo = converter.toLegacy(artifactPermission("libs")).iterator().next();
        Permission artifact = PermissionImpl.buildFrom(converter.toLegacy(artifactPermission("docs")).iterator().next())
                .resourceType(ResourceType.ARTIFACT).build();

        // Both legacy types become the single v2 "artifact" resource, with both targets kept.
        assertThat(converter.fromLegacy(List.of(repo, artifact)).getResources().get("artifact").getTargets())
                .containsOnlyKeys("libs", "docs");
    }

    /**
     * A one-target artifact permission named lg-merge in which user u1 holds READ.
     */
    private static org.jalrenor.access.server.model.v2.permission.Permission artifactPermission(String target) {
        Resource resource = Resource.builder().resourceType("artifact").targets(Map.of(target, patterns(Set.of("**"), Set.of())))
                .actions(Actions.builder().users(Map.of("u1", Set.of(READ))).build()).build();
        return org.jalrenor.access.server.model.v2.permission.Permission.builder().name("lg-merge")
                .resources(Map.of("artifact", resource)).created(1).modified(2).build();
    }

    private static TargetPatterns patterns(Set<String> include, Set<String> exclude) {
        return TargetPatterns.builder().includePatterns(include).excludePatterns(exclude).build();
    }
}
