/*
 * Publishes project configuration change events through Spring's ApplicationEventPublisher. Each
 * public entry point builds ProjectConfigChange records: for one project, for each project sharing
 * a resource type, or for each project in a map. It then hands them to
 * publishConfigurationChanges. That method asks the enabled-entities helper whether the entity
 * type is enabled for the set of affected project keys. It then either publishes one
 * ProjectConfigChanges event holding the whole batch or drops it. The v2Only flag is read from the
 * helper when each change is built, except in the share-with-all path, which sets it to true.
 */
package org.jalrenor.access.server.service.projects;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ProjectsV2ConfigChangeDispatcher {
    private final ApplicationEventPublisher publisher;
    private final ProjectV2EnabledEntitiesUtils enabledEntities;

    public ProjectsV2ConfigChangeDispatcher(ApplicationEventPublisher publisher, ProjectV2EnabledEntitiesUtils enabledEntities) {
        this.publisher = publisher;
        this.enabledEntities = enabledEntities;
    }

    /**
     * Convenience method to publish a configuration change for a single project.
     *
     * @param projectKey The entities' project key, used to check if the entity type is enabled.
     * @param changeType The change type to publish.
     */
    public void publishConfigurationChange(
            String projectKey, ProjectConfigChangeType changeType, ProjectEntityType entityType, Set<String> data) {
        // The given set is used unchanged as the entity names of a single change.
        publishConfigurationChanges(List.of(
                ProjectConfigChange.builder()
                        .projectKey(projectKey)
                        .type(changeType)
                        .v2Only(enabledEntities.isV2Only())
                        .entityType(entityType)
                        .entityNames(data)
                        .build()
        ), entityType);
    }

    /**
     * Method to publish a configuration change for multiple projects.
     * This method is used when a configuration change affects multiple projects
     * @param resourceTypeToProject A map of resource type to a set of project keys
     * @param changeType The change type to publish.
     */
    public void refreshShareProjectsByType(Map<String, Set<String>> resourceTypeToProject,
            ProjectConfigChangeType changeType) {
        // The map is flattened into one change per project key. For example, {"typeA": {"p1",
        // "p2"}} yields two changes, for p1 and p2, each with entity names {"typeA"}.
        List<ProjectConfigChange> projectConfigChanges = resourceTypeToProject.entrySet().stream()
                .flatMap(entry -> {
                    String resourceType = entry.getKey();
                    Set<String> projectKeys = entry.getValue();
                    return projectKeys.stream()
                            .map(projectKey -> ProjectConfigChange.builder()
                                    .projectKey(projectKey)
                                    .type(changeType)
                                    .entityType(ProjectEntityType.SHARED_RESOURCE)
                                    .entityNames(Set.of(resourceType))
                                    .v2Only(enabledEntities.isV2Only())
                                    .build());
                })
                .toList();
        publishConfigurationChanges(projectConfigChanges, ProjectEntityType.SHARED_RESOURCE);
    }

    public void refreshProjectResourceTypes(Map<String, Set<String>> projectResourceTypes,
            ProjectConfigChangeType changeType,
            ProjectEntityType entityType) {
        List<ProjectConfigChange> projectChanges = projectResourceTypes.entrySet().stream()
                .map(entry -> {
                    String projectKey = entry.getKey();
                    return ProjectConfigChange.builder()
                            .projectKey(ProjectUtils.resolveProjectKey(projectKey))
                            .type(changeType)
                            .entityType(entityType)
                            .entityNames(entry.getValue())
                            .v2Only(enabledEntities.isV2Only())
                            .build();
                })
                .toList();

        publishConfigurationChanges(projectChanges, entityType);
    }

    public void refreshProjectResourceTypesShareWithAll() {
        // The change has no project key or entity names set. Its v2Only flag is forced to true
        // instead of being read from the helper.
        publishConfigurationChange(ProjectConfigChange.builder()
                .v2Only(true)
                .entityType(ProjectEntityType.SHARE_WITH_ALL_RESOURCE)
                .type(ProjectConfigChangeType.UPSERT)
                .build());
    }


    /**
     * Publishes a configuration change event, unless the entity type is not enabled for the affected projects.
     */
    public void publishConfigurationChanges(List<ProjectConfigChange> projectConfigChanges, ProjectEntityType entityType) {
        // The whole batch gets a single check. Project keys are gathered into a set, so duplicates
        // collapse, and a failed check drops every change. An empty list passes an empty key set
        // to the check.
        if (!enabledEntities.isEnabled(entityType, projectConfigChanges
                .stream().map(ProjectConfigChange::getProjectKey).collect(Collectors.toSet()))) {
            log.debug("Skipping configuration change event for entity type `{}` as it is not enabled", entityType);
            return;
        }
        // All changes travel in one event, so listeners receive the batch together.
        publisher.publishEvent(ProjectConfigChanges.builder().changes(projectConfigChanges).build());
    }

    public void publishConfigurationChange(ProjectConfigChange projectConfigChange) {
        // The entity type for the enabled check is taken from the change itself.
        publishConfigurationChanges(List.of(projectConfigChange), projectConfigChange.getEntityType());
    }
}
