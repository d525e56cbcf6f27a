/*
 * Supplies project resources for federation through the project-scoped base, which walks projects
 * in key order and sorts each project's resources by project key, then type, then name.
 */
package org.jalrenor.access.server.service.communication.federation.provider;

import java.util.Comparator;
import java.util.List;

import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.db.ProjectResourcesStorage;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.projects.ProjectResourceModel;
import org.springframework.stereotype.Component;

@Component
public class ProjectResourceFederationProvider extends ProjectScopedFederationProviderBase<ProjectResourceModel> {
    private final ProjectResourcesStorage projectResourcesStorage;

    public ProjectResourceFederationProvider(ProjectsStorageService projectsStorageService, ProjectResourcesStorage projectResourcesStorage) {
        // Type comes before name, so a resume sends the remaining resources of the cursor's type
        // with later names first, then the resources of later types.
        super(
                ProjectResourceModel.class,
                projectsStorageService,
                Comparator.comparing(ProjectResourceModel::projectKey)
                        .thenComparing(ProjectResourceModel::type)
                        .thenComparing(ProjectResourceModel::name)
        );
        this.projectResourcesStorage = projectResourcesStorage;
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.projectResources;
    }

    @Override
    protected List<ProjectResourceModel> fetchEntitiesForProject(String projectKey) {
        return projectResourcesStorage.getByProjectKey(projectKey);
    }

    @Override
    protected String getProjectKey(ProjectResourceModel entity) {
        // The base uses this key to find the cursor's project among all project keys.
        return entity.projectKey();
    }
}
