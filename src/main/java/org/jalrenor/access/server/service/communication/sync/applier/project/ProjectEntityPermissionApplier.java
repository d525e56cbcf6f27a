/*
 * Keeps permissions in step with whole projects being added or removed: for the PROJECT entity
 * type each item in the set is itself a project key, and neither handler reads the projectKey
 * argument. Upserts resolve each key to a stored project before creating its permissions, while
 * removals pass the raw keys straight to the permission service.
 */
package org.jalrenor.access.server.service.communication.sync.applier.project;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.projects.ProjectEntityType;
import org.jalrenor.access.server.service.projects.ProjectPermissionService;
import org.jalrenor.access.server.service.projects.ProjectRepository;
import org.jalrenor.access.server.service.projects.ProjectRepositoryV2;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ProjectEntityPermissionApplier extends ProjectPermissionApplier {

    protected ProjectEntityPermissionApplier(
            ProjectRepository repository,
            ProjectPermissionService projectPermissionService,
            ProjectRepositoryV2 projectRepositoryV2,
            ProjectV2EnabledEntitiesUtils enabledEntities
    ) {
        super(repository, projectPermissionService, projectRepositoryV2, enabledEntities);
    }

    @Override
    public ProjectEntityType entityType() {
        return ProjectEntityType.PROJECT;
    }

    @Override
    public void handleUpsertChange(String projectKey, Set<String> projects) {
        log.debug("Generate permissions for projects `{}`", projects);
        // The stream handles one element at a time, so an unknown key makes getProject throw
        // ProjectNotFoundException after permissions for earlier keys have already been created,
        // and nothing here undoes them.
        projects.stream()
                .map(this::getProject)
                .forEach(newProject -> projectPermissionService.createPermissions(newProject, false));
    }

    @Override
    public void handleRemoveChange(String projectKey, Set<String> projects) {
        log.debug("Clear permissions for projects: `{}`", projects);
        projects.forEach(removedProject -> projectPermissionService.removePermissions(removedProject, false));
    }
}
