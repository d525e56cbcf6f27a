/*
 * Maintains the resources attached to each project, keyed first by resource type and then by
 * resource name, together with their sharing and environment settings. Upsert and remove pass a
 * mutating function to repository.updateProject. Move and share first rewrite the incoming
 * requests in place, then build one converter function per project key and hand the whole map to
 * repository.transactionUpdateConfig. Several converters for the same key are chained with
 * Function::andThen. The "default" project is special-cased throughout, and the package-level
 * query methods work out which projects need a shared-resource refresh, as project key to resource
 * types.
 */
package org.jalrenor.access.server.service.projects;

import com.google.common.collect.Maps;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class ProjectResourceService {
    /**
     * Formatted with the missing project key; shared by getProjectByKey, mustFindByKey and
     * getResourceFromDefaultWithShareInfo.
     */
    private static final String COULD_NOT_FIND_PROJECT_ERR = "Could not find project `%s`";
    /**
     * Key of the special project. Blank move sources and targets are replaced by it,
     * share-with-all never expands to it, and a missing resource there does not raise
     * NotFoundException.
     */
    private static final String DEFAULT_PROJECT_KEY = "default";
    /**
     * Environment given to any moved or shared resource that is left with an empty environment set
     * after stored settings are copied in.
     */
    private static final String DEV_ENV = "DEV";
    private final ProjectRepository repository;
    /**
     * getAllowedEnvIdMap(projectKey) is called both for the project being changed and for the
     * default project. For moves, the key set of the default's map is the whitelist of
     * environments a resource may keep.
     */
    private final EnvironmentMapping environmentMapping;

    public ProjectResourceService(ProjectRepository repository, EnvironmentMapping environmentMapping) {
        this.repository = repository;
        this.environmentMapping = environmentMapping;
    }

    /**
     * Loads every project key from the repository in turn and returns the first project whose map
     * for resourceType holds resourceName as an exact, case-sensitive key. Keys whose project
     * cannot be loaded are skipped by Optional.stream. The result is empty when no project
     * matches.
     */
    Optional<ProjectEntity> getProjectForResource(String resourceType, String resourceName) {
        log.debug("Getting project for resource type: {}, resource name: {}", resourceType, resourceName);
        return repository.getAllProjectKeys().stream()
                .flatMap(projectKey -> repository.findProjectByKey(projectKey).stream())
                .filter(projectEntity -> containResource(resourceType, resourceName,projectEntity))
                .findFirst();
    }

    /**
     * The repository supplies the stored project to the lambda. The caller's projectResources map
     * is also altered, because addDefaultEnvironment runs on its entries before validation.
     */
    void upsertProjectResources(String projectKey, Map<String, ProjectResourcesEntity> projectResources, boolean allowFlexiblePrefix) {
        repository.updateProject(projectKey, currProject -> updateProjectResources(currProject, projectResources, projectKey, allowFlexiblePrefix));
    }

    void removeProjectResources(String projectKey, Map<String, ProjectResourcesEntity> projectResources) {
        // Validation happens before any write. A non-default project with a missing resource
        // throws NotFoundException. For the default project, isResourcesExist returns false and
        // nothing is removed at all. Example: asking the default project to drop "a" and "b" when
        // only "a" exists removes neither.
        if (isResourcesExist(projectKey, projectResources)) {
            repository.updateProject(projectKey, currProject -> removeProjectResources(currProject, projectKey, projectResources));
        }
    }

    private boolean isResourcesExist(String projectKey, Map<String, ProjectResourcesEntity> projectResources) {
        // An AtomicBoolean is used because the lambda cannot reassign a local variable. findAny
        // means at most one missing name per resource type is logged.
        AtomicBoolean isResourceExist = new AtomicBoolean(true);
        ProjectEntity projectEntity = getProjectByKey(projectKey);
        projectResources.forEach((resourceType, resources) ->
                resources.getResources().keySet().stream()
                        .filter(resource -> !isResourceExist(projectEntity, resourceType, resource))
                        .findAny().ifPresent(resource -> {
                            log.debug("Project {} has no resources of type {}, can't remove {}", projectEntity.getProjectKey(), resourceType, resource);
                            // For any project but the default this throws, so the flag on the next
                            // line is only cleared for the default project.
                            handleNotFoundFailure(projectEntity, resource);
                            isResourceExist.set(false);
                        }
        ));
        return isResourceExist.get();
    }

    @Nonnull
    private ProjectEntity getProjectByKey(String projectKey) {
        // Shared lookup that turns an absent project into ProjectNotFoundException, so callers can
        // rely on a non-null result.
        Optional<ProjectEntity> projectByKey = repository.findProjectByKey(projectKey);
        if (projectByKey.isEmpty()) {
            throw new ProjectNotFoundException(String.format(COULD_NOT_FIND_PROJECT_ERR, projectKey));
        }
        return projectByKey.get();
    }

    void moveProjectResource(Collection<MoveResourcesRequest> moveResourcesRequests) {
        // CollectionUtils.isEmpty also returns true for null, so a null collection is a no-op too.
        if (CollectionUtils.isEmpty(moveResourcesRequests)) {
            return;
        }
        // Building the map has side effects. It fills blank project keys and copies stored share
        // and environment data into the request objects, reading source projects from the
        // repository before the transaction starts.
        Map<String, Function<ProjectEntity, ProjectEntity>> convertorsMap = constructConvertorsMap(moveResourcesRequests);
        repository.transactionUpdateConfig(convertorsMap);
    }

    /**
     * Returns false for a null or empty resources map, an absent type, or a name that is not an
     * exact key.
     */
    private boolean containResource(String resourceType, String resourceName, ProjectEntity projectEntity) {
        Map<String, ProjectResourcesEntity> resources = projectEntity.getResources();
        if (CollectionUtils.isEmpty(resources)) {
            return false;
        }
        return Optional.ofNullable(resources.get(resourceType))
                .map(ProjectResourcesEntity::getResources)
                .map(map -> map.containsKey(resourceName)).orElse(false);
    }

    /**
     * Runs inside repository.updateProject. Every other project, matched case-insensitively on
     * key, is given to validateResources alongside the current and incoming resources. Default
     * environments are added first so validation sees them. Each type is then merged with isShare
     * false, so stored sharing settings survive the upsert. Only the default project has its
     * resources passed through getFilteredResourcesDefaultProject afterwards.
     */
    private ProjectEntity updateProjectResources(ProjectEntity currProject, Map<String, ProjectResourcesEntity> projectResources, String projectKey, boolean allowFlexiblePrefix) {
        List<ProjectEntity> allProjects = repository.getAll(projectEntity -> !projectKey.equalsIgnoreCase(projectEntity.getProjectKey()));
        projectResources.forEach(ProjectUtils::addDefaultEnvironment);
        ProjectUtils.validateResources(currProject.getProjectKey(),
                environmentMapping.getAllowedEnvIdMap(currProject.getProjectKey()),
                environmentMapping.getAllowedEnvIdMap(DEFAULT_PROJECT_KEY),
                allProjects,
                currProject.getResources(),
                projectResources,
                allowFlexiblePrefix);
        projectResources.forEach((resourceType, resources) ->
                updateResourcesPerType(currProject, projectKey, resourceType, resources, false)
        );
        if (DEFAULT_PROJECT_KEY.equals(currProject.getProjectKey())) {
            currProject.setResources(ProjectUtils.getFilteredResourcesDefaultProject(currProject.getResources()));
        }
        return currProject;
    }

    private void updateResourcesPerType(ProjectEntity currProject, String projectKey, String resourceType, ProjectResourcesEntity resourcesToUpsert, boolean isShare) {
        // If the project has no resources map yet, a fresh HashMap is created and written back on
        // the next lines.
        Map<String, ProjectResourcesEntity> currProjectResourcesMap = Optional.ofNullable(currProject.getResources())
                .orElse(Maps.newHashMap());
        // handleResources never returns null, so compute always leaves an entry for resourceType.
        currProjectResourcesMap.compute(resourceType, (name, projectResources) -> handleResources(projectKey, projectResources, resourcesToUpsert, isShare));
        currProject.setResources(currProjectResourcesMap);
    }

    /**
     * When the project has no entry for this type, the incoming entity itself is stored unchanged.
     * Otherwise a copy of the stored entity is built, and each incoming resource is added to it
     * after consolidateResource.
     */
    private ProjectResourcesEntity handleResources(String projectKey, ProjectResourcesEntity projectResources, ProjectResourcesEntity resourcesToUpsert, boolean isShare) {
        if (projectResources == null) {
            return resourcesToUpsert;
        }
        ProjectResourcesEntity.ProjectResourcesEntityBuilder builder = projectResources.toBuilder();
        resourcesToUpsert.getResources().forEach((resourceKey, resourceValue) -> {
            ProjectResourceEntity consolidatedResource = consolidateResource(projectResources, isShare, resourceKey, resourceValue);
            builder.resource(resourceKey, consolidatedResource);
        });
        ProjectResourcesEntity projectResourcesEntity = builder.build();
        log.debug("Setting resources map in project {} to be: {}", projectKey, projectResourcesEntity);
        return projectResourcesEntity;
    }

    /**
     * Starts from the incoming resource, so fields such as environments come from the request. For
     * a plain upsert (isShare false), sharedWithProjects, sharedWithAllProjects and sharedReadOnly
     * are overwritten from the stored resource of the same key when one exists, so an upsert
     * cannot change sharing. For share requests the incoming share fields are kept.
     */
    private ProjectResourceEntity consolidateResource(ProjectResourcesEntity projectResources, boolean isShare, String resourceKey, ProjectResourceEntity resourceValue) {
        ProjectResourceEntity.ProjectResourceEntityBuilder builder = resourceValue.toBuilder();
        if (!isShare) {
            Optional.ofNullable(projectResources.getResources())
                    .map(map -> map.get(resourceKey))
                    .ifPresent(projectResourceEntity -> {
                        builder.sharedWithProjects(projectResourceEntity.getSharedWithProjects());
                        builder.sharedWithAllProjects(projectResourceEntity.isSharedWithAllProjects());
                        builder.sharedReadOnly(projectResourceEntity.isSharedReadOnly());
                    });
        }
        return builder.build();
    }

    /**
     * Only the names, the key set of each type's map, are used; the resource values in the request
     * are ignored.
     */
    private ProjectEntity removeProjectResources(ProjectEntity currProject, String projectKey, Map<String, ProjectResourcesEntity> projectResources) {
        projectResources.forEach((resourceType, resources) ->
                resources.getResources().keySet().forEach(resource ->
                        removeResource(currProject, resourceType, resource)
                )
        );
        return currProject;
    }

    /**
     * Rebuilds the type's entry without any name equal to resourceName ignoring case, and writes
     * it back into the project's own resources map. Example: type "repo" holding {"A", "b"} with
     * "a" removed keeps {"b"}. Removing "b" next leaves nothing, so the "repo" key itself is
     * dropped.
     */
    private void removeResource(ProjectEntity currentEntity, String resourceType, String resourceName) {
        Map<String, ProjectResourcesEntity> resources = Optional.ofNullable(currentEntity.getResources()).orElse(Collections.emptyMap());
        ProjectResourcesEntity projectResourcesEntity = resources.get(resourceType);
        Map<String, ProjectResourceEntity> resourcesMap = projectResourcesEntity.getResources();
        ProjectResourcesEntity.ProjectResourcesEntityBuilder builder = projectResourcesEntity.toBuilder().clearResources();
        Maps.filterKeys(resourcesMap, key -> !resourceName.equalsIgnoreCase(key)).forEach(builder::resource);
        ProjectResourcesEntity resourcesEntity = builder.build();
        if (CollectionUtils.isEmpty(resourcesEntity.getResources())) {
            resources.remove(resourceType);
        } else {
            resources.put(resourceType, resourcesEntity);
        }
    }

    /**
     * Unlike removeResource, this check is an exact, case-sensitive containsKey. It returns false
     * for null or empty resources, an absent type, or a type with a null map.
     */
    private boolean isResourceExist(ProjectEntity currentEntity, String resourceType, String resourceName) {
        Map<String, ProjectResourcesEntity> resources = Optional.ofNullable(currentEntity.getResources()).orElse(Collections.emptyMap());
        if (resources.isEmpty()) {
            return false;
        }
        ProjectResourcesEntity projectResourcesEntity = resources.get(resourceType);
        if (projectResourcesEntity == null || projectResourcesEntity.getResources() == null) {
            return false;
        }
        Map<String, ProjectResourceEntity> resourcesMap = projectResourcesEntity.getResources();
        return resourcesMap.containsKey(resourceName);
    }

    /**
     * For the default project nothing happens, so missing resources there are tolerated. The
     * message uses the project's name, not its key.
     */
    private void handleNotFoundFailure(ProjectEntity currentEntity, String resourceName) {
        if (!currentEntity.getProjectKey().equals(DEFAULT_PROJECT_KEY)) {
            throw new NotFoundException(getNotFoundError(resourceName, currentEntity.getName()));
        }
    }

    private String getNotFoundError(String resourceName, String projectName) {
        return String.format("There is no resource %s attached to project %s, nothing to remove", resourceName, projectName);
    }

    /**
     * peek enriches each request before grouping, so the blank keys already replaced by "default"
     * take part in the (source, target) grouping. collectingAndThen then turns the grouped
     * requests into the map from project key to converter.
     */
    private Map<String, Function<ProjectEntity, ProjectEntity>> constructConvertorsMap
            (Collection<MoveResourcesRequest> moveResourcesRequests) {
        return moveResourcesRequests.stream()
                .peek(this::enrichMoveRequest)
                .collect(Collectors.collectingAndThen(
                        Collectors.groupingBy(moveResourcesRequest -> Pair.of(moveResourcesRequest.getSourceProject(), moveResourcesRequest.getTargetProject())),
                        this::constructConvertorsMapForProjectPair)
                );
    }

    private void enrichMoveRequest(MoveResourcesRequest request) {
        // Order matters here. The default key must be filled in first, or
        // keepOldProjectResourceInfo would look up a blank source project.
        setDefaultProjectIfNeeded(request);
        keepOldProjectResourceInfo(request.getSourceProject(), request.getTargetProject(), request.getResources(), false);
    }

    private void setDefaultProjectIfNeeded (MoveResourcesRequest request){
        // isBlank treats null, empty and whitespace-only keys alike.
        if (StringUtils.isBlank(request.getSourceProject())) {
            request.setSourceProject(DEFAULT_PROJECT_KEY);
        }
        if (StringUtils.isBlank(request.getTargetProject())) {
            request.setTargetProject(DEFAULT_PROJECT_KEY);
        }
    }

    /**
     * If the source project cannot be found, its resources count as empty. Every requested type
     * then takes the no-source branch below and only receives DEV defaults. Moves pass the real
     * target with isShare false; shares pass "" with isShare true.
     */
    private void keepOldProjectResourceInfo(String sourceProject, String targetProject, Map<String, ProjectResourcesEntity> projectResources, boolean isShare) {
        Map<String, ProjectResourcesEntity> srcResourceMap = repository.findProjectByKey(sourceProject).map(ProjectEntity::getResources).orElse(Collections.emptyMap());
        projectResources.forEach((key, resources) -> keepOldProjectResourceTypeInfo(targetProject, resources, srcResourceMap.get(key), key, isShare));
    }

    /**
     * Mutates the requested resources in place. With no stored resources of this type, requested
     * resources without environments get {DEV} and no validation runs. With stored resources, each
     * requested resource found by exact name takes on stored data: a move copies the share
     * settings and the globally allowed environments, and a share copies the stored environments.
     * Remaining empty environment sets then become {DEV}. Repo-type resources are finally checked
     * by validateEnvironmentForMoveOrShare.
     */
    private void keepOldProjectResourceTypeInfo(String targetProject, ProjectResourcesEntity targetResources, ProjectResourcesEntity srcResources, String resourceType, boolean isShare) {
        if (srcResources == null || CollectionUtils.isEmpty(srcResources.getResources())) {
            if (!CollectionUtils.isEmpty(targetResources.getResources())) {
                targetResources.getResources().values().stream()
                        .filter(res -> CollectionUtils.isEmpty(res.getEnvironments()))
                        .forEach(rsrc -> rsrc.setEnvironments(Set.of(DEV_ENV)));
            }
            return;
        }
        if (CollectionUtils.isEmpty(targetResources.getResources())) {
            return;
        }
        Map<String, String> globalEnvironments = environmentMapping.getAllowedEnvIdMap(DEFAULT_PROJECT_KEY);

        // Optional.of is used here because the check above already rules out a null stored map.
        // Requested resources absent from the source are left as sent.
        targetResources.getResources().values().forEach(rsrc -> Optional.of(srcResources.getResources()).map(resources -> resources.get(rsrc.getResourceName())).ifPresent(resource -> {
            if (!isShare) {
                keepShareInfoAndRemoveProjectEnvironment(targetProject, rsrc, resource, globalEnvironments.keySet());
            } else {
                // For shares, the request's environments are replaced by the stored ones whenever
                // the resource already exists in the source.
                rsrc.setEnvironments(resource.getEnvironments());
            }
        }));
        // Runs after copying, so a moved resource whose stored environments were all filtered out
        // still ends with one. Example: stored {"X"} where "X" is not a key of the default
        // project's map gives {} and then {DEV}.
        targetResources.getResources().values().stream()
                .filter(res -> CollectionUtils.isEmpty(res.getEnvironments()))
                .forEach(rsrc -> rsrc.setEnvironments(Set.of(DEV_ENV)));

        if (ResourceType.REPO.getKey().equals(resourceType)) {
            ProjectUtils.validateEnvironmentForMoveOrShare(targetResources, globalEnvironments, isShare);
        }

    }

    private void keepShareInfoAndRemoveProjectEnvironment(String targetProject, ProjectResourceEntity newResource, ProjectResourceEntity oldResource, Set<String> globalEnvironments) {
        // Works on a new HashSet, so removing the target does not touch the stored resource's set.
        // Example: shared with {p1, p2} and moved to p1 gives {p2}.
        Set<String> sharedWithProjects = new HashSet<>(Optional.ofNullable(oldResource.getSharedWithProjects()).orElse(Collections.emptySet()));
        sharedWithProjects.remove(targetProject);
        newResource.setSharedWithProjects(sharedWithProjects);
        newResource.setSharedWithAllProjects(oldResource.isSharedWithAllProjects());
        newResource.setSharedReadOnly(oldResource.isSharedReadOnly());
        // Keeps only environments that are keys of the default project's allowed map.
        newResource.setEnvironments(oldResource.getEnvironments().stream().filter(globalEnvironments::contains).collect(Collectors.toSet()));
    }

    @Nonnull
    private Map<String, Function<ProjectEntity, ProjectEntity>> constructConvertorsMapForProjectPair(Map<Pair<String, String>, List<MoveResourcesRequest>> m) {
        return m.entrySet().stream().flatMap(e -> {
            Map<String, ProjectResourcesEntity> projectResources = constructResourcesMap(e.getValue());

            // Now we have projects and their resources to add
            Map<String, Function<ProjectEntity, ProjectEntity>> converters = createConvertors(e, projectResources);
            return converters.entrySet().stream();
        }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, Function::andThen));
    }

    @Nonnull
    private Map<String, ProjectResourcesEntity> constructResourcesMap(List<? extends ResourceRequest> value) {
        return value.stream()
                // Create a map of all resources to be moved
                .flatMap(moveResourcesRequest -> moveResourcesRequest.getResources().entrySet().stream())
                // Group by resource type - handle duplicate keys by combining them
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (r1, r2) -> {
                    ProjectResourcesEntity.ProjectResourcesEntityBuilder projectResourcesEntityBuilder = r1.toBuilder();
                    r2.getResources().forEach(projectResourcesEntityBuilder::resource);
                    return projectResourcesEntityBuilder.build();
                }));

    }

    @Nonnull
    private Map<String, Function<ProjectEntity, ProjectEntity>> createConvertors(Map.Entry<Pair<String, String>, List<MoveResourcesRequest>> e, Map<String, ProjectResourcesEntity> projectResources) {
        // Insertion order puts removal before upsert. When source and target are the same string,
        // the second put replaces the removal converter and only the upsert remains.
        Map<String, Function<ProjectEntity, ProjectEntity>> converters = Maps.newLinkedHashMap();
        // Remove from source project
        String sourceProject = e.getKey().getLeft();
        addRemoveProjectResourceConvertor(projectResources, converters, sourceProject);
        // Upsert to target project
        String targetProject = e.getKey().getRight();
        addUpsertProjectResourceConvertor(projectResources, converters, sourceProject, targetProject);

        return converters;
    }

    private void addUpsertProjectResourceConvertor(Map<String, ProjectResourcesEntity> projectResources, Map<String, Function<ProjectEntity, ProjectEntity>> converters, String sourceProject, String targetProject) {
        // Both branches call the overload that validates with allowFlexiblePrefix true, excluding
        // the source project by exact key. The trailing false is isShare, so stored share settings
        // of the target win. For a default target, only resources carrying share or environment
        // data are upserted, read from the source when the converter runs.
        if (!targetProject.equalsIgnoreCase(DEFAULT_PROJECT_KEY)) {
            converters.put(
                    targetProject, (Function<ProjectEntity, ProjectEntity>) (currProject) ->
                            updateProjectResources(currProject,
                                    entity -> !Objects.equals(entity.getProjectKey(), sourceProject),
                                    projectResources, targetProject, false)
            );
        } else {
            converters.put(
                    targetProject, (Function<ProjectEntity, ProjectEntity>) (currProject) ->
                            updateProjectResources(currProject,
                                    entity -> !Objects.equals(entity.getProjectKey(), sourceProject),
                                    getResourceFromProjectWithShareInfo(projectResources, sourceProject), targetProject, false)
            );
        }
    }

    private Map<String, ProjectResourcesEntity> getResourceFromProjectWithShareInfo(Map<String, ProjectResourcesEntity> projectResources, String sourceProject) {
        // Throws ProjectNotFoundException if the source is missing. For each type it takes the
        // source's stored resources matching requested names ignoring case, keeping those shared
        // with all, shared with some project, or holding environments. A type with no survivors
        // still gets an entry with an empty resources map.
        ProjectEntity projectEntity = mustFindByKey(sourceProject);
        Map<String, ProjectResourcesEntity> resourcesWithShareInfo = Maps.newHashMap();
        projectResources.forEach((resourceType, projectResourcesEntity) -> {
            Map<String, ProjectResourceEntity> resourceEntities = getMatchingResources(projectEntity.getResources().get(resourceType), projectResourcesEntity)
                    .values().stream()
                    .filter(resource -> resource.isSharedWithAllProjects()
                            || !Optional.ofNullable(resource.getSharedWithProjects()).orElse(Collections.emptySet()).isEmpty()
                            || !Optional.ofNullable(resource.getEnvironments()).orElse(Collections.emptySet()).isEmpty())
                    .collect(Collectors.toMap(ProjectResourceEntity::getResourceName, Function.identity()));
            resourcesWithShareInfo.put(resourceType, ProjectResourcesEntity.builder().resources(resourceEntities).build());
        });
        return resourcesWithShareInfo;
    }

    private void addRemoveProjectResourceConvertor(Map<String, ProjectResourcesEntity> projectResources, Map<String, Function<ProjectEntity, ProjectEntity>> converters, String sourceProject) {
        // A non-default source has the requested names removed as sent. For the default source,
        // the list is first narrowed to resources that actually exist there, so missing ones are
        // skipped rather than passed on.
        if (!sourceProject.equalsIgnoreCase(DEFAULT_PROJECT_KEY)) {
            converters.put(
                    sourceProject,
                    (Function<ProjectEntity, ProjectEntity>) (currProject) -> removeProjectResources(currProject, sourceProject, projectResources)
            );
        } else {
            converters.put(
                    sourceProject,
                    (Function<ProjectEntity, ProjectEntity>) (currProject) -> removeProjectResources(currProject, sourceProject, getResourceFromDefaultWithShareInfo(sourceProject, projectResources))
            );
        }
    }

    private Map<String, ProjectResourcesEntity> getResourceFromDefaultWithShareInfo(String sourceProject, Map<String, ProjectResourcesEntity> projectResources) {
        // Runs when the converter is applied. The result holds the default project's own stored
        // entities whose names match the request ignoring case, with an empty entry for types that
        // have no match.
        ProjectEntity projectEntity = repository.findProjectByKey(sourceProject).orElseThrow(() -> new ProjectNotFoundException(String.format(COULD_NOT_FIND_PROJECT_ERR, sourceProject)));
        Map<String, ProjectResourcesEntity> resourcesToRemove = Maps.newHashMap();
        projectResources.forEach((resourceType, projectResourcesEntity) -> {
            Map<String, ProjectResourceEntity> resourceEntities = getMatchingResources(projectResourcesEntity, projectEntity.getResources().get(resourceType));
            resourcesToRemove.put(resourceType, ProjectResourcesEntity.builder().resources(resourceEntities).build());
        });
        return resourcesToRemove;
    }

    /**
     * Builds, from each request's type entries, pairs of (project key, resource type) for projects
     * the moved resources are currently shared with, grouped into key → set of types. Example:
     * source p1 has repo "a" shared with {p2} and build "b" shared with all, and the projects are
     * {default, p1, p2}. The result is p1→{build} and p2→{repo, build}.
     */
    Map<String, Set<String>> getRequiredSharedRefresh(Collection<MoveResourcesRequest> moveResourcesRequests) {
        return moveResourcesRequests.stream()
                .flatMap((MoveResourcesRequest moveResourcesRequest) ->
                        moveResourcesRequest.getResources().entrySet().stream()
                                .map(entry -> getRequiredSharedRefresh(moveResourcesRequest, entry))
                ).filter(pairs -> !pairs.isEmpty())
                .flatMap(Collection::stream)
                .collect(Collectors.groupingBy(Pair::getLeft,
                        Collectors.mapping(Pair::getRight, Collectors.toSet())
                        )
                );
    }

    /**
     * Inverts one project's sharing into project key → resource types it receives from this
     * project. A project with no resources yields an empty map. Share-with-all expands to every
     * key except the default project and the owner.
     */
    Map<String, Set<String>> getProjectToSharedResourceTypes(ProjectEntity projectEntity) {
        Map<String, ProjectResourcesEntity> resources = projectEntity.getResources();
        if (CollectionUtils.isEmpty(resources)) {
            return Collections.emptyMap();
        }
        return resources.entrySet()
                .stream()
                .map(entry -> buildProjectToSharedResourceType(entry, projectEntity.getProjectKey()))
                .map(Map::entrySet)
                .flatMap(Collection::stream)
                .collect(Collectors.groupingBy(
                        Map.Entry::getKey,
                        Collectors.mapping(Map.Entry::getValue, Collectors.toSet())));

    }

    @Nonnull
    private Map<String, String> buildProjectToSharedResourceType(Map.Entry<String, ProjectResourcesEntity> entry, String projectKey) {
        return Optional.ofNullable(entry.getValue())
                .map(ProjectResourcesEntity::getResources)
                .stream()
                .map(Map::values)
                .flatMap(Collection::stream)
                .filter(projectResourceEntity -> projectResourceEntity.isSharedWithAllProjects() || !CollectionUtils.isEmpty(projectResourceEntity.getSharedWithProjects()))
                .map(projectResourceEntity -> getSharedProjectKeys(projectKey, projectResourceEntity))
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(Function.identity(), s -> entry.getKey(), (s, s2) -> s));
    }

    /**
     * The explicit set is returned as held by the entity, not copied.
     */
    private Set<String> getSharedProjectKeys(String projectKey, ProjectResourceEntity projectResourceEntity) {
        if (projectResourceEntity.isSharedWithAllProjects()) {
            return repository.getAllProjectKeys().stream()
                    .filter(key -> !DEFAULT_PROJECT_KEY.equals(key) && !projectKey.equals(key))
                    .collect(Collectors.toSet());
        }
        return projectResourceEntity.getSharedWithProjects();
    }

    private Set<Pair<String, String>> getRequiredSharedRefresh(MoveResourcesRequest moveResourcesRequest, Map.Entry<String, ProjectResourcesEntity> entry) {
        // defaultIfEmpty only replaces null or empty keys, not whitespace-only ones as isBlank
        // does. The error message shows the raw request value.
        ProjectEntity project = repository.findProjectByKey(StringUtils.defaultIfEmpty(moveResourcesRequest.getSourceProject(), DEFAULT_PROJECT_KEY))
                .orElseThrow(() -> new ProjectNotFoundException(String.format("Could not find project with key `%s`", moveResourcesRequest.getSourceProject())));
        Map<String, ProjectResourceEntity> existingResource = getMatchingResources(entry.getValue(), project.getResources().get(entry.getKey()));
        // A single share-with-all resource makes every non-default project need a refresh for this
        // type, including the source itself.
        if (existingResource.values().stream().anyMatch(ProjectResourceEntity::isSharedWithAllProjects)) {
            return repository.getAllProjectKeys().stream()
                    .filter(Predicate.not(key -> DEFAULT_PROJECT_KEY.equals(key)))
                    .map(name -> Pair.of(name, entry.getKey()))
                    .collect(Collectors.toSet());
        }
        return existingResource.values().stream()
                .map(ProjectResourceEntity::getSharedWithProjects)
                .flatMap(Collection::stream)
                .map(name -> Pair.of(name, entry.getKey()))
                .collect(Collectors.toSet());

    }

    @Nonnull
    private Map<String, ProjectResourceEntity> getMatchingResources(ProjectResourcesEntity resourcesToMatch, ProjectResourcesEntity resourcesToSearch) {
        return resourcesToMatch.getResources()
                .values()
                .stream()
                .flatMap(projectResourceEntity -> Optional.ofNullable(resourcesToSearch)
                        .map(ProjectResourcesEntity::getResources)
                        .map(Map::values)
                        .stream()
                        .flatMap(Collection::stream)
                        .filter(resource -> projectResourceEntity.getResourceName().equalsIgnoreCase(resource.getResourceName()))
                ).collect(Collectors.toMap(ProjectResourceEntity::getResourceName, Function.identity()));
    }

    /**
     * Overload used by move and share converters. The caller chooses which projects are compared
     * during validation, allowFlexiblePrefix is always true, and isShare decides whether incoming
     * or stored share fields win. Unlike the other overload, the default project is not passed
     * through getFilteredResourcesDefaultProject.
     */
    private ProjectEntity updateProjectResources(ProjectEntity currProject, Predicate<ProjectEntity> filter, Map<String, ProjectResourcesEntity> projectResources, String projectKey, boolean isShare) {
        List<ProjectEntity> allProjects = repository.getAll(filter);
        projectResources.forEach(ProjectUtils::addDefaultEnvironment);
        ProjectUtils.validateResources(currProject.getProjectKey(),
                environmentMapping.getAllowedEnvIdMap(currProject.getProjectKey()),
                environmentMapping.getAllowedEnvIdMap(DEFAULT_PROJECT_KEY),
                allProjects,
                currProject.getResources(),
                projectResources,
                true);
        projectResources.forEach((resourceType, resources) ->
                updateResourcesPerType(currProject, projectKey, resourceType, resources, isShare)
        );
        return currProject;
    }

    void shareProjectResource(Collection<ShareResourcesRequest> shareResourcesRequests) {
        if (shareResourcesRequests.isEmpty()) {
            return;
        }
        // The assertion runs before any repository read or request mutation.
        ProjectUtils.assertSourceProjectNotIncludedInShareInfo(shareResourcesRequests);
        Map<String, Function<ProjectEntity, ProjectEntity>> convertorsMap = constructShareConvertorsMap(shareResourcesRequests);
        repository.transactionUpdateConfig(convertorsMap);
    }

    private Map<String, Function<ProjectEntity, ProjectEntity>> constructShareConvertorsMap
            (Collection<ShareResourcesRequest> shareResourcesRequests) {
        // peek overwrites request environments from stored ones while the grouping collector
        // consumes the stream. Every request is therefore enriched before any converter is built.
        // Requests are grouped by source project, and converters for the same key are chained with
        // andThen.
        return shareResourcesRequests.stream()
                .peek(request -> keepOldProjectResourceEnvironments(request.getSourceProject(), request.getResources()))
                .collect(Collectors.groupingBy(ShareResourcesRequest::getSourceProject))
                .entrySet()
                .stream().flatMap(entry -> {
                    Map<String, ProjectResourcesEntity> projectResources = constructResourcesMap(entry.getValue());
                    Map<String, Function<ProjectEntity, ProjectEntity>> converters = createShareConvertors(entry, projectResources);
                    return converters.entrySet().stream();
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, Function::andThen));
    }

    private void keepOldProjectResourceEnvironments(String sourceProject, Map<String, ProjectResourcesEntity> resources) {
        // The target is passed as "" because, with isShare true, keepOldProjectResourceTypeInfo
        // never reads it.
        keepOldProjectResourceInfo(sourceProject, "", resources, true);
    }

    private Map<String, Function<ProjectEntity, ProjectEntity>> createShareConvertors(Map.Entry<String, List<ShareResourcesRequest>> entry, Map<String, ProjectResourcesEntity> projectResources) {
        Map<String, Function<ProjectEntity, ProjectEntity>> converters = Maps.newLinkedHashMap();
        // Upsert share list and how share with all projects and how shared as read only
        String projectKey = entry.getKey();
        // The validation list excludes the owning project by exact key. isShare true lets the
        // request's share fields replace the stored ones.
        converters.put(projectKey, (Function<ProjectEntity, ProjectEntity>) (currProject) ->
                updateProjectResources(currProject, entity -> !Objects.equals(entity.getProjectKey(), projectKey), projectResources, projectKey, true));
        // If projectKey == default, we should validate if need to remove resource from default
        // ( all other info should be removed when adding share info ) and resource has no other share info
        if (projectKey.equalsIgnoreCase(DEFAULT_PROJECT_KEY)) {
            Map<String, ProjectResourcesEntity> resourceToRemove = projectResources.entrySet()
                    .stream()
                    .map(this::getDefaultProjectResourcesToRemoveEntry)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            if (!resourceToRemove.isEmpty()) {
                // merge with Function::andThen puts the removal after the upsert in the default
                // project's converter. A resource upserted with no remaining share or environment
                // data is thus dropped again in the same transaction.
                converters.merge(projectKey, (Function<ProjectEntity, ProjectEntity>) currentProject ->
                        removeProjectResources(currentProject, projectKey, resourceToRemove), Function::andThen);
            }
        }
        return converters;
    }

    private Map.Entry<String, ProjectResourcesEntity> getDefaultProjectResourcesToRemoveEntry(Map.Entry<String, ProjectResourcesEntity> resourcesEntityEntry) {
        // Keeps resources with no explicit shared projects, not shared with all, and no
        // environments, with null sets counted as empty. Returns null when none qualify, and the
        // caller filters those out.
        Map<String, ProjectResourceEntity> resourceEntities = resourcesEntityEntry.getValue().getResources()
                .values()
                .stream()
                .filter(projectResourceEntity -> Optional.ofNullable(projectResourceEntity.getSharedWithProjects())
                        .orElse(Collections.emptySet()).isEmpty()
                        && !projectResourceEntity.isSharedWithAllProjects()
                        && Optional.ofNullable(projectResourceEntity.getEnvironments()).orElse(Collections.emptySet()).isEmpty())
                .collect(Collectors.toMap(ProjectResourceEntity::getResourceName, Function.identity()));
        if (resourceEntities.isEmpty()) {
            return null;
        }
        return Map.entry(resourcesEntityEntry.getKey(), ProjectResourcesEntity.builder().resources(resourceEntities).build());
    }

    Map<String, Set<String>> getSharedProjectsRemoved(Collection<ShareResourcesRequest> shareResourcesRequestsRequest) {
        // For each request, loads the source project (throwing if missing) and records, per
        // resource type, the projects that the stored versions of the requested resources are
        // shared with now. putAll replaces rather than merges, so a later request with the same
        // type overwrites an earlier one's set.
        Map<String, Set<String>> projectsToRemove = Maps.newHashMap();
        shareResourcesRequestsRequest.forEach(request -> {
            ProjectEntity project = mustFindByKey(request.getSourceProject());
            projectsToRemove.putAll(getShareResourceProjects(Optional.ofNullable(request.getResources()).orElseGet(Collections::emptyMap), project));
        });
        return projectsToRemove;
    }

    Map<String, Set<String>> getSharedProjectsUpsert(Collection<ShareResourcesRequest> shareResourcesRequests) {
        // Uses the share settings sent in the requests, the new state, rather than stored ones. As
        // with removal, putAll lets a later request's entry for a type replace an earlier one.
        Map<String, Set<String>> projectsToUpsert = Maps.newHashMap();
        shareResourcesRequests.forEach(request -> request.getResources()
                .forEach((resourceType, projectResourcesEntity) ->
                        projectsToUpsert.putAll(getSharedResourceTypeForProject(resourceType, projectResourcesEntity))));
        return projectsToUpsert;

    }

    Map<String, Set<String>> getSharedResourceProjects(String projectKey, Map<String, ProjectResourcesEntity> projectResources) {
        // Throws ProjectNotFoundException if the project is missing. Otherwise returns the current
        // shared projects per type for the stored resources matching the requested names.
        ProjectEntity projectEntity = mustFindByKey(projectKey);
        return getShareResourceProjects(projectResources, projectEntity);
    }

    private ProjectEntity mustFindByKey(String projectKey) {
        return repository.findProjectByKey(projectKey).orElseThrow(() -> new ProjectNotFoundException(String.format(COULD_NOT_FIND_PROJECT_ERR, projectKey)));
    }

    /**
     * Matches requested names against the project's stored resources ignoring case, then delegates
     * to getSharedResourceTypeForProject. A type the project lacks yields an empty set. Two
     * requested names matching one stored name make toMap throw IllegalStateException.
     */
    private Map<String, Set<String>> getShareResourceProjects(Map<String, ProjectResourcesEntity> projectResources, ProjectEntity projectEntity) {
        Map<String, Set<String>> projectsToRemove = Maps.newHashMap();
        projectResources.forEach((resourceType, projectResourcesEntity) -> {
            Map<String, ProjectResourceEntity> resourceEntities = projectResourcesEntity.getResources()
                    .values()
                    .stream()
                    .flatMap(projectResourceEntity ->
                            Optional.ofNullable(projectEntity.getResources().get(resourceType)).map(ProjectResourcesEntity::getResources).map(Map::values)
                                    .stream()
                                    .flatMap(Collection::stream)
                                    .filter(resource -> projectResourceEntity.getResourceName().equalsIgnoreCase(resource.getResourceName()))
                    )
                    .collect(Collectors.toMap(ProjectResourceEntity::getResourceName, Function.identity()));
            projectsToRemove.putAll(getSharedResourceTypeForProject(resourceType, ProjectResourcesEntity.builder().resources(resourceEntities).build()));
        });
        return projectsToRemove;
    }

    Map<String, Set<String>> getSharedResourceTypeForProject(String resourceType, ProjectResourcesEntity projectResourcesEntity) {
        // One share-with-all resource makes the whole type map to every non-default project key,
        // the owner included.
        if (projectResourcesEntity.getResources().values().stream().anyMatch(ProjectResourceEntity::isSharedWithAllProjects)) {
            return Map.of(resourceType, repository.getAllProjectKeys().stream()
                    .filter(Predicate.not(key -> DEFAULT_PROJECT_KEY.equals(key)))
                    .collect(Collectors.toSet())
            );
        }
        // Otherwise the explicit shared project names are unioned, with blank names dropped.
        // mustFindByKey in peek makes an unknown project key throw ProjectNotFoundException.
        // Map.of returns an immutable single-entry map.
        return Map.of(
                resourceType,
                projectResourcesEntity.getResources()
                        .values()
                        .stream()
                        .map(ProjectResourceEntity::getSharedWithProjects)
                        .flatMap(Collection::stream)
                        .filter(Predicate.not(String::isBlank))
                        .peek(this::mustFindByKey)
                        .collect(Collectors.toSet()));
    }

    public ProjectResourceEntity getResourceForProject(ProjectEntity projectEntity, String resourceName, ResourceType resourceType) {
        // A project with no resources yields a bare entity carrying only the name, without any
        // lookup.
        if (projectEntity.getResources() == null || projectEntity.getResources().isEmpty()) {
            return ProjectResourceEntity.builder().resourceName(resourceName).build();
        }

        Optional<ProjectResourceEntity> resourceEntity = Optional.ofNullable(projectEntity.getResources())
                .map(resourcesByType -> resourcesByType.get(resourceType.getKey()))
                .map(ProjectResourcesEntity::getResources)
                .map(projectResourcesForType -> projectResourcesForType.get(resourceName));

        // The lookup is an exact key match. The default project tolerates a missing resource by
        // returning a bare entity, while any other project throws ProjectNotFoundException with
        // the resource name in the message.
        if (resourceEntity.isEmpty() && Objects.equals(projectEntity.getProjectKey(), DEFAULT_PROJECT_KEY)) {
            return ProjectResourceEntity.builder().resourceName(resourceName).build();
        }

        return resourceEntity.orElseThrow(() -> new ProjectNotFoundException(String.format("resource name `%s` not found", resourceName)));
    }

    /**
     * Throws ProjectNotFoundException for an unknown project. Requested names are matched as exact
     * keys, and the request values are ignored. Types with no hits are omitted. Example:
     * requesting repo {a, z} and build {x} from a project holding repo {a} returns {repo: {a}}.
     */
    public Map<String, ProjectResourcesEntity> getResourcesForProject(String projectKey, Map<String, ProjectResourcesEntity> requestedProjectResources) {
        ProjectEntity projectEntity = getProjectByKey(projectKey);
        Map<String, ProjectResourcesEntity> collectedResources = new HashMap<>();
        Map<String, ProjectResourcesEntity> projectResourcesByType = Optional.ofNullable(projectEntity.getResources())
                .orElse(Collections.emptyMap());

        requestedProjectResources.forEach((resourceType, requestedResourcesEntity) -> {
            ProjectResourcesEntity projectResourcesOfType = projectResourcesByType.get(resourceType);
            Map<String, ProjectResourceEntity> resourcesOfTypeMap = Optional.ofNullable(projectResourcesOfType)
                    .map(ProjectResourcesEntity::getResources)
                    .orElse(Collections.emptyMap());
            Map<String, ProjectResourceEntity> resultMap = new HashMap<>();

            requestedResourcesEntity.getResources().forEach((resourceName, unused) -> {
                ProjectResourceEntity foundResource = resourcesOfTypeMap.get(resourceName);
                if (foundResource != null) {
                    resultMap.put(resourceName, foundResource);
                }
            });

            if (!resultMap.isEmpty()) {
                collectedResources.put(resourceType, ProjectResourcesEntity.builder()
                        .resources(resultMap)
                        .build());
            }
        });

        return collectedResources;
    }

    public ProjectResourceEntity updateResourceSharedProjects(ProjectResourceEntity resourceEntity, String targetProject, boolean isRemove) {
        // Removal works on a rebuilt entity and a fresh HashSet, then drops targetProject. When no
        // explicit or share-with-all sharing remains, read-only is reset. Example: shared with
        // {p1}, removing p1 gives {} and sharedReadOnly false.
        if (isRemove) {
            ProjectResourceEntity entity = resourceEntity.toBuilder().build();
            Set<String> sharedWithProjects = new HashSet<>(entity.getSharedWithProjects());
            sharedWithProjects.remove(targetProject);
            entity.setSharedWithProjects(sharedWithProjects);
            if (sharedWithProjects.isEmpty() && !entity.isSharedWithAllProjects()) {
                entity.setSharedReadOnly(false);
            }
            return entity;
        }
        // The first share creates a single-element set through Set.of. Later shares add
        // targetProject through the builder's sharedWithProject.
        if (resourceEntity.getSharedWithProjects() == null || resourceEntity.getSharedWithProjects().isEmpty()) {
            return resourceEntity.toBuilder().sharedWithProjects(Set.of(targetProject)).build();
        }
        return resourceEntity.toBuilder().sharedWithProject(targetProject).build();
    }
}
