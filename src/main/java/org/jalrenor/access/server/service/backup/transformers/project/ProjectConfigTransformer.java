package org.jalrenor.access.server.service.backup.transformers.project;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.compare.ComparableUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.service.backup.transformers.PlatformConfigTransformer;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigEntity;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@RequiredArgsConstructor
@Slf4j
public class ProjectConfigTransformer implements PlatformConfigTransformer {
    /**
     * Only entries whose config key starts with this prefix take part in the list import. All
     * other entries are left out of the list that the list overload returns.
     */
    private static final String PROJECTS_CONF_KEY = "projects.";

    /**
     * This transformer never claims a single entity. Its work happens only in the list overload of
     * transformForImport.
     */
    @Override
    public boolean shouldTransform(PlatformConfigEntity entity) {
        return false;
    }

    @Override
    public PlatformConfigEntity transformForExport(PlatformConfigEntity entity) {
        return null;
    }

    @Override
    public PlatformConfigEntity transformForImport(PlatformConfigEntity entity) {
        return null;
    }

    /**
     * Transforms all project entries for import/restore, scanning for duplicate resources
     * across projects. When a resource is pinned under two projects, it is removed from the
     * "default" project if that is one of them, otherwise from the alphabetically lowest
     * project name.
     */
    @Override
    public List<PlatformConfigEntity> transformForImport(List<PlatformConfigEntity> entities) {
        // A null or empty list is returned as given, so null stays null.
        if (CollectionUtils.isEmpty(entities)) {
            return entities;
        }

        int duplicateCount = 0;
        Map<String, String> projectNameToConfigKey = new HashMap<>();
        // Maps a (resource type, resource name) pair to the project that currently keeps it. The
        // entry moves to the current project when the resource is removed from the previous
        // holder, so later duplicates are compared against the project that still keeps it.
        Map<Pair<String, String>, String> resourceMap = new HashMap<>();

        // Filter and parse project configs
        List<ProjectEntity> projectEntities = filterAndParseProjectConfigs(entities, projectNameToConfigKey);

        // Process project resources to find and handle duplicates
        duplicateCount = processProjectResources(projectEntities, resourceMap, duplicateCount);

        // Logged at warn level even when the count is zero.
        log.warn("found  {} duplicated resources", duplicateCount);
        // Update and return project configs
        return updateAndReturnProjectConfigs(projectEntities, projectNameToConfigKey);
    }

    private List<ProjectEntity> filterAndParseProjectConfigs(List<PlatformConfigEntity> entities, Map<String, String> projectNameToConfigKey) {
        // An entry that fails to parse is logged and dropped, so that project is absent from the
        // result. The name-to-key map is filled as a side effect while the stream runs.
        return entities.stream()
                .filter(ent -> ent.getConfigKey().startsWith(PROJECTS_CONF_KEY))
                .map(entity -> {
                    try {
                        ProjectEntity project = JsonUtils.getInstance().readValue(entity.getConfig(), ProjectEntity.class);
                        projectNameToConfigKey.put(project.getName(), entity.getConfigKey());
                        return project;
                    } catch (Exception e) {
                        log.error("Failed to parse project configuration for project '{}'", entity.getConfigKey());
                        log.debug("Got exception: ", e);
                        // Returning null here, and we'll filter it out later
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Projects are visited in list order, so the order of the input decides which project is
     * recorded as the first one pinning a resource.
     */
    private int processProjectResources(List<ProjectEntity> projectEntities, Map<Pair<String, String>, String> resourceMap, int duplicateCount) {
        for (ProjectEntity project : projectEntities) {
            duplicateCount = processProject(project, resourceMap, duplicateCount, projectEntities);
        }
        return duplicateCount;
    }

    private int processProject(ProjectEntity project, Map<Pair<String, String>, String> resourceMap, int duplicateCount, List<ProjectEntity> projectEntities) {
        Map<String, ProjectResourcesEntity> projectResources = project.getResources();
        // A project with no resources map contributes nothing and is skipped.
        if (projectResources != null) {
            for (Map.Entry<String, ProjectResourcesEntity> projectResourceEntry : projectResources.entrySet()) {
                duplicateCount = processProjectResourceEntry(projectResourceEntry, project.getName(), resourceMap, duplicateCount, projectEntities);
            }
        }
        return duplicateCount;
    }

    private int processProjectResourceEntry(Map.Entry<String, ProjectResourcesEntity> projectResourceEntry, String projectName, Map<Pair<String, String>, String> resourceMap, int duplicateCount, List<ProjectEntity> projectEntities) {
        String resourceType = projectResourceEntry.getKey();
        Map<String, ProjectResourceEntity> projectResourceMap = projectResourceEntry.getValue().getResources();
        for (Map.Entry<String, ProjectResourceEntity> projectResource : List.copyOf(projectResourceMap.entrySet())) {
            duplicateCount = countDuplicates(projectResource, resourceType, projectName, resourceMap, duplicateCount, projectEntities);
        }
        return duplicateCount;
    }

    private int countDuplicates(Map.Entry<String, ProjectResourceEntity> projectResource, String resourceType, String projectName, Map<Pair<String, String>, String> resourceMap, int duplicateCount, List<ProjectEntity> projectEntities) {
        // The resource type is part of the key, so the same resource name under two types is not a
        // duplicate.
        Pair<String, String> resourceKey = Pair.of(resourceType, projectResource.getKey());
        if (!resourceMap.containsKey(resourceKey)) {
            resourceMap.put(resourceKey, projectName);
        } else {
            // Counts every extra occurrence. Three projects pinning one resource give a count of
            // 2.
            duplicateCount++;
            handleDuplicateResource(projectEntities, resourceType, projectResource, resourceMap, projectName);
        }
        return duplicateCount;
    }

    /**
     * Each result entity is rebuilt with only config and configKey; other fields of the input
     * entity are not carried over. The key is looked up by project name.
     */
    private List<PlatformConfigEntity> updateAndReturnProjectConfigs(List<ProjectEntity> projectEntities, Map<String, String> projectNameToConfigKey) {
        return projectEntities.stream()
                .map(project -> PlatformConfigEntity.builder()
                        .config(JsonUtils.getInstance().writeValueAsString(project))
                        .configKey(projectNameToConfigKey.get(project.getName()))
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * Determines which project loses the duplicated resource. If either the current project
     * or the original occupant of the resource is "default", the resource is removed from
     * "default". Otherwise the resource is removed from the lexicographically smaller
     * project name.
     */
    private void handleDuplicateResource(
            List<ProjectEntity> projectEntities,
            String resourceType,
            Map.Entry<String, ProjectResourceEntity> projectResource,
            Map<Pair<String, String>, String> resourceMap,
            String projectName) {

        Pair<String, String> resourceKey = Pair.of(resourceType, projectResource.getKey());
        // The match on "default" is exact and case-sensitive.
        if (projectName.equals("default")) {
            // Current project is "default": remove the resource from it
            removeResourceFromProject(projectEntities, resourceType, projectResource, projectName);
        } else if (resourceMap.get(resourceKey).equals("default")) {
            // The old location is "default": remove the resource from it
            removeResourceFromProject(projectEntities, resourceType, projectResource, "default");
            resourceMap.put(resourceKey, projectName);
        } else {
            // Remove the resource from the alphabetically smaller project.
            String projectToRemoveFrom = ComparableUtils.min(projectName, resourceMap.get(resourceKey));
            removeResourceFromProject(projectEntities, resourceType, projectResource, projectToRemoveFrom);
            if (!projectToRemoveFrom.equals(projectName)) {
                resourceMap.put(resourceKey, projectName);
            }
        }
    }

    private void removeResourceFromProject(List<ProjectEntity> projectEntities, String resourceType, Map.Entry<String, ProjectResourceEntity> projectResource, String projectName) {
        // Warns once for each removal.
        log.warn("Resource {} is duplicated, will be removed from project {}", projectResource.getKey(), projectName);
        // Only the first project with a matching name is changed. If no project has that name,
        // nothing is removed.
        projectEntities.stream()
                .filter(entity -> entity.getName().equals(projectName))
                .findFirst()
                .ifPresent(entity -> entity.getResources().get(resourceType).getResources().remove(projectResource.getKey()));
    }
}
