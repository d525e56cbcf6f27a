/*
 * Base for the appliers that turn a project-level sync change into permission updates, with one
 * subclass per ProjectEntityType. Subclasses implement the two handlers for a set of item keys,
 * using getProject to load the project and the shared projectPermissionService to act on it. The
 * overloads that take a resource type fall back to the plain handlers, and none of the appliers
 * here overrides them, so none narrows a change by type.
 */
package org.jalrenor.access.server.service.communication.sync.applier.project;

import java.util.Optional;
import java.util.Set;

import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.service.projects.ProjectEntityType;
import org.jalrenor.access.server.service.projects.ProjectPermissionService;
import org.jalrenor.access.server.service.projects.ProjectRepository;
import org.jalrenor.access.server.service.projects.ProjectRepositoryV2;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;

/**
 * Abstract applier of permission changes for a project entity type.
 */
public abstract class ProjectPermissionApplier {
    private final ProjectRepository repository;
    private final ProjectRepositoryV2 projectRepositoryV2;
    protected final ProjectPermissionService projectPermissionService;
    private final ProjectV2EnabledEntitiesUtils enabledEntities;

    protected ProjectPermissionApplier(ProjectRepository repository, ProjectPermissionService projectPermissionService,
                                       ProjectRepositoryV2 projectRepositoryV2, ProjectV2EnabledEntitiesUtils enabledEntities) {
        this.repository = repository;
        this.projectPermissionService = projectPermissionService;
        this.projectRepositoryV2 = projectRepositoryV2;
        this.enabledEntities = enabledEntities;
    }

    /**
     * Throws ProjectNotFoundException instead of returning empty, so callers can use the result
     * directly.
     */
    protected ProjectEntity getProject(String projectKey) {
        return findProjectByKey(projectKey)
                .orElseThrow(() -> new ProjectNotFoundException(String.format("Could not find project `%s`", projectKey)));
    }

    private Optional<ProjectEntity> findProjectByKey(String projectKey) {
        // The flag is read on every lookup rather than once at construction, and it picks which
        // repository answers.
        if (enabledEntities.isProjectV2Enabled()) {
            return projectRepositoryV2.getProject(projectKey);
        } else {
            return repository.findProjectByKey(projectKey);
        }
    }

    public abstract ProjectEntityType entityType();

    public abstract void handleUpsertChange(String projectKey, Set<String> items);

    public abstract void handleRemoveChange(String projectKey, Set<String> items);

    /**
     * A change limited to one resource type; appliers that cannot narrow by type apply it whole.
     */
    public void handleUpsertChange(String projectKey, Set<String> items, String resourceType) {
        // The resourceType argument is dropped and the whole item set is applied.
        handleUpsertChange(projectKey, items);
    }

    public void handleRemoveChange(String projectKey, Set<String> items, String resourceType) {
        handleRemoveChange(projectKey, items);
    }
}
