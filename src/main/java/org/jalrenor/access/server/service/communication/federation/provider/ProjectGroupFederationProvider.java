/*
 * Supplies project groups for federation through the project-scoped base: projects are walked in
 * key order, and each project's groups, fetched from project groups storage, are ordered by
 * project key, then name.
 */
package org.jalrenor.access.server.service.communication.federation.provider;

import java.util.Comparator;
import java.util.List;

import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.db.ProjectGroupsStorageService;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.springframework.stereotype.Component;

@Component
public class ProjectGroupFederationProvider extends ProjectScopedFederationProviderBase<ProjectMembershipModel> {
    private final ProjectGroupsStorageService projectGroupsStorageService;

    public ProjectGroupFederationProvider(ProjectGroupsStorageService projectGroupsStorageService,
                                          ProjectsStorageService projectsStorageService) {
        // Within one project every entry has the same project key, so the name decides both the
        // order and which entries come after the cursor on resume.
        super(
                ProjectMembershipModel.class,
                projectsStorageService,
                Comparator.comparing(ProjectMembershipModel::getProjectKey)
                        .thenComparing(ProjectMembershipModel::getName)
        );
        this.projectGroupsStorageService = projectGroupsStorageService;
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.projectGroups;
    }

    @Override
    protected List<ProjectMembershipModel> fetchEntitiesForProject(String projectKey) {
        // Entries come back in storage order; the base class sorts them with the comparator above.
        return projectGroupsStorageService.getAll(projectKey);
    }

    @Override
    protected String getProjectKey(ProjectMembershipModel entity) {
        return entity.getProjectKey();
    }
}
