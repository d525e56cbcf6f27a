/*
 * Stores and changes typed project resources, such as repositories, and shares, moves and removes
 * them. It then tells the rest of the system what changed. Resource maps are keyed by resource
 * type key, and each ProjectResourcesEntity holds that type's resources by name. Each mutating
 * method reads the state it needs before the write, such as existing models or the projects a
 * resource is shared with. It then writes through the storage layer. Only when resource V2 is
 * enabled does it publish config changes, refresh affected projects, send before/after models to
 * the security dispatcher and record adoption counters. The helpers at the bottom turn request and
 * storage maps into per-type or per-project sets of project keys for those refreshes.
 */
package org.jalrenor.access.server.service.projects;

import com.google.common.base.Suppliers;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.service.db.ProjectResourcesStorage;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.db.mappers.ProjectV2ResourcesMapper;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.springframework.stereotype.Service;

import static org.jalrenor.access.server.service.projects.ProjectEntityType.RESOURCE;

/**
 * Spring service whose collaborators are all injected through the one constructor and held in
 * final fields, so the class keeps no mutable state of its own between calls.
 */
@Service
@Slf4j
public class ProjectResourceV2Service {
    /**
     * Metric key passed to every adoption increase and decrease recorded by this class.
     */
    private static final String RESOURCES_KEY = "resources";

    private final ProjectResourcesStorage storage;
    private final ProjectV2ResourcesMapper mapper;
    private final ProjectsStorageService projectsStorageService;
    private final ProjectV2EnabledEntitiesUtils enabledEntitiesUtils;
    /**
     * Receives every configuration change and project refresh this service emits; the V2 flag
     * check happens here, in the callers, not in the dispatcher.
     */
    private final ProjectsV2ConfigChangeDispatcher configChangePublisher;
    private final ProjectFeatureAdoption projectFeatureAdoption;
    private final ArtifactoryProjectsClient artifactoryProjectsClient;
    /**
     * Receives lists of previous and new resource models; each call passes
     * ProjectResourceModel::name as the key used to pair them.
     */
    private final ProjectsV2SecurityChangeDispatcher<ProjectResourceModel> projectsV2SecurityChangeDispatcher;
    /**
     * Supplies the allowed environment id and name maps for a project key; "default" is also
     * looked up as a project key.
     */
    private final EnvironmentMapping environmentMapping;

    public ProjectResourceV2Service(ProjectResourcesStorage storage, ProjectV2ResourcesMapper mapper,
                                    ProjectsStorageService projectsStorageService,
                                    ProjectV2EnabledEntitiesUtils enabledEntitiesUtils,
                                    ProjectsV2ConfigChangeDispatcher configChangePublisher,
                                    ProjectFeatureAdoption projectFeatureAdoption,
                                    ArtifactoryProjectsClient artifactoryProjectsClient,
                                    ProjectsV2SecurityChangeDispatcher<ProjectResourceModel> projectsV2SecurityChangeDispatcher,
                                    EnvironmentMapping environmentMapping) {
        this.storage = storage;
        this.mapper = mapper;
        this.projectsStorageService = projectsStorageService;
        this.enabledEntitiesUtils = enabledEntitiesUtils;
        this.configChangePublisher = configChangePublisher;
        this.projectFeatureAdoption = projectFeatureAdoption;
        this.artifactoryProjectsClient = artifactoryProjectsClient;
        this.projectsV2SecurityChangeDispatcher = projectsV2SecurityChangeDispatcher;
        this.environmentMapping = environmentMapping;
    }

    /**
     * Converts the type key with ResourceType.fromKey and looks the resource up by type and name
     * alone, with no project key, so the result tells which project owns the resource.
     */
    public Optional<ProjectResourceModel> getResource(String resourceType, String resourceName) {
        return storage.findByNameAndType(ResourceType.fromKey(resourceType), resourceName);
    }

    /**
     * Same lookup as getResource, with the model mapped to an entity; an empty result stays empty.
     */
    Optional<ProjectResourceEntity> getProjectResourceEntity(String resourceType, String resourceName) {
        return getResource(resourceType, resourceName).map(mapper::toEntity);
    }

    public Map<String, ProjectResourcesEntity> upsertProjectResources(String projectKey,
                                                                      Map<String, ProjectResourcesEntity> projectResources,
                                                                      boolean allowFlexiblePrefix) {
        //add default environment to the project resources
        projectResources.forEach(ProjectUtils::addDefaultEnvironment);
        // Stored state is read before validation and before the write: validation compares
        // incoming resources against it, and it is later the previous state for the security
        // notification.
        Map<String, ProjectResourcesEntity> existingResourcesMap = getExistingResourcesMap(projectResources);
        // Validation gets the allowed environment ids of this project and of the "default"
        // project, the stored resources found by type and name, and the prefix flag.
        ProjectUtils.validateResourcesV2(projectKey, environmentMapping.getAllowedEnvIdMap(projectKey),
                environmentMapping.getAllowedEnvIdMap("default"), existingResourcesMap, projectResources, allowFlexiblePrefix);
        // For the default project the input is filtered; for any other key the same map instance
        // passes through, so the returned map is the caller's own map.
        Map<String, ProjectResourcesEntity> updatedProjectResources = filteredResourcesDefaultProject(projectKey, projectResources);
        // Stored resources are stamped with this project key and their type, even if storage holds
        // them under another project, so they pair by name with the upserted models.
        List<ProjectResourceModel> existingResources = toModel(projectKey, existingResourcesMap);
        // Storage gets both the full request and the filtered map; the storage write happens
        // whether or not V2 is enabled.
        List<ProjectResourceModel> upsertedResources = storage.upsert(projectKey, projectResources, updatedProjectResources);
        if (enabledEntitiesUtils.isResourceV2Enabled()) {
            // Publishes only the types in the filtered map, and the shared-project lookup runs
            // after the write, so it sees the new sharing state.
            configChangePublisher.publishConfigurationChange(projectKey, ProjectConfigChangeType.UPSERT, RESOURCE, updatedProjectResources.keySet());
            configChangePublisher.refreshShareProjectsByType(getSharedResourceProjects(updatedProjectResources), ProjectConfigChangeType.UPSERT);
            projectsV2SecurityChangeDispatcher.notifyOnUpsertedEntities(SecurityEntityType.projectResources, existingResources, upsertedResources, ProjectResourceModel::name);
            projectFeatureAdoption.trackAdoptionIncrease(RESOURCE, RESOURCES_KEY, true, projectKey, "create");
        }
        return updatedProjectResources;
    }

    /**
     * Flattens type to resources into one model list, taking the type from the map key and forcing
     * the given project key; an empty map gives an empty list.
     */
    @Nonnull
    private List<ProjectResourceModel> toModel(String projectKey, Map<String, ProjectResourcesEntity> existingResourcesMap) {
        return existingResourcesMap.entrySet().stream()
                .flatMap(e -> {
                    var resourceType = e.getKey();
                    return e.getValue().getResources().values().stream().map(
                            resource -> {
                                ProjectResourceModel model = mapper.toModel(resource);
                                return model.toBuilder().projectKey(projectKey).type(resourceType)
                                        .build();
                            });
                })
                .toList();
    }

    /**
     * Validates the requested resources before anything is read for notifications or deleted, so a
     * failed check leaves storage unchanged.
     */
    public void removeProjectResources(String projectKey, Map<String, ProjectResourcesEntity> projectResources) {
        storage.validateResourcesExist(projectKey, projectResources);
        // The projects the resources are shared with must be read before the delete, because
        // afterwards storage no longer links them to those resources.
        Map<String, Set<String>> requiredSharedRefresh = getSharedResourceProjects(projectResources);
        // Removed models are built from the request, not from storage, so they carry the request's
        // fields under this project key.
        List<ProjectResourceModel> removeResources = toResourceModelList(projectKey, projectResources);
        storage.delete(projectKey, projectResources);

        if (enabledEntitiesUtils.isResourceV2Enabled()) {
            configChangePublisher.publishConfigurationChange(projectKey, ProjectConfigChangeType.REMOVE, RESOURCE, projectResources.keySet());
            // Shared projects are refreshed with an UPSERT change type so they reload their shared
            // resource view for each affected type.
            configChangePublisher.refreshShareProjectsByType(requiredSharedRefresh, ProjectConfigChangeType.UPSERT);
            projectsV2SecurityChangeDispatcher.notifyOnRemovedEntities(SecurityEntityType.projectResources, removeResources);
            projectFeatureAdoption.trackAdoptionDecrease(RESOURCE, RESOURCES_KEY, true, projectKey, "delete");
        }
    }

    /**
     * Handles a batch of share requests: per-type share deltas and stored models are computed
     * first, then storage is written, then refreshes and notifications go out.
     */
    public void shareProjectResources(Collection<ShareResourcesRequest> shareResourcesRequests) {
        // before share
        Map<String, Pair<Set<String>, Set<String>>> sharedProjectsChanges = getSharedProjectsChanges(shareResourcesRequests);
        // Previous state comes from storage by type and name, stamped with each request's source
        // project; resources not yet stored are dropped from the list.
        List<ProjectResourceModel> existingResources = shareResourcesRequests.stream()
                .flatMap(shareResourcesRequest -> getExistingResources(shareResourcesRequest.getSourceProject(), shareResourcesRequest.getResources()).stream())
                .toList();
        // after share
        List<ProjectResourceModel> sharedResources = shareResourcesRequests.stream()
                .flatMap(shareResourcesRequest -> toResourceModelList(shareResourcesRequest.getSourceProject(), shareResourcesRequest.getResources()).stream())
                .toList();
        // The deltas and the previous models were captured before this call, because
        // getSharedProjectsChanges diffs the request against the stored share state.
        storage.shareProjectResources(shareResourcesRequests);
        if (enabledEntitiesUtils.isResourceV2Enabled()) {
            refreshSourceProject(shareResourcesRequests);
            refreshSharedProjects(sharedProjectsChanges);
            projectsV2SecurityChangeDispatcher.notifyOnUpsertedEntities(SecurityEntityType.projectResources, existingResources, sharedResources, ProjectResourceModel::name);
            // One adoption increase is recorded per shared resource name, attributed to that
            // request's source project.
            shareResourcesRequests.forEach(request -> {
                String sourceProject = request.getSourceProject();
                request.getResources().forEach((resourceType, resourcesEntity) -> {
                    resourcesEntity.getResources().forEach((resourceName, resourceEntity) -> {
                        Map<String, String> labels = Map.of("resourceName", resourceName);
                        projectFeatureAdoption.trackAdoptionIncrease(RESOURCE, RESOURCES_KEY, true, sourceProject, "share", labels);
                    });
                });
            });
        }
    }

    /**
     * Shares one resource with one target project or, when isRemove is set, stops sharing it. The
     * owning project comes from storage, or "default" when the resource is not found.
     */
    public void shareResourceWithProject(String resourceName, ResourceType resourceType, String targetProject, boolean isReadOnly,
                                         boolean isRemove) {
        Optional<ProjectResourceModel> resource = getResource(resourceType.getKey(), resourceName);
        String sourceProject = resource.map(ProjectResourceModel::projectKey).orElse("default");
        // Unsharing needs the resource to exist; sharing does not, and then uses "default" as the
        // source project for validation and refresh.
        if (isRemove) {
            if (resource.isEmpty()) {
                throw new NotFoundException(String.format("Could not find resource `%s`; type `%s` in Projects configuration", resourceName, resourceType.getKey()));
            }
            var res = storage.removeSharedResourceFromProject(resourceName, resourceType, targetProject);
            if (enabledEntitiesUtils.isResourceV2Enabled()) {
                refreshShareResource(sourceProject, resourceType, ProjectConfigChangeType.REMOVE, targetProject);
                // New state is the stored model without the target project and with the modified
                // value from the storage result; the previous state is the model read before the
                // write.
                ProjectResourceModel updated = resource.get().toBuilder().modified(res.modified())
                        .sharedWithProjects(resource.get().sharedWithProjects().stream()
                                .filter(p -> !p.equals(targetProject))
                                .collect(Collectors.toSet())).
                        build();
                projectsV2SecurityChangeDispatcher.notifyOnUpsertedEntities(SecurityEntityType.projectResources, List.of(resource.get()), List.of(updated), ProjectResourceModel::name);
                projectFeatureAdoption.trackAdoptionDecrease(RESOURCE, RESOURCES_KEY, true, sourceProject, "unshare", Map.of("resourceName", resourceName));
            }
            return;
        }
        // Sharing first checks that the repository exists for the source project, using the
        // Artifactory client as the check.
        ProjectUtils.validateRepository(sourceProject, resourceType, resourceName, artifactoryProjectsClient::verifyRepoExists);
        var update = storage.shareResourceWithProject(resourceName, resourceType, targetProject, isReadOnly);
        if (enabledEntitiesUtils.isResourceV2Enabled()) {
            refreshShareResource(sourceProject, resourceType, ProjectConfigChangeType.UPSERT, targetProject);
            // after share
            resource = getResource(resourceType.getKey(), resourceName);
            if (resource.isPresent()) {
                // New state adds the target to the re-read set; collecting to a set keeps a target
                // that is already present from being listed twice.
                ProjectResourceModel updated = resource.get().toBuilder().modified(update.modified())
                        .sharedWithProjects(Stream.concat(resource.get().sharedWithProjects().stream(), Stream.of(targetProject))
                                .collect(Collectors.toSet())).
                        build();
                projectsV2SecurityChangeDispatcher.notifyOnUpsertedEntities(SecurityEntityType.projectResources, List.of(resource.get()), List.of(updated), ProjectResourceModel::name);
                projectFeatureAdoption.trackAdoptionIncrease(RESOURCE, RESOURCES_KEY, true, sourceProject, "share", Map.of("resourceName", resourceName));
            }
        }
    }

    /**
     * Shares one resource with every project; the caller passes the resource's current state as
     * existingResource, and an empty value means it is new.
     */
    public void shareResourceWithAllProjects(String resourceName, ResourceType resourceType, boolean readOnly, String sourceProject, Optional<ProjectResourceModel> existingResource) {
        ProjectUtils.validateRepository(sourceProject, resourceType, resourceName, artifactoryProjectsClient::verifyRepoExists);
        ProjectResourceModel updatedResource = storage.shareResourceWithAllProjects(resourceName, resourceType, readOnly, existingResource);

        if (enabledEntitiesUtils.isResourceV2Enabled()) {
            log.debug("client share with all enabled: {}", enabledEntitiesUtils.getClientShareWithAllEnabled());
            // With client share-with-all enabled, one v2-only SHARE_WITH_ALL_RESOURCE upsert
            // stands in for refreshing every project. Otherwise the owner's type and all stored
            // project keys are refreshed one by one.
            if (enabledEntitiesUtils.getClientShareWithAllEnabled()) {
                configChangePublisher.publishConfigurationChange(
                        ProjectConfigChange.builder()
                                .v2Only(true)
                                .entityType(ProjectEntityType.SHARE_WITH_ALL_RESOURCE)
                                .type(ProjectConfigChangeType.UPSERT)
                                .build());
            } else {
                configChangePublisher.refreshProjectResourceTypes(Map.of(sourceProject, Set.of(resourceType.getKey())),
                        ProjectConfigChangeType.UPSERT, RESOURCE);
                configChangePublisher.refreshShareProjectsByType(Map.of(resourceType.getKey(), new HashSet<>(projectsStorageService.getAllProjectKeys())),
                        ProjectConfigChangeType.UPSERT);
            }
            if (existingResource.isPresent()) {
                projectsV2SecurityChangeDispatcher.notifyOnUpsertedEntities(SecurityEntityType.projectResources, List.of(existingResource.get()), List.of(updatedResource), ProjectResourceModel::name);
            } else {
                // With no previous state, null is sent as the previous list and only the updated
                // model is passed.
                projectsV2SecurityChangeDispatcher.notifyOnUpsertedEntities(SecurityEntityType.projectResources, null, List.of(updatedResource), ProjectResourceModel::name);
            }
            projectFeatureAdoption.trackAdoptionIncrease(RESOURCE, RESOURCES_KEY, true, sourceProject, "share");
        }
    }

    /**
     * Delegates to storage and returns the numeric user ids it reports for that repository, role,
     * type and project.
     */
    public Set<Long> getRepoUsersWithRole(String repoName, String roleName, String resourceType, String projectKey) {
        return storage.getRepoUsersWithRole(repoName, roleName, resourceType, projectKey);
    }

    /**
     * Same delegation as getRepoUsersWithRole, for group ids.
     */
    public Set<Long> getRepoGroupsWithRole(String repoName, String roleName, String resourceType, String projectKey) {
        return storage.getRepoGroupsWithRole(repoName, roleName, resourceType, projectKey);
    }

    /**
     * Reverses share-with-all. The resource is read before the write so the notification can pair
     * the previous state with a copy whose autoShare is false.
     */
    public void unshareResourceWithAllProjects(String resourceName, ResourceType resourceType, String sourceProject) {
        Optional<ProjectResourceModel> resource = getResource(resourceType.getKey(), resourceName);
        var updated = storage.unshareResourceWithAllProjects(resourceName, resourceType);

        if (enabledEntitiesUtils.isResourceV2Enabled()) {
            // The client share-with-all path publishes one SHARE_WITH_ALL_RESOURCE change with no
            // change type set. The other path removes the type from the source project and from
            // every stored project key.
            if (enabledEntitiesUtils.getClientShareWithAllEnabled()) {
                configChangePublisher.publishConfigurationChange(
                        ProjectConfigChange.builder().entityType(ProjectEntityType.SHARE_WITH_ALL_RESOURCE).build());
            } else {
                configChangePublisher.refreshProjectResourceTypes(Map.of(sourceProject, Set.of(resourceType.getKey())),
                        ProjectConfigChangeType.REMOVE, RESOURCE);
                configChangePublisher.refreshShareProjectsByType(Map.of(resourceType.getKey(), new HashSet<>(projectsStorageService.getAllProjectKeys())),
                        ProjectConfigChangeType.REMOVE);
            }
            if (resource.isPresent()) {
                // The storage result is replaced by the stored model with autoShare cleared and
                // the storage result's modified value; if the resource was not found, only the
                // adoption decrease is recorded.
                updated = resource.get().toBuilder().autoShare(false).modified(updated.modified()).build();
                projectsV2SecurityChangeDispatcher.notifyOnUpsertedEntities(SecurityEntityType.projectResources, List.of(resource.get()), List.of(updated), ProjectResourceModel::name);
            }
            projectFeatureAdoption.trackAdoptionDecrease(RESOURCE, RESOURCES_KEY, true, sourceProject, "unshare",
                    Map.of("resourceName", resourceName));
        }
    }

    /**
     * Regroups storage's per-type lists into entities keyed by resource name. Collectors.toMap
     * throws IllegalStateException if two resources of one type share a name.
     */
    public Map<String, ProjectResourcesEntity> getSharedResources(String projectKey) {
        return storage.getSharedResources(projectKey).entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> ProjectResourcesEntity.builder().resources(e.getValue().stream()
                                .collect(Collectors.toMap(ProjectResourceEntity::getResourceName, Function.identity()))).build()));
    }

    /**
     * Moves resources between projects. The shared projects needing refresh are found before the
     * move, while storage still links the resources to their shares.
     */
    public void moveProjectResources(Collection<MoveResourcesRequest> moveResourcesRequests) {
        Map<String, Set<String>> requiredSharedRefresh = getRequiredSharedRefresh(moveResourcesRequests);
        // Both lists are built from the request rather than storage: the same resources under the
        // source key as previous state and under the target key as new state.
        List<ProjectResourceModel> existingResources = moveResourcesRequests.stream()
                .flatMap(moveResourcesRequest -> toResourceModelList(moveResourcesRequest.getSourceProject(), moveResourcesRequest.getResources()).stream())
                .toList();
        List<ProjectResourceModel> movedResources = moveResourcesRequests.stream()
                .flatMap(moveResourcesRequest -> toResourceModelList(moveResourcesRequest.getTargetProject(), moveResourcesRequest.getResources()).stream())
                .toList();
        storage.moveProjectResources(moveResourcesRequests);
        if (enabledEntitiesUtils.isResourceV2Enabled()) {
            refreshMovedProjects(moveResourcesRequests);
            configChangePublisher.refreshProjectResourceTypes(requiredSharedRefresh,
                    ProjectConfigChangeType.UPSERT, ProjectEntityType.SHARED_RESOURCE);
            projectsV2SecurityChangeDispatcher.notifyOnUpsertedEntities(SecurityEntityType.projectResources, existingResources, movedResources, ProjectResourceModel::name);
            // Each moved resource counts as a delete in its source project and a create in its
            // target, both labelled with the name and target.
            moveResourcesRequests.forEach(request -> {
                String sourceProject = request.getSourceProject();
                String targetProject = request.getTargetProject();
                request.getResources().forEach((resourceType, resourcesEntity) -> {
                    resourcesEntity.getResources().forEach((resourceName, resourceEntity) -> {
                        Map<String, String> labels = Map.of("resourceName", resourceName, "targetProject", targetProject);
                        projectFeatureAdoption.trackAdoptionDecrease(RESOURCE, RESOURCES_KEY, true, sourceProject, "delete", labels);
                        projectFeatureAdoption.trackAdoptionIncrease(RESOURCE, RESOURCES_KEY, true, targetProject, "create", labels);
                    });
                });
            });
        }
    }

    /**
     * Delegates to storage for every resource of the project, keyed by type.
     */
    public Map<String, ProjectResourcesEntity> getResources(@NonNull String projectKey) {
        return storage.getResources(projectKey);
    }


    /**
     * Delegates to storage for the project's resources of one type.
     */
    public List<ProjectResourceEntity> getResources(@NonNull String projectKey, String resourceType) {
        return storage.getResources(projectKey, resourceType);
    }

    /**
     * Runs one storage query per type and unions the projects that resource type's entries are
     * shared with. For example, maven with a shared to {p1,p2} and b shared to {p2,p3} gives maven
     * to {p1,p2,p3}.
     */
    public Map<String, Set<String>> getSharedResourceProjects(Map<String, ProjectResourcesEntity> projectResources) {
        Map<String, Set<String>> typeToProjects = new HashMap<>();
        projectResources.forEach((type, resources) -> {
            Map<ProjectResourceModel, Set<String>> sharedResourceProjects = storage.getSharedResourceProjects(type, resources);
            typeToProjects.put(type, sharedResourceProjects.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
        });
        return typeToProjects;
    }

    /**
     * Uses the same per-type query for two maps: owner project to the types it shares, and type to
     * target projects. For example, maven resource a owned by s1 and shared to {t1} gives
     * ({s1:{maven}}, {maven:{t1}}).
     */
    public Pair<Map<String, Set<String>>, Map<String, Set<String>>> getSourceAndTargetProjects(Map<String, ProjectResourcesEntity> sharedResources) {
        Map<String, Set<String>> sourceProjectTypes = new HashMap<>();
        Map<String, Set<String>> typeToTargetProjects = new HashMap<>();
        sharedResources.forEach((type, resources) -> {
            Map<ProjectResourceModel, Set<String>> sharedResourceProjects = storage.getSharedResourceProjects(type, resources);
            sharedResourceProjects.keySet().forEach(model -> sourceProjectTypes.computeIfAbsent(model.projectKey(), k -> new HashSet<>()).add(type));
            typeToTargetProjects.put(type, sharedResourceProjects.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
        });
        return Pair.of(sourceProjectTypes, typeToTargetProjects);
    }

    /**
     * Works out, per resource type, which projects a batch of share requests adds (left) and
     * removes (right). It compares the requested share state with what storage holds.
     */
    public Map<String, Pair<Set<String>, Set<String>>> getSharedProjectsChanges(Collection<ShareResourcesRequest> shareResourcesRequests) {
        Map<String, ProjectResourcesEntity> resources = new HashMap<>();
        // Requests are first merged per type; when two requests name the same resource, putAll
        // keeps the later one's entry.
        shareResourcesRequests.forEach(req -> {
            req.getResources().forEach((k, v) -> {
                resources.merge(k, v, (oldValue, newValue) -> {
                    var merged = new HashMap<>(oldValue.getResources());
                    merged.putAll(newValue.getResources());
                    return ProjectResourcesEntity.builder().resources(merged).build();
                });
            });
        });

        Map<String, Pair<Set<String>, Set<String>>> changes = new HashMap<>();
        // All project keys are loaded lazily, only when a share-with-all case occurs, and the set
        // is reused for 5 seconds instead of queried per resource.
        Supplier<Set<String>> allProjectKeys = Suppliers.memoizeWithExpiration(
                () -> new HashSet<>(projectsStorageService.getAllProjectKeys()), 5, TimeUnit.SECONDS);

        resources.forEach((key, value) -> {
            Map<ProjectResourceModel, Set<String>> sharedResourceProjects = storage.getSharedResourceProjects(key, value);

            // Process each resource within the value
            value.getResources().forEach((resourceName, resource) -> {
                // The stored entry is matched by resource name within the type, taking the first
                // match; null means storage has no share state for this resource.
                var resToProjects = sharedResourceProjects.entrySet().stream()
                        .filter(e -> e.getKey().name().equals(resourceName))
                        .map(entry -> Pair.of(entry.getKey(), entry.getValue()))
                        .findFirst()
                        .orElse(null);

                Set<String> newProjects = resource.getSharedWithProjects();
                Pair<Set<String>, Set<String>> resourceChange;

                if (resToProjects == null) {
                    // Resource has no existing share state
                    if (resource.isSharedWithAllProjects()) {
                        // A resource without stored share state that is shared with all projects
                        // adds every project key and removes none.
                        resourceChange = Pair.of(allProjectKeys.get(), Set.of());
                    } else {
                        resourceChange = Pair.of(newProjects, Set.of());
                    }
                } else if (resource.isSharedWithAllProjects() != resToProjects.getKey().autoShare()) {
                    // Share-with-all state changed
                    if (resource.isSharedWithAllProjects()) {
                        resourceChange = Pair.of(allProjectKeys.get(), Set.of());
                    } else {
                        // Turning share-with-all off adds the requested projects and removes every
                        // project previously stored as shared. The two sets may overlap.
                        resourceChange = Pair.of(newProjects, resToProjects.getRight());
                    }
                } else {
                    // General case: compute added and removed projects
                    Set<String> addedProjects = newProjects.stream()
                            .filter(p -> !resToProjects.getRight().contains(p))
                            .collect(Collectors.toSet());

                    // General case, by example: stored shares {a,b} and requested {b,c} give added
                    // {c} and removed {a}.
                    Set<String> removedProjects = resToProjects.getRight().stream()
                            .filter(p -> !newProjects.contains(p))
                            .collect(Collectors.toSet());

                    resourceChange = Pair.of(addedProjects, removedProjects);
                }

                // Merge the result into the main changes map
                changes.merge(key, resourceChange, (existing, incoming) -> Pair.of(
                        Stream.concat(existing.getLeft().stream(), incoming.getLeft().stream()).collect(Collectors.toSet()),
                        Stream.concat(existing.getRight().stream(), incoming.getRight().stream()).collect(Collectors.toSet())));
            });
        });
        return changes;
    }

    /**
     * Inverts each request's type-to-shared-projects map into project-to-types and unions the
     * results across requests. For example, maven to {p1,p2} and npm to {p2} gives p1 to {maven}
     * and p2 to {maven,npm}.
     */
    private Map<String, Set<String>> getRequiredSharedRefresh(Collection<MoveResourcesRequest> moveResourcesRequests) {
        Map<String, Set<String>> requiredRefresh = new HashMap<>();
        moveResourcesRequests.forEach(req -> {
            Map<String, Set<String>> projectToTypes = getSharedResourceProjects(req.getResources()).entrySet().stream()
                    .map(entry -> entry.getValue().stream()
                            .map(project -> Pair.of(project, entry.getKey()))
                            .collect(Collectors.toSet()))
                    .filter(pairs -> !pairs.isEmpty())
                    .flatMap(Collection::stream)
                    .collect(Collectors.groupingBy(Pair::getLeft,
                            Collectors.mapping(Pair::getRight, Collectors.toSet())));
            projectToTypes.forEach((project, types) -> {
                requiredRefresh.merge(project, types, (oldTypes, newTypes) -> {
                    Set<String> mergedTypes = new HashSet<>(oldTypes);
                    mergedTypes.addAll(newTypes);
                    return mergedTypes;
                });
            });
        });
        return requiredRefresh;
    }

    /**
     * Moved types are removed from each source project before they are upserted into each target
     * project.
     */
    private void refreshMovedProjects(Collection<MoveResourcesRequest> moveResourcesRequests) {
        Map<String, Set<String>> resourceTypesPerProjectRemove = combinePerProject(moveResourcesRequests, MoveResourcesRequest::getSourceProject);
        Map<String, Set<String>> resourceTypesPerProjectUpsert = combinePerProject(moveResourcesRequests, MoveResourcesRequest::getTargetProject);
        configChangePublisher.refreshProjectResourceTypes(resourceTypesPerProjectRemove, ProjectConfigChangeType.REMOVE, RESOURCE);
        configChangePublisher.refreshProjectResourceTypes(resourceTypesPerProjectUpsert, ProjectConfigChangeType.UPSERT, RESOURCE);
    }

    /**
     * Combines resource types per project from source or target projects.
     *
     * @param moveResourcesRequests       {@link Collection<MoveResourcesRequest>} - the collection of project move requests
     * @param projectKeyGetter            {@link Function<MoveResourcesRequest, String>} - function to retrieve the project identifier (source or target)
     * @return {@link Map<String, Set<String>>} - mapping of project identifier to a set of resource types associated with that project
     */
    private Map<String, Set<String>> combinePerProject(Collection<MoveResourcesRequest> moveResourcesRequests, Function<MoveResourcesRequest, String> projectKeyGetter) {
        // By example: requests s1 to t1 with {maven} and s1 to t2 with {npm}, grouped by source,
        // give s1 to {maven,npm}; grouped by target, t1 to {maven} and t2 to {npm}.
        return moveResourcesRequests.stream()
                .collect(Collectors.groupingBy(projectKeyGetter,
                        Collectors.flatMapping(moveResourcesRequest ->
                                        moveResourcesRequest.getResources().keySet().stream(),
                                Collectors.toSet())));
    }

    /**
     * Groups the requested types by source project and sends each owner one upsert for those
     * types.
     */
    private void refreshSourceProject(Collection<ShareResourcesRequest> shareResourcesRequestsRequest) {
        HashMap<String, Set<String>> projectResourceTypes = shareResourcesRequestsRequest.stream()
                .collect(Collectors.groupingBy(ShareResourcesRequest::getSourceProject, HashMap::new,
                        Collectors.flatMapping(request ->
                                        request.getResources().keySet().stream(),
                                Collectors.toSet())));
        configChangePublisher.refreshProjectResourceTypes(projectResourceTypes, ProjectConfigChangeType.UPSERT, RESOURCE);
    }

    /**
     * Splits the share deltas into per-type removals and upserts; all removals are published
     * before the upserts.
     */
    private void refreshSharedProjects(Map<String, Pair<Set<String>, Set<String>>> sharedProjectsChanges) {
        Map<String, Set<String>> removedProjects = new HashMap<>();
        Map<String, Set<String>> upsertProjects = new HashMap<>();

        Supplier<Set<String>> allProjectKeys = Suppliers.memoizeWithExpiration(
                () -> new HashSet<>(projectsStorageService.getAllProjectKeys()), 5, TimeUnit.SECONDS);

        sharedProjectsChanges.forEach((type, projects) -> {
            removedProjects.put(type, projects.getRight());
            // An added set equal to the full current project key set is sent as a share-with-all
            // refresh when the client flag is on; the per-type upsert is then skipped for that
            // type.
            if (enabledEntitiesUtils.getClientShareWithAllEnabled() && projects.getLeft().equals(allProjectKeys.get())) {
                configChangePublisher.refreshProjectResourceTypesShareWithAll();
            } else {
                upsertProjects.put(type, projects.getLeft());
            }
        });

        configChangePublisher.refreshShareProjectsByType(removedProjects, ProjectConfigChangeType.REMOVE);
        configChangePublisher.refreshShareProjectsByType(upsertProjects, ProjectConfigChangeType.UPSERT);
    }

    /**
     * Applies the same change type to the owner's type and to the single target project.
     */
    private void refreshShareResource(String projectKey, ResourceType resourceType, ProjectConfigChangeType changeType, String targetProject) {
        configChangePublisher.refreshProjectResourceTypes(Map.of(projectKey, Set.of(resourceType.getKey())),
                changeType, RESOURCE);
        configChangePublisher.refreshShareProjectsByType(Map.of(resourceType.getKey(), Set.of(targetProject)),
                changeType);
    }

    /**
     * Only the default project key gets its resources filtered.
     */
    private Map<String, ProjectResourcesEntity> filteredResourcesDefaultProject(String projectKey,
                                                                                Map<String, ProjectResourcesEntity> projectResources) {
        if (ProjectUtils.isDefault(projectKey)) {
            return ProjectUtils.getFilteredResourcesDefaultProject(projectResources);
        }
        return projectResources;
    }

    /**
     * Builds models from request data, with type from the map key and the given project key; the
     * two trailing long fields are set to 0 instead of being read from storage.
     */
    private List<ProjectResourceModel> toResourceModelList(String projectKey, Map<String, ProjectResourcesEntity> updatedProjectResources) {
        return updatedProjectResources.entrySet().stream()
                .flatMap(entry ->
                        entry.getValue().getResources().values().stream()
                                .map(resource -> {
                                    ProjectResourceModel model = mapper.toModel(resource);
                                    return new ProjectResourceModel(entry.getKey(), model.name(), projectKey, model.autoShare(), model.readOnlyShare(),
                                            model.environments(), model.sharedWithProjects(), 0L, 0L);
                                })
                )
                .collect(Collectors.toList());
    }

    /**
     * Looks each requested resource up by type and name in any project, stamps it with the given
     * project key, and drops names that storage does not hold.
     */
    private List<ProjectResourceModel> getExistingResources(String projectKey, Map<String, ProjectResourcesEntity> resources) {
        return resources.entrySet().stream().flatMap(entry -> {
                    String resourceType = entry.getKey();
                    return entry.getValue().getResources().values().stream().map(
                            resource -> {
                                String resourceName = resource.getResourceName();
                                Optional<ProjectResourceEntity> existingResource = getProjectResourceEntity(resourceType, resourceName);
                                return existingResource.map(mapper::toModel)
                                        .map(model -> model.toBuilder().projectKey(projectKey).type(resourceType)
                                                .build()).orElse(null);

                            });
                }).filter(Objects::nonNull)
                .toList();
    }

    /**
     * Runs one storage query per type with at least one name; types with no names or no stored
     * match are left out, so an empty result means nothing requested exists yet.
     */
    private Map<String, ProjectResourcesEntity> getExistingResourcesMap(Map<String, ProjectResourcesEntity> resources) {
        Map<String, ProjectResourcesEntity> existingResourcesMap = new HashMap<>();
        resources.forEach((resourceType, projectResourcesEntity) -> {
            List<String> resourceNames = new ArrayList<>(projectResourcesEntity.getResources().keySet());
            if (!resourceNames.isEmpty()) {
                // Fetch resources by type and names
                Map<String, ProjectResourceEntity> resourceEntities = storage.findResourcesByTypeAndNames(resourceType, resourceNames);
                if (!resourceEntities.isEmpty()) {
                    // Create a project resources entity
                    existingResourcesMap.put(resourceType, ProjectResourcesEntity.builder()
                            .resources(resourceEntities)
                            .build());
                }
            }
        });
        return existingResourcesMap;
    }

    /**
     * Delegates to storage in one query for all given names of the type.
     */
    public Map<String, String> getProjectsForResources(String resourceType, List<String> resourceNames) {
        return storage.findProjectsForResources(resourceType, resourceNames);
    }

    /**
     * Attaches a named environment to a resource. The owning project comes from storage, or
     * "default" if the resource is not found, and decides which environment names are allowed.
     */
    public void attachEnvironment(ResourceType resourceType, String resourceName, String envName) {
        Optional<ProjectResourceModel> resource = getResource(resourceType.getKey(), resourceName);
        String projectKey = resource.map(ProjectResourceModel::projectKey).orElse("default");
        Map<String, String> envIdMap = environmentMapping.getAllowedEnvNameMapForProjectKeys(projectKey);
        // A name missing from the project's allowed map is rejected before storage is touched.
        if (!envIdMap.containsKey(envName)) {
            throw new IllegalArgumentException(String.format("Environment `%s` is not allowed in project `%s`", envName, projectKey));
        }
        // Compares the mapped environment id, not the name, with the stored environments; a null
        // environments list counts as not attached.
        if (resource.isPresent() && resource.get().environments() != null && resource.get().environments().contains(envIdMap.get(envName))) {
            log.debug("Resource '{}' of type '{}' in project '{}' is already attached to environment '{}', skipping", resourceName, resourceType.getKey(), projectKey, envName);
            throw new AlreadyExistsException(String.format("Resource '%s' of type '%s' in project '%s' is already attached to environment '%s'", resourceName, resourceType.getKey(), projectKey, envName));
        }
        log.debug("Environment '{}' is valid for project '{}', mapped to ID '{}'", envName, projectKey, envIdMap.get(envName));
        // verify repository exists
        ProjectUtils.validateRepository(projectKey, resourceType, resourceName, artifactoryProjectsClient::verifyRepoExists);
        // set the environment in the provided storage for the new environment
        ProjectResourceModel projectResourceModel = storage.setEnvironment(projectKey, resourceType, resourceName, envIdMap.get(envName));
        log.info("Successfully attached environment '{}' to resource '{}' of type '{}' in project '{}'", envName, resourceName, resourceType.getKey(), projectKey);
        if (enabledEntitiesUtils.isResourceV2Enabled()) {
            configChangePublisher.publishConfigurationChange(projectResourceModel.projectKey(), ProjectConfigChangeType.UPSERT,
                    RESOURCE, Set.of(resourceType.getKey()));
            // Projects the resource is shared with are refreshed only when that set is non-empty.
            if (CollectionUtils.isNotEmpty(projectResourceModel.sharedWithProjects())) {
                configChangePublisher.refreshShareProjectsByType(Map.of(resourceType.getKey(),
                        projectResourceModel.sharedWithProjects()), ProjectConfigChangeType.UPSERT);
            }
            // New state for the security diff is the returned model's environments plus the
            // environment name as given by the caller.
            Set<String> newEnvs = new HashSet<>(projectResourceModel.environments());
            newEnvs.add(envName);
            projectsV2SecurityChangeDispatcher.notifyOnUpsertedEntities(SecurityEntityType.projectResources, List.of(projectResourceModel),
                    List.of(projectResourceModel.toBuilder().environments(newEnvs).build()), ProjectResourceModel::name);
            projectFeatureAdoption.trackAdoptionIncrease(ProjectEntityType.RESOURCE, RESOURCES_KEY, true,
                    projectResourceModel.projectKey(), "create");
        }
    }
}
