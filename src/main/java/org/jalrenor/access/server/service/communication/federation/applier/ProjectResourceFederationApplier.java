package org.jalrenor.access.server.service.communication.federation.applier;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Generated;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.audit.security.providers.ProjectResourceEventLogProvider;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.ProjectResourcesStorage;
import org.jalrenor.access.server.service.projects.ProjectEntityType;
import org.jalrenor.access.server.service.projects.ProjectResourceModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
/**
 * Federation applier for project resources.
 *
 * <p>Resources are identified by the composite key: projectKey:type:name
 */
public class ProjectResourceFederationApplier extends BaseProjectFederationApplier<ProjectResourceModel> {
    @Generated
    private static final Logger log = LoggerFactory.getLogger(ProjectResourceFederationApplier.class);
    private final ProjectResourcesStorage projectResourcesStorage;

    public ProjectResourceFederationApplier(
            AccessInternalConfigurationService configurationService,
            ProjectResourcesStorage projectResourcesStorage,
            ProjectResourceEventLogProvider auditLogProvider,
            ApplicationEventPublisher eventPublisher) {
        super(configurationService, ProjectResourceModel.class, ProjectResourceModel.class,
                resource -> resource.projectKey() + ":" + resource.type() + ":" + resource.name(),
                ProjectResourceModel::modified, false, auditLogProvider, eventPublisher);
        this.projectResourcesStorage = projectResourcesStorage;
    }

    @Override
    protected ProjectEntityType getProjectEntityType() {
        return ProjectEntityType.RESOURCE;
    }

    @Override
    protected String extractProjectKey(ProjectResourceModel entity) {
        return entity.projectKey();
    }

    @Override
    protected Set<String> extractEntityNames(ProjectResourceModel entity) {
        return Set.of(entity.name());
    }

    @Override
    protected void deleteEntity(ProjectResourceModel entity) {
        projectResourcesStorage.delete(entity.projectKey(), ResourceType.fromKey(entity.type()), entity.name());
    }

    @Override
    protected void createNotExisting(List<ProjectResourceModel> notExistEntities, Map<String, ProjectResourceModel> dbEntities) {
        Map<String, List<ProjectResourceModel>> byProjectKey = notExistEntities.stream()
                .collect(Collectors.groupingBy(ProjectResourceModel::projectKey));
        byProjectKey.forEach(projectResourcesStorage::createFederatedBatch);
    }

    @Override
    protected void updateExisting(List<DbEntityWithFederationChange<ProjectResourceModel>> existEntities) {
        if (existEntities.isEmpty()) {
            log.debug("No existing project resources to update.");
            return;
        }
        
        Map<String, List<DbEntityWithFederationChange<ProjectResourceModel>>> byProject = existEntities.stream()
                .collect(Collectors.groupingBy(change -> change.getEntity().projectKey()));
        
        byProject.forEach((projectKey, changes) -> {
            List<ProjectResourceModel> resources = changes.stream()
                    .map(DbEntityWithFederationChange::getEntity)
                    .toList();
            projectResourcesStorage.updateFederatedBatch(projectKey, resources);
        });
    }

    @Override
    protected List<ProjectResourceModel> updateExistingWithMerge(List<DbEntityWithFederationChange<ProjectResourceModel>> existEntities) {
        return List.of();
    }

    @Override
    protected Map<String, ProjectResourceModel> findDbEntities(List<ProjectResourceModel> entities) {
        Map<String, List<ProjectResourceModel>> resourceModelByProjectKey = entities.stream()
                .collect(Collectors.groupingBy(ProjectResourceModel::projectKey));
        
        return resourceModelByProjectKey.entrySet().stream()
                .flatMap(entry -> {
                    String projectKey = entry.getKey();

                    Set<String> resourceKeys = entry.getValue().stream()
                            .map(rsrc -> rsrc.projectKey() + ":" + rsrc.type() + ":" + rsrc.name())
                            .collect(Collectors.toSet());

                    List<ProjectResourceModel> dbResources = projectResourcesStorage.getByProjectKey(projectKey);
                    return dbResources.stream()
                            .filter(dbResource -> resourceKeys.contains(getResourceKey(dbResource)));
                })
                .collect(Collectors.toMap(
                        this::getResourceKey,
                        Function.identity()));
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.projectResources;
    }

    /**
     * Generates composite key for a resource: projectKey:type:name
     */
    private String getResourceKey(ProjectResourceModel resource) {
        return resource.projectKey() + ":" + resource.type() + ":" + resource.name();
    }
}
