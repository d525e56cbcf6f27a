/*
 * Applies user membership changes through the shared member logic with the group flag cleared, so
 * the project's user map is used. Names are lowercased first, for both updates and removals.
 */
package org.jalrenor.access.server.service.communication.sync.applier.project;

import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.access.server.service.projects.ProjectEntityType;
import org.jalrenor.access.server.service.projects.ProjectPermissionService;
import org.jalrenor.access.server.service.projects.ProjectRepository;
import org.jalrenor.access.server.service.projects.ProjectRepositoryV2;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.springframework.stereotype.Component;

@Component
public class ProjectUserPermissionApplier extends ProjectMemberPermissionApplier {

    protected ProjectUserPermissionApplier(
            ProjectRepository repository,
            ProjectPermissionService projectPermissionService,
            ProjectRepositoryV2 projectRepositoryV2,
            ProjectV2EnabledEntitiesUtils enabledEntities
    ) {
        super(repository, projectPermissionService, projectRepositoryV2, enabledEntities);
    }

    @Override
    public ProjectEntityType entityType() {
        return ProjectEntityType.USER;
    }

    @Override
    public void handleUpsertChange(String projectKey, Set<String> users) {
        updateMembersPermissions(projectKey, fixUsernames(users), false);
    }

    @Override
    public void handleRemoveChange(String projectKey, Set<String> users) {
        removeMembersPermissions(projectKey, fixUsernames(users), false);
    }

    private Set<String> fixUsernames(Set<String> users) {
        // Collecting into a new set merges names that differ only in case, so Alice and alice
        // become one entry, alice. The user map lookup is exact, so the update check would report
        // a member key stored with capitals as missing.
        return users.stream().map(String::toLowerCase).collect(Collectors.toSet());
    }
}
