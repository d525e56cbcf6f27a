/*
 * Supplies environments for federation baseline sync, walking projects in key order and sorting
 * each project's environments by environment key, so the project-scoped base can resume after the
 * last one sent.
 */
package org.jalrenor.access.server.service.communication.federation.provider;

import java.util.Comparator;
import java.util.List;

import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.db.EnvironmentsStorage;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.environments.EnvironmentModel;
import org.springframework.stereotype.Component;

@Component
public class EnvironmentFederationProvider extends ProjectScopedFederationProviderBase<EnvironmentModel> {
    private final EnvironmentsStorage environmentsStorage;

    public EnvironmentFederationProvider(EnvironmentsStorage environmentsStorage, ProjectsStorageService projectsStorageService) {
        // Within a project, order is by environment key alone; on resume, only entries that
        // compare greater than the cursor by this key are sent.
        super(EnvironmentModel.class, projectsStorageService, Comparator.comparing(EnvironmentModel::getEnvironmentKey));
        this.environmentsStorage = environmentsStorage;
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.environments;
    }

    @Override
    protected List<EnvironmentModel> fetchEntitiesForProject(String projectKey) {
        // The order here does not matter, because the base class sorts the result with the
        // comparator.
        return environmentsStorage.list(projectKey);
    }

    @Override
    protected String getProjectKey(EnvironmentModel entity) {
        return entity.getProjectKey();
    }
}
