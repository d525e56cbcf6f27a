/*
 * Tests the project services under three storage settings. withV2Flags writes flags into the
 * project v2 section of the platform configuration, runs its body, and then always resets enabled
 * entities to null and v2-only to false. An empty enabled-entities list is used with
 * ProjectService, v2-only with ProjectServiceV2Impl, and untouched flags give the mixed default.
 * projectLifecycle runs one create, edit, membership, role, resource and delete sequence against
 * either implementation and checks implicit permissions through a supplier that reads the matching
 * permission store. Principals are created once, and each test starts as admin.
 */
package org.jalrenor.access.server.service.projects;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.config.mapping.ConfigV2Impl;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.ResourceExhaustedException;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.ProjectAttributes;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServiceImpl;
import org.jalrenor.access.server.service.environments.EnvironmentServiceV2;
import org.jalrenor.access.server.service.permission.LegacyPermissionsServiceImpl;
import org.jalrenor.access.server.service.permission.v2.PermissionsServiceImpl;
import org.jalrenor.access.server.service.projects.permissions.ProjectPermissionRepository;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.access.server.testsupport.perms.Principals;
import org.jalrenor.access.server.utils.BitSetUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

class ProjectsJobTest {

    private static final ApplicationContext context = AccessTestServer.context();

    @BeforeAll
    static void members() {
        // pj-alice is created as a member of pj-devs, so both the user lookup and the group lookup
        // in the implicit-permission suppliers can match.
        Principals.createGroup(context, "pj-devs");
        Principals.createUser(context, "pj-alice", "pj-devs");
        Principals.createUser(context, "pj-bob");
    }

    @BeforeEach
    void admin() {
        Principals.loginAsAdmin(context);
    }

    @Test
    void projectsKeptInThePlatformConfiguration() {
        LegacyPermissionsServiceImpl legacy = context.getBean(LegacyPermissionsServiceImpl.class);
        // With no enabled entities, implicit permissions are read through the legacy permission
        // service, for user pj-alice or group pj-devs.
        withV2Flags(v2 -> v2.setEnabledEntities(List.of()), () -> projectLifecycle(context.getBean(ProjectService.class), "pjvone",
                () -> legacy.findLegacyPermissionsByUserNamesOrGroupNames(List.of("pj-alice"), List.of("pj-devs"), false).stream()
                        .map(org.jalrenor.access.server.model.Permission::getName).toList()));
    }

    @Test
    void projectsKeptInTheDatabase() {
        PermissionsServiceImpl permissions = context.getBean(PermissionsServiceImpl.class);
        // With v2-only, the same check reads the v2 permission store.
        withV2Flags(v2 -> v2.setV2Only(true), () -> projectLifecycle(context.getBean(ProjectServiceV2Impl.class), "pjvtwo",
                () -> permissions.findPermissionsByUserNamesOrGroupNames(List.of("pj-alice"), List.of("pj-devs")).stream()
                        .map(Permission::getName).toList()));
    }

    @Test
    void projectsUnderTheDefaultFlagsKeepTheirAdmins() {
        // default flags: the project itself in the platform configuration, its members and roles in the database
        ProjectService projects = context.getBean(ProjectService.class);
        ProjectAdminAuthenticator projectAdmins = context.getBean(ProjectAdminAuthenticator.class);
        // pj-bob is made Project Admin and pj-alice Developer, so the admin check below should
        // pass for one and fail for the other.
        projects.createProject(ProjectEntity.builder().projectKey("pjmix").name("pjmix")
                .user("pj-bob", ProjectMembership.builder().role("Project Admin").build())
                .user("pj-alice", ProjectMembership.builder().role("Developer").build()).build());
        // The finally block logs admin back in before deleting, so the project is removed even
        // when an assertion fails while another user is logged in.
        try {
            Principals.loginAs(context, "pj-bob");
            projectAdmins.assertLoggedInProjectAdmin("pjmix");
            Principals.loginAs(context, "pj-alice");
            assertThatThrownBy(() -> projectAdmins.assertLoggedInProjectAdmin("pjmix")).isInstanceOf(ForbiddenException.class);
        } finally {
            Principals.loginAsAdmin(context);
            projects.deleteProject("pjmix");
        }
    }

    @Test
    void membersAndRolesAddedAfterCreationAreReadBackUnderTheDefaultFlags() {
        ProjectService projects = context.getBean(ProjectService.class);
        // The project starts with no members, so every member and role below is added after
        // creation.
        projects.createProject(ProjectEntity.builder().projectKey("pjlate").name("pjlate").build());
        try {
            projects.addMember("pjlate", "pj-bob", false, "Developer");
            // The explicit Viewer role means getProjectUsers below must return both pj-bob (added
            // through addMember) and pj-alice.
            projects.upsertProjectUsers("pjlate", Map.of("pj-alice", ProjectMembership.builder().role("Viewer").build()));
            // A custom role in DEV with only READ_REPOSITORY set in its action bit set; it is
            // given to group pj-devs next.
            projects.insertProjectRole("pjlate", RoleEntity.builder().name("pj-late-readers").type(RoleType.CUSTOM).environment("DEV")
                    .bitSetActions(BitSetUtils.toBitSet(List.of(RoleActions.READ_REPOSITORY))).build());
            projects.upsertProjectGroups("pjlate", Map.of("pj-devs", ProjectMembership.builder().role("pj-late-readers").build()));
            assertThat(projects.getProjectRoles("pjlate").getRoles()).extracting(RoleEntity::getName).contains("pj-late-readers");
            assertThat(projects.getProjectUsers("pjlate")).containsOnlyKeys("pj-bob", "pj-alice");
            assertThat(projects.getProjectGroups("pjlate").get("pj-devs").getRoles()).containsExactly("pj-late-readers");

            // toBuilder keeps the role's name, so the update changes only its description and adds
            // DEPLOY_CACHE_REPOSITORY.
            projects.updateProjectRole("pjlate", projects.getProjectRole("pjlate", "pj-late-readers").toBuilder().description("reads and caches")
                    .bitSetActions(BitSetUtils.toBitSet(List.of(RoleActions.READ_REPOSITORY, RoleActions.DEPLOY_CACHE_REPOSITORY))).build());
            assertThat(projects.getProjectRole("pjlate", "pj-late-readers").getDescription()).isEqualTo("reads and caches");
            // a role a member still holds stays
            assertThatThrownBy(() -> projects.removeRole("pjlate", "pj-late-readers")).isInstanceOf(IllegalArgumentException.class);

            // Every member and group is removed first, because the role cannot be removed while
            // pj-devs still holds it.
            projects.removeMember("pjlate", "pj-bob", false);
            projects.removeProjectUsers("pjlate", Set.of("pj-alice"));
            projects.removeProjectGroups("pjlate", Set.of("pj-devs"));
            assertThat(projects.getProjectUsers("pjlate")).isEmpty();
            assertThat(projects.getProjectGroups("pjlate")).isEmpty();
            // Now that nobody holds the role, the removal that failed above succeeds.
            projects.removeRole("pjlate", "pj-late-readers");
            projects.insertProjectRole("pjlate", RoleEntity.builder().name("pj-late-scoped").type(RoleType.CUSTOM).environment("DEV")
                    .bitSetActions(BitSetUtils.toBitSet(List.of(RoleActions.READ_REPOSITORY))).build());
            // A second role is added and removed through the project-scoped path, and neither name
            // may remain.
            projects.removeProjectScopedRole("pjlate", "pj-late-scoped");
            assertThat(projects.getProjectRoles("pjlate").getRoles()).extracting(RoleEntity::getName).doesNotContain("pj-late-readers", "pj-late-scoped");
        } finally {
            projects.deleteProject("pjlate");
        }
    }

    @Test
    void aMemberWithoutRolesDoesNotStopThePermissionRefresh() {
        ProjectService projects = context.getBean(ProjectService.class);
        projects.createProject(project("pjnorole"));
        try {
            ProjectEntity project = projects.getProject("pjnorole", true).orElseThrow();
            // pj-bob is added with an empty membership, with no roles, and only to the local
            // entity: nothing is saved.
            project = project.toBuilder().user("pj-bob", new ProjectMembership()).build();
            // The refresh must still produce a permission for pj-alice whose name contains the
            // project key; the roleless member must not abort it.
            context.getBean(ProjectPermissionService.class).refreshPermissions(project, project.getUsers(), false);
            assertThat(context.getBean(ProjectPermissionRepository.class).findPermissionsByUserNames(List.of("pj-alice")))
                    .extracting(org.jalrenor.access.server.model.Permission::getName).anyMatch(name -> name.contains("pjnorole"));
        } finally {
            projects.deleteProject("pjnorole");
        }
    }

    @Test
    void rolesSentWithoutEnvironmentsAreValidatedAndKept() {
        // Runs first under default flags, then with no enabled entities while a CUSTOM_GLOBAL role
        // without environments exists; the finally block deletes that role.
        roleWithoutEnvironments("pjnoenv");
        withV2Flags(v2 -> v2.setEnabledEntities(List.of()), () -> {
            RolesServiceImpl globalRoles = context.getBean(RolesServiceImpl.class);
            globalRoles.createRole(withoutEnvironments("pj-noenv-auditors", RoleType.CUSTOM_GLOBAL));
            try {
                roleWithoutEnvironments("pjnoenvone");
            } finally {
                globalRoles.deleteRole("pj-noenv-auditors");
            }
        });
    }

    private static void roleWithoutEnvironments(String key) {
        ProjectService projects = context.getBean(ProjectService.class);
        projects.createProject(ProjectEntity.builder().projectKey(key).name(key).build());
        try {
            // A custom role with no environments is accepted, and reading it back gives empty
            // environment actions.
            projects.insertProjectRole(key, withoutEnvironments(key + "-readers", RoleType.CUSTOM));
            projects.upsertProjectUsers(key, Map.of("pj-bob", ProjectMembership.builder().role(key + "-readers").build()));
            assertThat(projects.getProjectRole(key, key + "-readers").getEnvironmentActions()).isEmpty();
            // Updating the built-in "Project Admin" with an ADMIN role that has no environments is
            // refused.
            assertThatThrownBy(() -> projects.updateProjectRole(key, withoutEnvironments("Project Admin", RoleType.ADMIN)))
                    .isInstanceOf(IllegalArgumentException.class);
        } finally {
            projects.deleteProject(key);
        }
    }

    /** A role as read from a request that names no environments. */
    private static RoleEntity withoutEnvironments(String name, RoleType type) {
        // Only name and type are set; every other field keeps whatever the no-argument constructor
        // leaves.
        RoleEntity role = new RoleEntity();
        role.setName(name);
        role.setType(type);
        return role;
    }

    @Test
    void anEnvironmentIsAttachedToAResourceOnlyOnce() {
        // The same check runs under default flags and under v2-only, each with its own project
        // key.
        attachTwice(context.getBean(ProjectService.class), "pjattach");
        withV2Flags(v2 -> v2.setV2Only(true), () -> attachTwice(context.getBean(ProjectServiceV2Impl.class), "pjattachtwo"));
    }

    private static void attachTwice(ProjectService projects, String key) {
        projects.createProject(ProjectEntity.builder().projectKey(key).name(key).build());
        // a project environment, whose ID differs from its name
        context.getBean(EnvironmentServiceV2.class).createEnvironment(key,
                EnvironmentEntity.builder().name(key + "-QA").category(StageCategory.PROMOTE).build());
        // The repository starts in environment DEV; QA is attached to it by name below.
        Map<String, ProjectResourcesEntity> libs = Map.of("repo", ProjectResourcesEntity.builder()
                .resource(key + "-libs", ProjectResourceEntity.builder().resourceName(key + "-libs").environment("DEV").build()).build());
        projects.upsertProjectResources(key, libs, false);

        projects.attachEnvironmentOnResource(ResourceType.REPO, key + "-libs", key + "-QA");
        // Attaching the same environment a second time is refused.
        assertThatThrownBy(() -> projects.attachEnvironmentOnResource(ResourceType.REPO, key + "-libs", key + "-QA"))
                .isInstanceOf(AlreadyExistsException.class);
        projects.removeProjectResources(key, libs);
        projects.deleteProject(key);
    }

    @Test
    void resourcesMoveAndAreSharedBetweenProjects() {
        withV2Flags(v2 -> v2.setV2Only(true), () -> {
            ProjectService projects = context.getBean(ProjectServiceV2Impl.class);
            projects.createProject(ProjectEntity.builder().projectKey("pjsa").name("pjsa").build());
            projects.createProject(ProjectEntity.builder().projectKey("pjsb").name("pjsb").build());
            Map<String, ProjectResourcesEntity> libs = Map.of("repo", ProjectResourcesEntity.builder()
                    .resource("pjsa-libs", ProjectResourceEntity.builder().resourceName("pjsa-libs").environment("DEV").build()).build());
            projects.upsertProjectResources("pjsa", libs, false);

            // The resource is shared into pjsb; the same call with the last argument true takes
            // the share away again, after which pjsb has no "repo" entry at all.
            projects.shareResourceWithProject("pjsa-libs", ResourceType.REPO, "pjsb", true, false);
            assertThat(projects.getProject("pjsb", true).orElseThrow().getResources().get("repo").getResources()).containsKey("pjsa-libs");
            projects.shareResourceWithProject("pjsa-libs", ResourceType.REPO, "pjsb", true, true);
            assertThat(projects.getProject("pjsb", true).orElseThrow().getResources()).doesNotContainKey("repo");

            // After the move, pjsb owns the repository, which is why pjsb removes it below.
            projects.moveProjectResource("pjsa", "pjsb", libs);
            assertThat(projects.getProjectForResource("repo", "pjsa-libs", false).orElseThrow().getProjectKey()).isEqualTo("pjsb");
            projects.removeProjectResources("pjsb", libs);
            projects.deleteProject("pjsa");
            projects.deleteProject("pjsb");
        });
    }

    @Test
    void globalRolesAreCreatedEditedAndDeleted() {
        RolesServiceV2Impl roles = context.getBean(RolesServiceV2Impl.class);
        // The map goes from environment ID to name, so the ID is found from the entry whose value
        // is "DEV"; global roles use the "default" key.
        String devId = context.getBean(EnvironmentMapping.class).getAllowedEnvIdMap("default").entrySet().stream()
                .filter(e -> e.getValue().equals("DEV")).findFirst().orElseThrow().getKey();
        EnvironmentRoleEntity dev = EnvironmentRoleEntity.builder().id(devId).name("DEV").build();
        // The role grants READ_BUILD in DEV through the environment action.
        dev.setBitSetActions(RoleActions.READ_BUILD, true);
        roles.createRole(RoleEntity.builder().name("pj-auditor").type(RoleType.CUSTOM_GLOBAL).environment("DEV")
                .environmentAction(dev).build());

        // toBuilder keeps the name, so editRole changes only the description.
        roles.editRole(roles.getRoleAnonymous("pj-auditor", false).orElseThrow().toBuilder().description("audits builds").build());
        assertThat(roles.getRoleAnonymous("pj-auditor", false).orElseThrow().getDescription()).isEqualTo("audits builds");

        roles.deleteRole("pj-auditor");
        assertThat(roles.getRoleAnonymous("pj-auditor", false)).isEmpty();
    }

    @Test
    void withoutALicenceOnlyTheFreeNumberOfProjectsCanBeCreated() {
        ProjectService projects = context.getBean(ProjectService.class);
        long usedBefore = projects.getProjectUsed();
        List<String> created = new ArrayList<>();
        try {
            // The loop stops at the first creation that throws, and a key is recorded only after
            // its creation succeeds, so the list holds exactly the projects to delete.
            assertThatThrownBy(() -> {
                for (int i = 0; i < 10; i++) {
                    projects.createProject(project("pjlim" + i));
                    created.add("pjlim" + i);
                }
            }).isInstanceOf(ResourceExhaustedException.class);
            ProjectsLimit limit = projects.getProjectsLimits();
            assertThat(limit.getLimit()).isEqualTo(3);
            assertThat(limit.isLimitExceed()).isTrue();
            // The free limit is 3, so for example with 1 project in use before, 2 are created;
            // Math.max keeps the expected count at 0 when 3 or more were already in use.
            assertThat(created).hasSize((int) Math.max(0, 3 - usedBefore));
        } finally {
            created.forEach(projects::deleteProject);
        }
    }

    private static void projectLifecycle(ProjectService projects, String key, Supplier<List<String>> implicitPermissions) {
        ProjectAdminAuthenticator projectAdmins = context.getBean(ProjectAdminAuthenticator.class);
        // The project starts with pj-alice as Developer, from the project helper.
        projects.createProject(project(key));
        assertThat(projects.getProject(key, true).orElseThrow().getUsers()).containsKey("pj-alice");

        projects.editProjectAttributes(key, ProjectAttributes.builder().description("edited").build());
        assertThat(projects.getProject(key, false).orElseThrow().getDescription()).isEqualTo("edited");

        // members and their roles decide who administers the project
        projects.upsertProjectUsers(key, Map.of("pj-bob", ProjectMembership.builder().role("Project Admin").build()));
        assertThat(projects.getProjectUsers(key)).containsKeys("pj-alice", "pj-bob");
        Principals.loginAs(context, "pj-bob");
        projectAdmins.assertLoggedInProjectAdmin(key);
        Principals.loginAs(context, "pj-alice");
        assertThatThrownBy(() -> projectAdmins.assertLoggedInProjectAdmin(key)).isInstanceOf(ForbiddenException.class);
        // Admin is logged in again before the role and resource calls that follow.
        Principals.loginAsAdmin(context);

        // a project role of its own, given to a group
        String devId = context.getBean(EnvironmentMapping.class).getAllowedEnvIdMap(key).entrySet().stream()
                .filter(e -> e.getValue().equals("DEV")).findFirst().orElseThrow().getKey();
        EnvironmentRoleEntity dev = EnvironmentRoleEntity.builder().id(devId).name("DEV").build();
        dev.setBitSetActions(RoleActions.READ_REPOSITORY, true);
        // The role carries READ_REPOSITORY both in its DEV environment action and in its own
        // action bit set.
        projects.insertProjectRole(key, RoleEntity.builder().name("pj-readers").type(RoleType.CUSTOM).environment("DEV")
                .environmentAction(dev).bitSetActions(BitSetUtils.toBitSet(List.of(RoleActions.READ_REPOSITORY))).build());
        projects.upsertProjectGroups(key, Map.of("pj-devs", ProjectMembership.builder().role("pj-readers").build()));
        // The built-in Developer role is listed next to the custom role.
        assertThat(projects.getProjectRoles(key).getRoles()).extracting(RoleEntity::getName).contains("pj-readers", "Developer");

        // a repository assigned to the project: its members' roles become implicit permissions on it
        projects.upsertProjectResources(key, Map.of("repo", ProjectResourcesEntity.builder()
                .resource(key + "-libs", ProjectResourceEntity.builder().resourceName(key + "-libs").environment("DEV").build())
                .build()), false);
        assertThat(projects.getProject(key, true).orElseThrow().getResources().get("repo").getResources()).containsKey(key + "-libs");
        // The supplier returns the names of the permissions held by pj-alice or pj-devs, and one
        // must name this project: the roles of its members became permissions on the repository.
        assertThat(implicitPermissions.get()).anyMatch(name -> name.contains(key));

        projects.removeProjectUsers(key, Set.of("pj-bob"));
        assertThat(projects.getProjectUsers(key)).doesNotContainKey("pj-bob");
        // Every resource that the project still holds is removed before the project is deleted.
        projects.removeProjectResources(key, projects.getProject(key, false).orElseThrow().getResources());
        projects.deleteProject(key);
        assertThat(projects.getProject(key, false)).isEmpty();
    }

    /**
     * Every project built here has pj-alice as Developer and lets project admins manage members
     * and resources.
     */
    private static ProjectEntity project(String key) {
        return ProjectEntity.builder().projectKey(key).name(key + " name").description("a project")
                .projectAdminCanManageMembers(true).projectAdminCanManageResources(true)
                .user("pj-alice", ProjectMembership.builder().role("Developer").build())
                .build();
    }

    /**
     * The cast gives access to the flag setters, and the update function changes the configuration
     * in place and returns it.
     */
    private static void withV2Flags(Consumer<ConfigV2Impl> flags, Runnable body) {
        InternalConfigurationServiceImpl configuration = context.getBean(InternalConfigurationServiceImpl.class);
        configuration.atomicUpdateConfiguration(c -> {
            flags.accept((ConfigV2Impl) c.getProject().getV2());
            return c;
        });
        try {
            body.run();
        } finally {
            // This resets both flags whatever the consumer changed, leaving null enabled entities
            // and v2-only off for the next test.
            configuration.atomicUpdateConfiguration(c -> {
                ((ConfigV2Impl) c.getProject().getV2()).setEnabledEntities(null);
                c.getProject().getV2().setV2Only(false);
                return c;
            });
        }
    }
}
