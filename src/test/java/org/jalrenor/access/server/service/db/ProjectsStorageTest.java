package org.jalrenor.access.server.service.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.BitSet;
import java.util.List;
import java.util.Set;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.model.project.EnvironmentRoleModel;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.environments.EnvironmentModel;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.jalrenor.access.server.service.projects.ProjectModel;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.junit.jupiter.api.Test;

/**
 * Projects, their roles, environments, members and lifecycle (access_projects, access_roles,
 * access_role_environment_actions, access_environments, access_project_users, access_lifecycle*) through the
 * program's storage services on Derby.
 */
class ProjectsStorageTest {

    private final ProjectsStorageService projects = AccessTestServer.bean(ProjectsStorageService.class);
    private final RolesStorageService roles = AccessTestServer.bean(RolesStorageService.class);
    private final EnvironmentsStorage environments = AccessTestServer.bean(EnvironmentsStorage.class);
    private final ProjectUsersStorageService members = AccessTestServer.bean(ProjectUsersStorageService.class);
    private final LifecycleStorage lifecycles = AccessTestServer.bean(LifecycleStorage.class);

    @Test
    void projectWithRoleEnvironmentMembersAndLifecycle() {
        AccessTestServer.bean(UserStorageService.class).createUser(UserImpl.builder().username("pj-user").realm(Realm.INTERNAL)
                .status(UserStatus.ENABLED).build());
        projects.create(ProjectEntity.builder().projectKey("pj1").name("Project One").description("first")
                .projectAdminCanManageMembers(true).user("pj-user", ProjectMembership.builder().role("Developer")
                        .build()).build());

        ProjectModel project = projects.findByKey("pj1").orElseThrow();
        assertThat(project.name()).isEqualTo("Project One");
        assertThat(projects.findByName("Project One")).isPresent();
        projects.update(project.toBuilder().description("renamed").build());
        assertThat(projects.findByKey("pj1").orElseThrow().description()).isEqualTo("renamed");
        // Creating a project also gives it its project admin role and a lifecycle from the default one.
        assertThat(roles.findAllByProjectKey("pj1", false)).extracting(RoleModel::getName).contains("Project Admin");
        assertThat(lifecycles.getLifecycle("pj1").getCategories()).isNotEmpty();

        EnvironmentModel qa = environments.create("pj1", EnvironmentModel.builder().environmentKey("pj1-qa").name("pj1-QA").category(StageCategory.PROMOTE).build());
        assertThat(environments.list("pj1", true, false)).extracting(EnvironmentModel::getName)
                .contains("pj1-QA", "DEV", "PROD");
        environments.rename("pj1", "pj1-QA", "pj1-TEST");
        assertThat(environments.get("pj1", "pj1-TEST")).isPresent();

        BitSet actions = new BitSet();
        actions.set(0);
        actions.set(3);
        roles.create(RoleModel.builder().name("Tester").type(RoleType.CUSTOM).description("tests")
                .environmentAction(EnvironmentRoleModel.builder().key("pj1-qa").name("pj1-TEST").bitSetActions(actions).build())
                .build(), "pj1");
        RoleModel tester = roles.findByNameAndProjectKey("Tester", "pj1").orElseThrow();
        assertThat(tester.getEnvironmentActions()).singleElement().satisfies(env -> {
            assertThat(env.getKey()).isEqualTo("pj1-qa");
            assertThat(env.getBitSetActions()).isEqualTo(actions);
        });

        members.set("pj1", List.of(ProjectMembershipModel.builder().projectKey("pj1").name("pj-user")
                .role("Tester").role("Developer").build()));
        assertThat(members.get("pj1", "pj-user").orElseThrow().getRoles()).containsExactlyInAnyOrder("Tester",
                "Developer");
        assertThat(members.isProjectRoleMember("pj1", "pj-user", "Tester")).isTrue();
        assertThat(members.getAllProjectsByUser("pj-user")).containsExactly("pj1");

        // A role that a member holds cannot go.
        assertThatThrownBy(() -> roles.delete("Tester", "pj1")).isInstanceOf(IllegalArgumentException.class);
        members.delete("pj1", Set.of("pj-user"));
        // Its environment action row and the role row.
        assertThat(roles.delete("Tester", "pj1")).isEqualTo(2);
        assertThat(environments.delete("pj1", "pj1-TEST").getEnvironmentKey()).isEqualTo(qa.getEnvironmentKey());
        projects.deleteByKey("pj1");
        assertThat(projects.findByKey("pj1")).isEmpty();
    }
}
