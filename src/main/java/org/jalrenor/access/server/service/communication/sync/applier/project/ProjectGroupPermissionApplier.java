/*
 * Routes group membership changes to the shared member logic with the group flag set, so
 * memberships are read from the project's group map rather than its user map. Group names go
 * through unchanged, unlike user names.
 */
package org.jalrenor.access.server.service.communication.sync.applier.project;

import java.util.Set;

import org.jalrenor.access.server.service.projects.ProjectEntityType;
import org.jalrenor.access.server.service.projects.ProjectPermissionService;
import org.jalrenor.access.server.service.projects.ProjectRepository;
import org.jalrenor.access.server.service.projects.ProjectRepositoryV2;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.springframework.stereotype.Component;

@Component
public class ProjectGroupPermissionApplier extends ProjectMemberPermissionApplier {

    protected ProjectGroupPermissionApplier(
            ProjectRepository repository,
            ProjectPermissionService projectPermissionService,
            ProjectRepositoryV2 projectRepositoryV2,
            ProjectV2EnabledEntitiesUtils enabledEntities
    ) {
        super(repository, projectPermissionService, projectRepositoryV2, enabledEntities);
    }

    @Override
    public ProjectEntityType entityType() {
        return ProjectEntityType.GROUP;
    }

    @Override
    public void handleUpsertChange(String projectKey, Set<String> groups) {
        // Fails with NotFoundException before any refresh if any named group is not a member of
        // the project.
        updateMembersPermissions(projectKey, groups, true);
    }

    @Override
    public void handleRemoveChange(String projectKey, Set<String> groups) {
        // Removal does no membership check, and the names reach the permission service as given.
        removeMembersPermissions(projectKey, groups, true);
    }
}
