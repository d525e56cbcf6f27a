/*
 * Supplies project membership records for federation through the project-scoped base class. The
 * constructor hands the base the model class, the projects storage service and a sort order. The
 * two overrides give the base a per-project listing from the project users storage and the project
 * key of each membership.
 */
package org.jalrenor.access.server.service.communication.federation.provider;

import java.util.Comparator;
import java.util.List;

import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.db.ProjectUsersStorageService;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.springframework.stereotype.Component;

@Component
public class ProjectUserFederationProvider extends ProjectScopedFederationProviderBase<ProjectMembershipModel> {

    private final ProjectUsersStorageService projectUsersStorageService;

    public ProjectUserFederationProvider(ProjectUsersStorageService projectUsersStorageService,
            ProjectsStorageService projectsStorageService) {
        // Memberships sort by project key and then by name, so members of one project stay next to
        // each other; for example (p1, bob) sorts before (p2, alice).
        super(ProjectMembershipModel.class,
                projectsStorageService,
                Comparator.comparing(ProjectMembershipModel::getProjectKey)
                        .thenComparing(ProjectMembershipModel::getName));
        this.projectUsersStorageService = projectUsersStorageService;
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.projectUsers;
    }

    @Override
    protected List<ProjectMembershipModel> fetchEntitiesForProject(String projectKey) {
        // Returns whatever the storage service returns for this one project key, in the order it
        // returns them.
        return projectUsersStorageService.getAll(projectKey);
    }

    @Override
    protected String getProjectKey(ProjectMembershipModel entity) {
        return entity.getProjectKey();
    }
}
