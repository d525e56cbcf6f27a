/*
 * Applies federated projects to ProjectsStorageService, keyed by project key. Missing projects are
 * converted by ProjectV2Mapper and created, existing ones are updated with the incoming model, and
 * deletes go by key. It also tells the project-aware base class the PROJECT entity type, the
 * project key as both the owning key and the single entity name, and which projects count as
 * bootstrap entities. The merge-update path returns an empty list.
 */
package org.jalrenor.access.server.service.communication.federation.applier;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jalrenor.access.server.audit.security.providers.ProjectLogProvider;
import org.jalrenor.access.server.service.communication.federation.BootstrapEntityPredicate;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.db.mappers.ProjectV2Mapper;
import org.jalrenor.access.server.service.projects.ProjectEntityType;
import org.jalrenor.access.server.service.projects.ProjectModel;
import org.jalrenor.access.server.service.projects.UserContextProjectsRequestModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class ProjectFederationApplier extends BaseProjectFederationApplier<ProjectModel> {

    private final ProjectV2Mapper mapper;
    private final ProjectsStorageService projectsStorageService;

    @Autowired
    public ProjectFederationApplier(
            AccessInternalConfigurationService configurationService,
            ProjectV2Mapper mapper,
            ProjectsStorageService projectsStorageService,
            ProjectLogProvider auditLogProvider,
            ApplicationEventPublisher eventPublisher) {
        // Incoming and stored types are both ProjectModel. The key extractor is the project key,
        // which matches the map keys from findDbEntities.
        super(configurationService, ProjectModel.class, ProjectModel.class,
                ProjectModel::projectKey, ProjectModel::modified, false,
                auditLogProvider, eventPublisher);
        this.mapper = mapper;
        this.projectsStorageService = projectsStorageService;
    }

    @Override
    protected boolean isBootstrapEntity(ProjectModel entity) {
        // Bootstrap detection is delegated entirely to BootstrapEntityPredicate.
        return BootstrapEntityPredicate.isBootstrapProject(entity);
    }

    @Override
    protected ProjectEntityType getProjectEntityType() {
        return ProjectEntityType.PROJECT;
    }

    @Override
    protected String extractProjectKey(ProjectModel entity) {
        return entity.projectKey();
    }

    @Override
    protected Set<String> extractEntityNames(ProjectModel entity) {
        // A project names only itself, so its single entity name is its own key.
        return Set.of(entity.projectKey());
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.projects;
    }

    @Override
    protected void deleteEntity(ProjectModel entity) {
        projectsStorageService.deleteByKey(entity.projectKey());
    }

    @Override
    protected void createNotExisting(List<ProjectModel> notExistEntities, Map<String, ProjectModel> dbEntities) {
        // Each project is mapped to a storage entity and created with its own call, in list order.
        notExistEntities.forEach(project -> projectsStorageService.create(mapper.toEntity(project)));
    }

    @Override
    protected List<ProjectModel> updateExistingWithMerge(List<DbEntityWithFederationChange<ProjectModel>> existEntities) {
        return Collections.emptyList();
    }

    @Override
    protected void updateExisting(List<DbEntityWithFederationChange<ProjectModel>> existEntities) {
        if (!existEntities.isEmpty()) {
            // Each update stores the incoming model as received, not the db copy.
            existEntities.forEach(entity -> projectsStorageService.update(entity.getEntity()));
        }
    }

    @Override
    protected Map<String, ProjectModel> findDbEntities(List<ProjectModel> entities) {
        // Keys are collected into a set, so duplicates in the batch produce one lookup entry.
        Set<String> projectKeys = entities.stream()
                .map(ProjectModel::projectKey)
                .collect(Collectors.toSet());

        // The lookup uses the default request model restricted to these keys. Collectors.toMap
        // below throws if two returned projects share a key.
        List<ProjectModel> dbEntities = projectsStorageService.findPaginated(UserContextProjectsRequestModel.createDefault(), projectKeys);

        return dbEntities.stream()
                .collect(Collectors.toMap(ProjectModel::projectKey, Function.identity()));
    }
}
