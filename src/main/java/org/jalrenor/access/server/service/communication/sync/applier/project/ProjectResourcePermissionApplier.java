/*
 * Applier for the RESOURCE entity type, a change to a project's own resources given as a set of
 * resource type keys. It adds nothing to its base except fixing the shared flag to false, so both
 * upserts and removals refresh the project's permissions once per listed resource type for locally
 * owned resources.
 */
package org.jalrenor.access.server.service.communication.sync.applier.project;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.projects.ProjectEntityType;
import org.jalrenor.access.server.service.projects.ProjectPermissionService;
import org.jalrenor.access.server.service.projects.ProjectRepository;
import org.jalrenor.access.server.service.projects.ProjectRepositoryV2;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ProjectResourcePermissionApplier extends ProjectBaseResourcePermissionApplier {

    protected ProjectResourcePermissionApplier(
            ProjectRepository repository,
            ProjectPermissionService projectPermissionService,
            ProjectRepositoryV2 projectRepositoryV2,
            ProjectV2EnabledEntitiesUtils enabledEntities
    ) {
        super(repository, projectPermissionService, projectRepositoryV2, enabledEntities, false);
    }

    @Override
    public ProjectEntityType entityType() {
        return ProjectEntityType.RESOURCE;
    }
}
