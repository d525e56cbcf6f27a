package org.jalrenor.access.server.service.communication.sync.applier.project;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.service.projects.ProjectEntityType;
import org.jalrenor.access.server.service.projects.ProjectPermissionService;
import org.jalrenor.access.server.service.projects.ProjectRepository;
import org.jalrenor.access.server.service.projects.ProjectRepositoryV2;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.springframework.stereotype.Component;

/**
 * Applies share-with-all resource changes. Such a change is not scoped to a single project,
 * so the applier refreshes permissions for every project.
 *
 * <p>When {@code permissionsV2} is enabled, permissions are only marked stale (lazy refresh).
 * Otherwise the legacy per-project permissions are refreshed, limited to the change's resource
 * type when it is a known one, and for every resource type when it is not.</p>
 */
@Slf4j
@Component
public class ProjectShareWithAllResourcePermissionApplier extends ProjectPermissionApplier {

    private final ProjectRepository repository;
    private final ProjectRepositoryV2 projectRepositoryV2;
    private final ProjectV2EnabledEntitiesUtils enabledEntities;

    /**
     * Every handler ignores projectKey and entities, because a share-with-all change affects all
     * projects.
     */
    protected ProjectShareWithAllResourcePermissionApplier(
            ProjectRepository repository,
            ProjectPermissionService projectPermissionService,
            ProjectRepositoryV2 projectRepositoryV2,
            ProjectV2EnabledEntitiesUtils enabledEntities
    ) {
        super(repository, projectPermissionService, projectRepositoryV2, enabledEntities);
        this.repository = repository;
        this.projectRepositoryV2 = projectRepositoryV2;
        this.enabledEntities = enabledEntities;
    }

    @Override
    public ProjectEntityType entityType() {
        return ProjectEntityType.SHARE_WITH_ALL_RESOURCE;
    }

    @Override
    public void handleUpsertChange(String projectKey, Set<String> entities) {
        // No-resource-type overload = unfiltered refresh (v2 stale, or full legacy refresh).
        refreshAllProjectsPermissions(null);
    }

    @Override
    public void handleRemoveChange(String projectKey, Set<String> entities) {
        refreshAllProjectsPermissions(null);
    }

    @Override
    public void handleUpsertChange(String projectKey, Set<String> entities, String resourceType) {
        refreshAllProjectsPermissions(resourceType);
    }

    @Override
    public void handleRemoveChange(String projectKey, Set<String> entities, String resourceType) {
        refreshAllProjectsPermissions(resourceType);
    }

    /**
     * Resolves which resource types to refresh: the given one if it is a valid resource type key,
     * otherwise (null or unknown) every resource type.
     */
    private List<ResourceType> resolveResourceTypesToRefresh(String resourceTypeKey) {
        // A valid key yields a one-element list, so the legacy loop does one refresh per project
        // instead of one per ResourceType value.
        if (resourceTypeKey != null && ResourceType.isValidResourceType(resourceTypeKey)) {
            return List.of(ResourceType.fromKey(resourceTypeKey));
        }
        if (resourceTypeKey != null) {
            log.warn("Share-with-all change carried unknown resource type `{}`; refreshing all resource types",
                    resourceTypeKey);
        }
        // Both null and unknown keys end here. Unknown keys are also logged as a warning; null is
        // not.
        return Arrays.asList(ResourceType.values());
    }

    /**
     * Refreshes permissions for every project. With permissions v2 enabled, only marks permissions
     * stale; otherwise refreshes each project's permissions for the resolved resource types.
     *
     * <p>Per-project failures are caught and logged so a bad project doesn't abort the rest.</p>
     */
    private void refreshAllProjectsPermissions(String resourceTypeKey) {
        // The v2 path returns before any project is loaded, so the resource type is ignored there
        // and no per-project work happens.
        if (enabledEntities.isPermissionsV2Enabled()) {
            log.info("Global share-with-all change: marking permissions stale (lazy refresh, permissionsV2=true)");
            projectPermissionService.onProjectPermissionChange();
            return;
        }

        // The project source depends on the project v2 flag, which is separate from the
        // permissions v2 flag checked above.
        List<ProjectEntity> projects = enabledEntities.isProjectV2Enabled()
                ? projectRepositoryV2.getAll(p -> true)
                : repository.getAll(p -> true);
        List<ResourceType> resourceTypes = resolveResourceTypesToRefresh(resourceTypeKey);
        log.info("Global share-with-all change: refreshing legacy permissions for {} projects, {} resource type(s) (permissionsV2=false, resourceType={})",
                projects.size(), resourceTypes.size(), resourceTypeKey == null ? "<all>" : resourceTypeKey);

        // Runs the whole per-project refresh loop within one shared-resource preload
        projectPermissionService.runWithSharedResourcePreload(projects, () -> {
            for (ProjectEntity project : projects) {
                // One try covers all resource types of a project. A failure skips that project's
                // remaining types, but the loop moves on to the next project. Only
                // RuntimeException is caught, and only its message is logged.
                try {
                    for (ResourceType resourceType : resourceTypes) {
                        // Work is projects times resource types. For example, 20 projects with an
                        // unknown type means 20 refreshes for every ResourceType value.
                        projectPermissionService.refreshPermissions(project, resourceType, true);
                    }
                } catch (RuntimeException e) {
                    log.warn("Failed to refresh permissions for project `{}` after share-with-all change: {}",
                            project.getProjectKey(), e.getMessage());
                }
            }
        });
    }
}
