package org.jalrenor.access.server.service.communication.federation.provider;

import java.util.List;

import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.projects.ProjectModel;
import org.jalrenor.access.server.service.projects.ProjectRequestSortField;
import org.jalrenor.access.server.service.projects.UserContextProjectsRequestModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Projects are paged by the storage query itself, not per project like the project-scoped
 * providers.
 */
@Component
public class ProjectFederationProvider extends FederationEntityProviderBase<ProjectModel> {
    private final ProjectsStorageService projectsStorageService;

    @Autowired
    public ProjectFederationProvider(ProjectsStorageService projectsStorageService) {
        super(ProjectModel.class);
        this.projectsStorageService = projectsStorageService;
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.projects;
    }

    /**
     * Fetches a page of projects sorted by key, using the cursor's project key as the page marker.
     *
     * @param cursor cursor entity while iterating over all entities
     * @param limit  batch size
     * @return list of entities
     */
    @Override
    protected List<ProjectModel> getBatch(ProjectModel cursor, Long limit) {
        // A null key asks for the first page.
        String cursorValue = cursor == null ? null : cursor.projectKey();
        // intValue silently truncates a limit beyond the int range, and a null limit throws on
        // unboxing. Sorting by KEY matches the project-key cursor, so pages neither overlap nor
        // skip.
        UserContextProjectsRequestModel request =
                new UserContextProjectsRequestModel(null, null, cursorValue, limit.intValue(), false, ProjectRequestSortField.KEY, false);
        return projectsStorageService.findPaginated(request);
    }
}
