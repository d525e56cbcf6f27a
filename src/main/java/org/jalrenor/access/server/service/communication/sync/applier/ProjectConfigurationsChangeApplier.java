/*
 * Applies a batch of project configuration changes received as a projectConfigurations sync
 * message. applyChange converts the payload to ProjectConfigChanges and passes its change list to
 * applyConfigurationChanges. That method processes each change in turn: it clears the
 * platform-admin caches for admin changes, invalidates the project, and runs the
 * ProjectPermissionApplier registered for the entity type. After all changes are applied, it
 * publishes one ProjectCacheChanges event that covers the whole batch. Appliers are indexed by
 * entity type once, in the constructor.
 */
package org.jalrenor.access.server.service.communication.sync.applier;

import java.util.Collection;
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
import org.jalrenor.access.server.service.projects.ProjectCacheChanges;
import org.jalrenor.access.server.service.projects.ProjectConfigChange;
import org.jalrenor.access.server.service.projects.ProjectConfigChangeType;
import org.jalrenor.access.server.service.projects.ProjectConfigChanges;
import org.jalrenor.access.server.service.projects.ProjectEntityType;
import org.jalrenor.access.server.service.projects.ProjectGroupService;
import org.jalrenor.access.server.service.projects.ProjectRepository;
import org.jalrenor.access.server.service.projects.ProjectUserService;
import org.jalrenor.app.server.service.communication.sync.SyncApplier;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.app.server.service.communication.sync.serializer.SyncDataConversionUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Apply coming project config changes locally.
 */
@Slf4j
@Component
public class ProjectConfigurationsChangeApplier implements SyncApplier {
    /**
     * Maps each entity type to its single applier. Changes whose entity type has no entry only get
     * a debug log.
     */
    private final Map<ProjectEntityType, ProjectPermissionApplier> permissionApplierMap;
    private final ProjectRepository projectRepository;
    private final ProjectUserService projectUserService;
    private final ProjectGroupService projectGroupService;
    private final ApplicationEventPublisher publisher;

    public ProjectConfigurationsChangeApplier(List<ProjectPermissionApplier> permissionsAppliers,
                                              ProjectRepository projectRepository,
                                              ProjectUserService projectUserService,
                                              ProjectGroupService projectGroupService,
                                              ApplicationEventPublisher publisher) {
        this.projectRepository = projectRepository;
        this.projectUserService = projectUserService;
        this.projectGroupService = projectGroupService;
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

        ProjectConfigChanges projectConfigChanges = SyncDataConversionUtils.convertData(data, ProjectConfigChanges.class);
        // A null or empty change list ends processing here, so no event is published for an empty
        // batch.
        if (CollectionUtils.isEmpty(projectConfigChanges.getChanges())) {
            log.debug("Got empty project changes event; skipping...");
            return;
        }
        applyConfigurationChanges(projectConfigChanges.getChanges());
    }

    /**
     * The method is public and repeats the empty check, because callers can reach it without going
     * through applyChange.
     */
    public void applyConfigurationChanges(Collection<ProjectConfigChange> changes) {
        log.debug("Applying change `{}`", changes);
        if (CollectionUtils.isEmpty(changes)) {
            log.debug("Empty project changes; skipping...");
            return;
        }
        // For each change the order is: platform-admin caches, then project invalidation, then the
        // permission applier, so the applier sees freshly invalidated caches. If one change
        // throws, later changes are not processed and no event is published.
        changes.forEach(change -> {
            invalidatePlatformAdminIfNeeded(change);
            projectRepository.invalidate(change.getProjectKey());
            Optional.ofNullable(permissionApplierMap.get(change.getEntityType()))
                    .ifPresentOrElse(
                            permissionApplier -> applyChange(change, permissionApplier),
                            () -> log.debug("Could not find appropriate applier for entity type `{}`", change.getEntityType())
                    );
        });
        // The cache event is published once, after every change has been applied, so listeners see
        // the permission state the whole batch produces.
        publishCacheInvalidationEvents(changes);
    }

    private void invalidatePlatformAdminIfNeeded(ProjectConfigChange change) {
        // invalidating the platform admin cache, if an admin is added or removed from a project
        if (change.getEntityType() == ProjectEntityType.ADMIN) {
            projectUserService.invalidatePlatformAdmins();
            projectGroupService.invalidatePlatformAdmins();
        }
    }

    /**
     * All changes are converted in their iteration order into a single event. For example, three
     * incoming changes give one ProjectCacheChanges holding three entries, each with its own
     * messageId.
     */
    private void publishCacheInvalidationEvents(Collection<ProjectConfigChange> changes) {
        List<ProjectCacheChange> cacheChanges = changes.stream()
                .map(this::convertToCacheChange)
                .toList();

        publisher.publishEvent(ProjectCacheChanges.builder()
                .changes(cacheChanges)
                .build());
    }

    /**
     * The messageId is a new random UUID for every converted change, so each entry can be told
     * apart even when two changes are equal.
     */
    private ProjectCacheChange convertToCacheChange(ProjectConfigChange projectConfigChange) {
        return ProjectCacheChange.builder()
                .projectKey(projectConfigChange.getProjectKey())
                .projectName(projectConfigChange.getProjectName())
                .type(toCacheChangeType(projectConfigChange.getType()))
                .entityType(projectConfigChange.getEntityType())
                .entityNames(projectConfigChange.getEntityNames())
                .messageId(UUID.randomUUID().toString())
                .build();
    }

    /**
     * Only REMOVE maps to a cache REMOVE. Every other change type is reported as UPSERT, even
     * where the switch below only logs it.
     */
    private ProjectCacheChangeType toCacheChangeType(ProjectConfigChangeType changeType) {
        if (changeType.equals(ProjectConfigChangeType.REMOVE)) {
            return ProjectCacheChangeType.REMOVE;
        }
        return ProjectCacheChangeType.UPSERT;
    }

    private void applyChange(ProjectConfigChange projectConfigChange, ProjectPermissionApplier projectPermissionApplier) {
        // UPSERT and REMOVE go to the matching applier handler with the project key and the entity
        // names. Any other type is logged as a warning and skipped, while the batch goes on.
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
        return AccessSyncChangeType.projectConfigurations;
    }
}
