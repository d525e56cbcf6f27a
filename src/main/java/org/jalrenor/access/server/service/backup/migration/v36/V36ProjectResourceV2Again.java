/*
 * Flattens the resources of the project entities that ProjectsMigrationUtils extracts into one
 * list of resource models, drops resources whose name and type also occur in another project, and
 * writes the rest back under project_resources as plain maps. Two removal passes shrink the same
 * list: the first looks at resources of the "default" project, the second at those of other
 * projects. When no project holds a resource, the config is left unchanged.
 */
package org.jalrenor.access.server.service.backup.migration.v36;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.compare.ComparableUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.service.backup.migration.ProjectsMigrationUtils;
import org.jalrenor.access.server.service.db.mappers.ProjectV2ResourcesMapper;
import org.jalrenor.access.server.service.projects.ProjectResourceModel;
import org.mapstruct.factory.Mappers;

/**
 * Rebuilds the project resources from the project entities, dropping resources that are duplicated across projects.
 */
@Slf4j
public class V36ProjectResourceV2Again implements JsonConfigConverter {
    private static final ProjectV2ResourcesMapper mapper = Mappers.getMapper(ProjectV2ResourcesMapper.class);
    private final ObjectMapper objectMapper = new ObjectMapper();
    private static final String PROJECT_RESOURCES = "project_resources";

    @Override
    public void convert(JsonConfig config) {
        // The removal passes shrink this list in place, so it is built with collect rather than
        // the toList call used for the output.
        List<ProjectResourceModel> projectResources = ProjectsMigrationUtils
                .extractProjectEntities(config, this::extractProjectResources)
                .stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        if (projectResources.isEmpty()) {
            return;
        }

        removeDuplicateResources(projectResources, true);
        removeDuplicateResources(projectResources, false);

        // config.set replaces the whole project_resources entry with these Jackson-converted maps.
        List<Map> existingResources = projectResources
                .stream()
                .map(x -> objectMapper.convertValue(x, Map.class))
                .toList();
        config.set(PROJECT_RESOURCES, existingResources);
    }

    /**
     * Maps each resource of one project to a model that carries the project's key and takes as its
     * type the key of the resources map it sits under; a null resources map gives an empty list.
     */
    public List<ProjectResourceModel> extractProjectResources(ProjectEntity project) {
        List<ProjectResourceModel> resourceModels = new ArrayList<>();
        Map<String, ProjectResourcesEntity> resourcesEntities = project.getResources();
        if (resourcesEntities != null) {
            for (var resourcesEntity : resourcesEntities.entrySet()) {
                Map<String, ProjectResourceEntity> resources = resourcesEntity.getValue().getResources();
                for (ProjectResourceEntity resourceEntity : resources.values()) {
                    resourceModels.add(mapper.toModel(resourceEntity)
                            .toBuilder()
                            .projectKey(project.getProjectKey())
                            .type(resourcesEntity.getKey())
                            .environments(resourceEntity.getEnvironments())
                            .build());
                }
            }
        }
        return resourceModels;
    }

    /**
     * Queues at most one resource per name and type pair, then removes the queued ones. With
     * isDefaultProject true it checks "default" resources against all non-default projects; with
     * false it checks non-default resources against other non-default projects. Null project keys,
     * names or types throw NullPointerException.
     */
    private void removeDuplicateResources(List<ProjectResourceModel> projectResources, Boolean isDefaultProject) {
        List<ProjectResourceModel> resourcesToRemove = new ArrayList<>();
        Map<Pair<String, String>, ProjectResourceModel> markedForRemoval = new HashMap<>();
        for (ProjectResourceModel resource : projectResources.stream().filter(x -> isDefaultProject == x.projectKey().equals("default")).toList()) {
            Pair<String, String> key = Pair.of(resource.name(), resource.type());
            // A match needs the same name and the same type; the resource is never compared with
            // itself, because the filter drops its own project.
            if (projectResources.stream()
                    .filter(x -> !x.projectKey().equals("default") && (isDefaultProject || !x.projectKey().equals(resource.projectKey())))
                    .anyMatch(r -> r.name().equals(resource.name()) &&
                            r.type().equals(resource.type()))) {
                if (!markedForRemoval.containsKey(key)) {
                    resourcesToRemove.add(resource);
                    markedForRemoval.put(key, resource);
                } else {
                    // Among flagged copies of one pair, the queued one is the copy with the
                    // lexicographically smallest project key, and a later copy wins a tie: copies
                    // in alpha and beta queue alpha in either order.
                    if (ComparableUtils.min(markedForRemoval.get(key).projectKey(), resource.projectKey())
                            .equals(resource.projectKey())) {
                        resourcesToRemove.add(resource);
                        resourcesToRemove.remove(markedForRemoval.get(key));
                        markedForRemoval.remove(key);
                        markedForRemoval.put(key, resource);
                    }
                }
            }
        }
        if (!resourcesToRemove.isEmpty()) {
            resourcesToRemove.forEach(proj -> log.error("Removing duplicate resource name {}, type {}, project key {} ", proj.name(), proj.type(), proj.projectKey()));
            projectResources.removeAll(resourcesToRemove);
        }
    }
}
