/*
 * Checks project storage in three cases: a custom role that a member holds cannot be deleted until
 * the member is removed, resources of two types that share a name keep both types through export
 * and re-import, and a page of projects sorted by key spans the database batches. The batch test
 * lowers the batch size through the live configuration and puts the saved value back afterwards.
 * The last two tests remove the projects they create in finally blocks.
 */
package org.jalrenor.access.server.service.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.config.mapping.ConfigProjectImpl;
import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.jalrenor.access.server.service.projects.ProjectModel;
import org.jalrenor.access.server.service.projects.ProjectRequestSortField;
import org.jalrenor.access.server.service.projects.ProjectResourceModel;
import org.jalrenor.access.server.service.projects.UserContextProjectsRequestModel;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.junit.jupiter.api.Test;

/**
 * Project roles and members (access_roles, access_project_users) through the program's storage services on Derby:
 * what the project jobs do not reach.
 */
class ProjectsStorageTest {

    /**
     * The three storage services come from the shared test server and act on the same database.
     */
    private final ProjectsStorageService projects = AccessTestServer.bean(ProjectsStorageService.class);
    private final RolesStorageService roles = AccessTestServer.bean(RolesStorageService.class);
    private final ProjectUsersStorageService members = AccessTestServer.bean(ProjectUsersStorageService.class);

    @Test
    void aRoleThatAMemberHoldsCannotBeDeleted() {
        AccessTestServer.bean(UserStorageService.class).createUser(UserImpl.builder().username("pj-user").realm(Realm.INTERNAL)
                .status(UserStatus.ENABLED).build());
        projects.create(ProjectEntity.builder().projectKey("pj1").name("Project One").build());
        // The role is created inside project pj1, so it is deleted by name together with that
        // project key.
        roles.create(RoleModel.builder().name("Tester").type(RoleType.CUSTOM).build(), "pj1");
        // Makes pj-user a member of pj1 holding the Tester role.
        members.set("pj1", List.of(ProjectMembershipModel.builder().projectKey("pj1").name("pj-user").role("Tester").build()));

        // Refused while pj-user still holds Tester.
        assertThatThrownBy(() -> roles.delete("Tester", "pj1")).isInstanceOf(IllegalArgumentException.class);
        members.delete("pj1", Set.of("pj-user"));
        // Once no member holds the role, deletion removes a positive number of rows.
        assertThat(roles.delete("Tester", "pj1")).isPositive();
        projects.deleteByKey("pj1");
    }

    @Test
    void resourcesOfTwoTypesWithOneNameKeepTheirTypesThroughExportAndImport() {
        ProjectResourcesStorage resources = AccessTestServer.bean(ProjectResourcesStorage.class);
        projects.create(ProjectEntity.builder().projectKey("pjt").name("Project Types").build());
        // One entity object is stored under both type keys, so only the type tells the two rows
        // apart.
        ProjectResourceEntity same = ProjectResourceEntity.builder().resourceName("pjt-same").environment("DEV").build();
        Map<String, ProjectResourcesEntity> twoTypes = Map.of("repo", ProjectResourcesEntity.builder().resource("pjt-same", same).build(),
                "pipeline_source", ProjectResourcesEntity.builder().resource("pjt-same", same).build());
        // Writes the resource for both types under project pjt.
        resources.upsert("pjt", twoTypes);
        try {
            // The export covers all projects, so the check filters to this name.
            List<ProjectResourceModel> exported = resources.exportContent();
            assertThat(exported).filteredOn(r -> r.name().equals("pjt-same")).extracting(ProjectResourceModel::type)
                    .containsExactlyInAnyOrder("repo", "pipeline_source");
            // Importing the exported list back must not merge the two rows into one type.
            resources.importContent(exported, false);
            assertThat(resources.getByProjectKey("pjt")).extracting(ProjectResourceModel::type)
                    .containsExactlyInAnyOrder("repo", "pipeline_source");
        } finally {
            // Deleting with the same two-type map removes both rows before the project goes.
            resources.delete("pjt", twoTypes);
            projects.deleteByKey("pjt");
        }
    }

    @Test
    void aPageOverMoreKeysThanABatchIsOnePage() {
        AccessInternalConfigurationService configuration = AccessTestServer.bean(AccessInternalConfigurationService.class);
        // Saved here so that the finally block can restore it for the other tests.
        int batchSize = configuration.getConfiguration().getProject().getDbBatchSize();
        // The keys are given unsorted, so the batches follow this order and not the key order.
        List<String> keys = List.of("pjpd", "pjpe", "pjpf", "pjpa", "pjpb", "pjpc");
        keys.forEach(key -> projects.create(ProjectEntity.builder().projectKey(key).name("Page " + key).build()));
        // With three per batch, the six keys take two batches.
        setBatchSize(configuration, 3);
        // Sorted by key across all six, the first page of two is pjpa and pjpb; a page cut from
        // the first batch alone would hold pjpd and pjpe.
        try {
            // In this order the keys make the batches [d, e, f] and [a, b, c].
            assertThat(projects.findPaginated(new UserContextProjectsRequestModel(null, null, null, 2, false, ProjectRequestSortField.KEY,
                    false), new LinkedHashSet<>(keys))).extracting(ProjectModel::projectKey).containsExactly("pjpa", "pjpb");
        } finally {
            // Restored before the projects are deleted, so the smaller size does not leak into
            // later tests.
            setBatchSize(configuration, batchSize);
            keys.forEach(projects::deleteByKey);
        }
    }

    /**
     * The cast reaches the batch size setter on the project section; the update returns the same
     * changed config object.
     */
    private static void setBatchSize(AccessInternalConfigurationService configuration, int batchSize) {
        configuration.atomicUpdateConfiguration(config -> {
            ((ConfigProjectImpl) config.getProject()).setDbBatchSize(batchSize);
            return config;
        });
    }
}
