/*
 * Applies one project configuration change received as a projectConfiguration sync message.
 * applyChange converts the payload to a ProjectConfigChange, invalidates the cached project, and
 * then calls applyConfigurationChange. That method hands the change to the
 * ProjectPermissionApplier registered for its entity type and then publishes a ProjectCacheChange
 * event. The appliers are indexed once, in the constructor, by the entity type each one reports.
 */
package org.jalrenor.access.server.service.communication.sync.applier;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.access.server.service.communication.sync.applier.project.ProjectPermissionApplier;
import org.jalrenor.access.server.service.projects.ProjectCacheChange;
import org.jalrenor.access.server.service.projects.ProjectCacheChangeType;
import org.jalrenor.access.server.service.projects.ProjectConfigChange;
import org.jalrenor.access.server.service.projects.ProjectConfigChangeType;
import org.jalrenor.access.server.service.projects.ProjectEntityType;
import org.jalrenor.access.server.service.projects.ProjectRepository;
import org.jalrenor.app.server.service.communication.sync.SyncApplier;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.app.server.service.communication.sync.serializer.SyncDataConversionUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Apply coming project config changes locally.
 */
@Slf4j
@Component
@Deprecated(since = "7.17.3")
public class ProjectConfigurationChangeApplier implements SyncApplier {
    /**
     * Holds one applier per entity type. Entity types with no applier are skipped at apply time.
     */
    private final Map<ProjectEntityType, ProjectPermissionApplier> permissionApplierMap;
    private final ProjectRepository projectRepository;
    private final ApplicationEventPublisher publisher;

    public ProjectConfigurationChangeApplier(List<ProjectPermissionApplier> permissionsAppliers,
                                             ProjectRepository projectRepository,
                                             ApplicationEventPublisher publisher) {
        this.projectRepository = projectRepository;
        this.publisher = publisher;
        // Collectors.toMap throws IllegalStateException on duplicate keys, so two appliers that
        // report the same entityType make construction fail.
        permissionApplierMap = permissionsAppliers.stream()
                .collect(Collectors.toMap(
                        ProjectPermissionApplier::entityType,
                        Function.identity()));
    }

    @Override
    public void applyChange(Object data) {
        log.debug("Sync event `{}`", data);
        ProjectConfigChange projectConfigChange = SyncDataConversionUtils.convertData(data, ProjectConfigChange.class);
        // The project is invalidated before the permission applier runs, so that any project
        // lookups it makes reload current data.
        projectRepository.invalidate(projectConfigChange.getProjectKey());
        applyConfigurationChange(projectConfigChange);
    }

    /**
     * This method is public and does not invalidate the project repository, so a direct caller
     * gets the permission update and the cache event without that invalidation.
     */
    public void applyConfigurationChange(ProjectConfigChange projectConfigChange) {
        log.debug("Applying change `{}`", projectConfigChange);

        // A missing applier is only logged at debug level, and the cache-change event below is
        // still published.
        Optional.ofNullable(permissionApplierMap.get(projectConfigChange.getEntityType()))
                .ifPresentOrElse(
                        permissionApplier -> applyChange(projectConfigChange, permissionApplier),
                        () -> log.debug("Could not find appropriate applier for entity type `{}`", projectConfigChange.getEntityType())
                );
        // The event is published after the permission applier returns. If the applier throws, the
        // exception propagates and no event is sent.
        notifyCacheChanges(projectConfigChange);
    }

    private void notifyCacheChanges(ProjectConfigChange projectConfigChange) {
        // Each event gets a fresh random UUID as its messageId, so two events built from equal
        // changes still have different ids.
        publisher.publishEvent(ProjectCacheChange.builder()
                .projectKey(projectConfigChange.getProjectKey())
                .projectName(projectConfigChange.getProjectName())
                .type(toCacheChangeType(projectConfigChange.getType()))
                .entityType(projectConfigChange.getEntityType())
                .entityNames(projectConfigChange.getEntityNames())
                .messageId(UUID.randomUUID().toString())
                .build()
        );
    }

    /**
     * Only REMOVE maps to a cache REMOVE. Every other change type, including ones the switch below
     * only logs, is reported as UPSERT.
     */
    private ProjectCacheChangeType toCacheChangeType(ProjectConfigChangeType changeType) {
        if (changeType.equals(ProjectConfigChangeType.REMOVE)) {
            return ProjectCacheChangeType.REMOVE;
        }
        return ProjectCacheChangeType.UPSERT;
    }

    private void applyChange(ProjectConfigChange projectConfigChange, ProjectPermissionApplier projectPermissionApplier) {
        // UPSERT and REMOVE each go to the matching handler with the project key and the entity
        // names. Any other type is logged as a warning and has no effect on permissions.
        switch (projectConfigChange.getType()) {
            case UPSERT -> projectPermissionApplier.handleUpsertChange(projectConfigChange.getProjectKey(), projectConfigChange.getEntityNames());
            case REMOVE ->
                    projectPermissionApplier.handleRemoveChange(projectConfigChange.getProjectKey(), projectConfigChange.getEntityNames());
            default ->
                    log.warn("Unknown config change type: {}; skipping", projectConfigChange.getType());
        }
    }

    @Override
    public SyncChangeType getType() {
        return AccessSyncChangeType.projectConfiguration;
    }

}
