package org.jalrenor.access.server.service.backup.migration.v52;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import org.jalrenor.access.server.service.projects.ProjectResourceModel;

/**
 * Re-aligns project resources in the import JSON.
 * Projects are parsed into {@link ProjectEntity}, their resources are cleaned and de-duplicated,
 * and the resulting project_resources value is derived from the {@link Map} representation of
 * {@link ProjectResourceModel}.
 */
@Slf4j
public class V52AlignProjectResources implements JsonConfigConverter {

    private static final String PROJECT_RESOURCES = "project_resources";

    /**
     * Null fields are left out, so the resource maps carry no null-valued keys.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
        .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    @Override
    public void convert(JsonConfig config) {
        // Parse project entities from the import JSON
        List<ProjectEntity> projects = ProjectsMigrationUtils.getProjects(config);
        // With no projects, any existing project_resources value is left as it is.
        if (projects.isEmpty()) {
            return;
        }

        // Extract valid project keys for cross-reference validation
        Set<String> validProjectKeys = projects.stream()
            .map(ProjectEntity::getProjectKey)
            .collect(Collectors.toSet());

        // Extract resources from all projects
        List<ProjectResourceModel> resources = extractResources(projects, validProjectKeys);

        // Remove duplicates
        removeDuplicateResources(resources, true);  // default project first
        // Default-project copies are handled first, against any non-default copy. The second pass
        // compares only non-default projects with each other.
        removeDuplicateResources(resources, false); // then non-default projects

        // If nothing is left, the existing project_resources value is not overwritten.
        if (resources.isEmpty()) {
            return;
        }

        // Convert to expected format and add to config
        TypeReference<Map<String, Object>> mapTypeRef = new TypeReference<>() {};
        List<Map<String, Object>> resourceMaps = resources.stream()
            .map(r -> objectMapper.convertValue(r, mapTypeRef))
            .collect(Collectors.toList());

        // Replaces any project_resources already present in the config.
        config.set(PROJECT_RESOURCES, resourceMaps);
    }

    /**
     * Extract and clean all resources from projects.
     * Traverse direct resources from project.resources
     */
    private List<ProjectResourceModel> extractResources(List<ProjectEntity> projects, Set<String> validProjectKeys) {
        List<ProjectResourceModel> result = new ArrayList<>();

        for (ProjectEntity project : projects) {
            if (project.getResources() == null) continue;

            for (Map.Entry<String, ProjectResourcesEntity> typeEntry : project.getResources().entrySet()) {
                extractResourcesForType(result, typeEntry, project.getProjectKey(), validProjectKeys);
            }
        }

        return result;
    }

    /**
     * Extract resources for a specific type.
     */
    private void extractResourcesForType(List<ProjectResourceModel> result,
                                        Map.Entry<String, ProjectResourcesEntity> typeEntry,
                                        String projectKey,
                                        Set<String> validProjectKeys) {
        String resourceType = typeEntry.getKey();
        ProjectResourcesEntity typeEntity = typeEntry.getValue();

        if (typeEntity == null || typeEntity.getResources() == null) {
            return;
        }

        for (ProjectResourceEntity resourceEntity : typeEntity.getResources().values()) {
            // A resource with a null or empty environment set is dropped and never reaches
            // project_resources.
            if (!hasEnvironments(resourceEntity)) {
                log.info("[MIGRATION] Resource '{}' has no environments. Skipping.", resourceEntity.getResourceName());
                continue;
            }

            // Must run before normalizeReadOnlyShare, which decides using the cleaned set. A
            // resource whose shares were all invalid loses its read-only flag.
            Set<String> validShared = cleanInvalidSharedProjects(resourceEntity, validProjectKeys);
            boolean readOnlyShare = normalizeReadOnlyShare(resourceEntity, validShared);

            result.add(ProjectResourceModel.builder()
                .type(resourceType)
                .name(resourceEntity.getResourceName())
                .projectKey(projectKey)
                .autoShare(resourceEntity.isSharedWithAllProjects())
                .readOnlyShare(readOnlyShare)
                .environments(resourceEntity.getEnvironments())
                .sharedWithProjects(validShared)
                .build());
        }
    }

    /**
     * Check if resource has valid environments.
     */
    private boolean hasEnvironments(ProjectResourceEntity entity) {
        return entity.getEnvironments() != null && !entity.getEnvironments().isEmpty();
    }

    /**
     * Clean shared projects list by removing invalid project keys.
     */
    private Set<String> cleanInvalidSharedProjects(ProjectResourceEntity entity, Set<String> validProjectKeys) {
        Set<String> sharedWith = entity.getSharedWithProjects();
        if (sharedWith == null || sharedWith.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> valid = sharedWith.stream()
            .filter(validProjectKeys::contains)
            .collect(Collectors.toSet());

        Set<String> removed = new HashSet<>(sharedWith);
        removed.removeAll(valid);
        if (!removed.isEmpty()) {
            log.warn("[MIGRATION] Resource '{}': removing invalid shared project(s): {}", entity.getResourceName(), removed);
        }

        return valid;
    }

    /**
     * Normalize readOnlyShare flag.
     * If readOnlyShare is true but resource is not actually shared, set readOnlyShare to false.
     */
    private boolean normalizeReadOnlyShare(ProjectResourceEntity entity, Set<String> validShared) {
        if (!entity.isSharedReadOnly()) {
            return false;
        }

        // Auto-share counts as a share even when no single project is left.
        boolean hasShares = entity.isSharedWithAllProjects() || !validShared.isEmpty();
        if (!hasShares) {
            log.info("[MIGRATION] Resource '{}': readOnlyShare=true but no shares. Normalizing to false.", entity.getResourceName());
            return false;
        }

        return true;
    }

    /**
     * Remove duplicate resources (same name+type):
     * - A default project resource is removed when the same resource exists in a non-default project
     * - Among non-default projects, the copy in the alphabetically first project is removed
     *
     * @param resources List of resources to process
     * @param isDefaultProject If true, process default project resources. If false, process non-default.
     */
    private void removeDuplicateResources(List<ProjectResourceModel> resources, boolean isDefaultProject) {
        List<ProjectResourceModel> toRemove = new ArrayList<>();
        Map<Pair<String, String>, ProjectResourceModel> markedForRemoval = new HashMap<>();

        for (ProjectResourceModel resource : resources.stream()
                .filter(r -> isDefaultProject == r.projectKey().equals("default"))
                .toList()) {

            Pair<String, String> key = Pair.of(resource.name(), resource.type());

            // Check if duplicate exists elsewhere
            boolean existsElsewhere = resources.stream()
                .filter(r -> !r.projectKey().equals("default")
                    && (isDefaultProject || !r.projectKey().equals(resource.projectKey())))
                .anyMatch(r -> r.name().equals(resource.name()) && r.type().equals(resource.type()));

            if (!existsElsewhere) {
                continue;
            }

            // Per name+type, one copy is kept as the removal candidate: the one with the
            // alphabetically first project key. Example: copies in "b", "a", "c" in that order.
            // "b" is marked, then replaced by "a"; "c" loses to "a". Only the "a" copy is removed
            // and "b" and "c" both remain.
            if (!markedForRemoval.containsKey(key)) {
                toRemove.add(resource);
                markedForRemoval.put(key, resource);
            } else if (ComparableUtils.min(markedForRemoval.get(key).projectKey(), resource.projectKey())
                    .equals(resource.projectKey())) {
                // Compare with previously marked for removal
                // MIN gives alphabetically first - if that's the CURRENT resource, remove it
                // Otherwise keep the PREVIOUS one (already marked for removal)
                toRemove.add(resource);
                // The earlier candidate is taken out of toRemove, so exactly one copy per key is
                // removed in a pass.
                toRemove.remove(markedForRemoval.get(key));
                markedForRemoval.remove(key);
                markedForRemoval.put(key, resource);
            }
        }

        if (!toRemove.isEmpty()) {
            toRemove.forEach(r -> log.warn("[MIGRATION] Removing duplicate resource '{}' ({}), project '{}'",
                r.name(), r.type(), r.projectKey()));
            // Removal happens only after the scan, so the existence checks above always see the
            // full list.
            resources.removeAll(toRemove);
        }
    }

}
