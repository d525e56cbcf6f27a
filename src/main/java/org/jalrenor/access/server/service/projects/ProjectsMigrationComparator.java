/*
 * Compares the data that V1 and V2 hold for the same project and reports differences only through
 * the log, as a migration check. Projects and roles are first tested for equality. Only when they
 * differ is a field-level diff computed, with each differing field logged as a warning showing the
 * V1 value and the V2 value. Resources are maps from resource type to a map of resources keyed by
 * resource key. The V1 side is walked type by type and key by key, comparing matching entries, and
 * then V2 is scanned for resource types missing from V1. Passing isShare as false makes the
 * resource comparison ignore the sharing fields.
 */
package org.jalrenor.access.server.service.projects;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.builder.DiffResult;
import org.jalrenor.access.server.model.project.DiffFunctionsImpl;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.entity.BuilderUtils;
import org.jalrenor.access.util.DiffUtils;
import org.jalrenor.common.config.diff.DataDiff;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.common.config.diff.DiffMerger;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ProjectsMigrationComparator {
    /**
     * This one instance serves getDiffs for both projects and roles. Resource comparisons use
     * DiffUtils instead.
     */
    private final DiffFunctions diffFunctions = new DiffFunctionsImpl();

    public void compareProjects(ProjectEntity projectV1, ProjectEntity projectV2) {
        // Equal entities skip the more costly field-level diff entirely.
        if (Objects.equals(projectV1, projectV2)) {
            log.debug("[PROJECT V2] no difference found between project v1 and v2 entities for key '{}'", projectV1.getProjectKey());
            return;
        }
        List<DataDiff<?>> diffs = getDiffs(projectV1, projectV2, ProjectEntity.class);
        // The entities can be unequal while the diff finds no field difference, and that case is
        // logged at debug level only.
        if (!diffs.isEmpty()) {
            for (DataDiff<?> d : diffs) {
                log.warn("[PROJECT V2] Diff for projectKey '{}': [fieldName: {}, V1 value: {}, V2 value: {}]",
                        projectV1.getProjectKey(), d.getFieldName(), d.getOldValue(), d.getNewValue());
            }
        } else {
            log.debug("[PROJECT V2] no difference found between project v1 and v2 entities for key '{}'", projectV1.getProjectKey());
        }
    }

    public void compareRoles(RoleEntity roleV1, RoleEntity roleV2) {
        if (Objects.equals(roleV1, roleV2)) {
            log.debug("[PROJECT V2] no difference found between role v1 and v2 for role name: {}", roleV1.getName());
            return;
        }
        List<DataDiff<?>> diffs = getDiffs(roleV1, roleV2, RoleEntity.class);
        if (!diffs.isEmpty()) {
            for (DataDiff<?> d : diffs) {
                log.warn("[PROJECT V2] Diff for role name '{}': [fieldName: {}, V1 value: {}, V2 value: {}]",
                        roleV2.getName(), d.getFieldName(), d.getOldValue(), d.getNewValue());
            }
        } else {
            log.debug("[PROJECT V2] no difference found between roles v1 and v2 entities for key '{}'", roleV1.getName());
        }
    }

    public void compareProjectResources(Map<String, ProjectResourcesEntity> v1Resources, Map<String, ProjectResourcesEntity> v2Resources) {
        // The two-argument form compares with isShare set to true, so differences in sharing are
        // reported.
        compareProjectResources(v1Resources, v2Resources, true);
    }

    public void compareProjectResources(Map<String, ProjectResourcesEntity> v1Resources, Map<String, ProjectResourcesEntity> v2Resources, boolean isShare) {
        // A null on both sides returns quietly, and a null on one side logs the other side's
        // contents and returns. Because of this, the later steps can rely on both maps being
        // non-null.
        if (bothResourcesAreNull(v1Resources, v2Resources) || handleNullResources(v1Resources, v2Resources)) {
            return;
        }
        compareResourceTypes(v1Resources, v2Resources, isShare);
        checkMissingResourceTypesInV1(v1Resources, v2Resources);
    }

    private boolean bothResourcesAreNull(Map<String, ProjectResourcesEntity> v1Resources, Map<String, ProjectResourcesEntity> v2Resources) {
        if (v1Resources == null && v2Resources == null) {
            log.debug("[PROJECT V2] Both v1Resources and v2Resources are null, no differences found.");
            return true;
        }
        return false;
    }

    private boolean handleNullResources(Map<String, ProjectResourcesEntity> v1Resources, Map<String, ProjectResourcesEntity> v2Resources) {
        if (v1Resources == null) {
            log.error("[PROJECT V2] v1Resources is null");
            // The non-null side is listed so that the data absent from the other side is visible
            // in the log.
            logResourceDetails(v2Resources, "v2Resources");
            return true;
        }
        if (v2Resources == null) {
            log.error("[PROJECT V2] v2Resources is null");
            logResourceDetails(v1Resources, "v1Resources");
            return true;
        }
        return false;
    }

    private void logResourceDetails(Map<String, ProjectResourcesEntity> resources, String resourcesName) {
        resources.forEach((resourceType, resourcesEntity) -> {
            // The resource keys are joined with ", ". For example, keys a and b log as "a, b".
            log.warn("[PROJECT V2] {} contains resource type: {} with keys: {}",
                    resourcesName, resourceType, String.join(", ", resourcesEntity.getResources().keySet()));
        });
    }

    private void compareResourceTypes(Map<String, ProjectResourcesEntity> v1Resources, Map<String, ProjectResourcesEntity> v2Resources, boolean isShare) {
        // The walk is driven by the V1 keys. Types that exist only in V2 are reported later by
        // checkMissingResourceTypesInV1.
        for (String key : v1Resources.keySet()) {
            ProjectResourcesEntity v1ResourcesEntity = v1Resources.get(key);
            ProjectResourcesEntity v2ResourcesEntity = v2Resources.get(key);
            if (v2ResourcesEntity == null) {
                log.warn("[PROJECT V2] Resource '{}' is missing in v2", key);
                continue;
            }
            compareResourceEntities(key, v1ResourcesEntity, v2ResourcesEntity, isShare);
        }
    }

    private void compareResourceEntities(String resourceType, ProjectResourcesEntity v1ResourcesEntity, ProjectResourcesEntity v2ResourcesEntity, boolean isShare) {
        // This walk is also driven by V1, so within a type present on both sides, resource keys
        // found only in V2 are not logged here.
        for (String resourceKey : v1ResourcesEntity.getResources().keySet()) {
            ProjectResourceEntity v1Resource = v1ResourcesEntity.getResources().get(resourceKey);
            ProjectResourceEntity v2Resource = v2ResourcesEntity.getResources().get(resourceKey);
            if (v2Resource == null) {
                log.warn("[PROJECT V2] Resource '{}' is missing in v2 map for key '{}'", resourceKey, resourceType);
                continue;
            }
            compareIndividualResources(resourceType, resourceKey, v1Resource, v2Resource, isShare);
        }
    }

    private void compareIndividualResources(String resourceType, String resourceKey, ProjectResourceEntity v1Resource, ProjectResourceEntity v2Resource, boolean isShare) {
        if (Objects.equals(v1Resource, v2Resource)) {
            log.debug("[PROJECT V2] no difference found for resource '{}' of resource type '{}'", resourceKey, resourceType);
        return;
        }

        ProjectResourceEntity updatedV1 = v1Resource;
        ProjectResourceEntity updatedV2 = v2Resource;

        // When sharing is not being compared, both sides are rebuilt with their shared-project
        // list cleared and the read-only and share-with-all flags set to false. For example, V1
        // shared with [p1] and V2 shared with [] then produce no diff.
        if (!isShare) {
            updatedV1 = v1Resource.toBuilder()
                    .clearSharedWithProjects()
                    .sharedReadOnly(false)
                    .sharedWithAllProjects(false)
                    .build();
            updatedV2 = v2Resource.toBuilder()
                    .clearSharedWithProjects()
                    .sharedReadOnly(false)
                    .sharedWithAllProjects(false)
                    .build();
        }

        // Each returned DataDiff holds the field name, the V1 value as the old value and the V2
        // value as the new value.
        List<DataDiff<?>> diffs = DiffUtils.getDataDiff(updatedV1, updatedV2);
        if (!diffs.isEmpty()) {
            logResourceDifferences(resourceType, resourceKey, diffs);
        } else {
            log.debug("[PROJECT V2] no difference found for resource '{}' of resource type '{}'", resourceKey, resourceType);
        }
    }

    private void logResourceDifferences(String resourceType, String resourceKey, List<DataDiff<?>> diffs) {
        for (DataDiff<?> d : diffs) {
            log.warn("[PROJECT V2] Diff for resource '{}' of type '{}': [fieldName: {}, v1 value: {}, v2 value: {}]",
                    resourceKey, resourceType, d.getFieldName(), d.getOldValue(), d.getNewValue());
        }
    }

    private void checkMissingResourceTypesInV1(Map<String, ProjectResourcesEntity> v1Resources, Map<String, ProjectResourcesEntity> v2Resources) {
        for (String key : v2Resources.keySet()) {
            // A type missing from V1 is only warned about when its V2 entry holds at least one
            // resource. Null or empty resource maps are ignored.
            if (!v1Resources.containsKey(key) && v2Resources.get(key).getResources() != null && !v2Resources.get(key).getResources().isEmpty()) {
                log.warn("[PROJECT V2] Resource '{}' is missing in v1 resources map", key);
            }
        }
    }

    /**
     * Both values are cast to clazz before diffFor runs, and the resulting DiffResult is converted
     * into the DataDiff form used for logging.
     */
    private <T> List<DataDiff<?>> getDiffs(T v1, T v2, Class<T> clazz) {
        DiffResult<?> diffResult = diffFunctions.diffFor(clazz,
                BuilderUtils.castTo(v1, clazz), BuilderUtils.castTo(v2, clazz));
        return DiffMerger.diffToDataDiff(diffResult.getDiffs());
    }
}
