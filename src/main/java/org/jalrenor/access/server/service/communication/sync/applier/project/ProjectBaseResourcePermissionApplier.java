package org.jalrenor.access.server.service.communication.sync.applier.project;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.service.projects.ProjectPermissionService;
import org.jalrenor.access.server.service.projects.ProjectRepository;
import org.jalrenor.access.server.service.projects.ProjectRepositoryV2;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;

/**
 * Base resource permission applier, for shared or project-owned resources.
 *
 */
@Slf4j
public abstract class ProjectBaseResourcePermissionApplier extends ProjectPermissionApplier {

    /**
     * Determines whether the permission refers to shared resources or locally owned ones.
     */
    private final boolean shared;

    protected ProjectBaseResourcePermissionApplier(
            ProjectRepository repository,
            ProjectPermissionService projectPermissionService,
            ProjectRepositoryV2 projectRepositoryV2,
            ProjectV2EnabledEntitiesUtils enabledEntities,
            boolean shared
    ) {
        super(repository, projectPermissionService, projectRepositoryV2, enabledEntities);
        // Fixed by each subclass and passed unchanged to every refresh, so it decides shared
        // versus owned resources.
        this.shared = shared;
    }

    /**
     * Editing permission is handled like adding it again: permissions are refreshed per resource type.
     */
    @Override
    public void handleUpsertChange(String projectKey, Set<String> resourceTypes) {
        refreshPermissions(projectKey, resourceTypes);
    }

    /**
     * Removing permission is handled the same way as editing it: permissions are refreshed per resource type.
     */
    @Override
    public void handleRemoveChange(String projectKey, Set<String> resourceTypes) {
        refreshPermissions(projectKey, resourceTypes);
    }

    /**
     * The project is looked up once, before any refresh, so an unknown key throws
     * ProjectNotFoundException and no type is refreshed. An empty set still needs the project to
     * exist.
     */
    private void refreshPermissions(String projectKey, Set<String> resourceTypes) {
        log.debug("Update project shared permission `{}` for resource types `{}`; shared - {}",
                projectKey, resourceTypes, shared);
        ProjectEntity project = getProject(projectKey);
        // One refresh call per resource type key, in set iteration order; if a later key fails,
        // the earlier types have already been refreshed.
        resourceTypes.stream()
                .map(ResourceType::fromKey)
                .forEach(resourceType -> projectPermissionService.refreshPermissions(project, resourceType, shared));
    }
}
