/*
 * Gathers the lifecycles to send in a federation batch, one project at a time. The base class is
 * given the projects storage service and a comparator on project key. fetchEntitiesForProject
 * turns a project key into a list of zero or one lifecycle, so a project without a lifecycle
 * contributes nothing instead of raising an error.
 */
package org.jalrenor.access.server.service.communication.federation.provider;

import java.util.Comparator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.db.LifecycleStorage;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.lifecycles.LifecycleModel;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class LifecycleFederationProvider extends ProjectScopedFederationProviderBase<LifecycleModel> {

    private final LifecycleStorage lifecycleStorage;

    public LifecycleFederationProvider(LifecycleStorage lifecycleStorage,
                                        ProjectsStorageService projectsStorageService) {
        super(LifecycleModel.class, projectsStorageService,
                Comparator.comparing(LifecycleModel::getProjectKey));
        this.lifecycleStorage = lifecycleStorage;
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.lifecycles;
    }

    @Override
    protected List<LifecycleModel> fetchEntitiesForProject(String projectKey) {
        try {
            // getLifecycle returns a single lifecycle for the key, so the list always has exactly
            // one element on this path.
            return List.of(lifecycleStorage.getLifecycle(projectKey));
        } catch (NotFoundException e) {
            log.trace("No lifecycle exists for project `{}`, skipping in federation batch", projectKey);
            return List.of();
        }
    }

    @Override
    protected String getProjectKey(LifecycleModel entity) {
        return entity.getProjectKey();
    }
}
