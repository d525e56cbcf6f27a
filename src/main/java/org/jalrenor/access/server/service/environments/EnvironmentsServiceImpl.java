/*
 * Manages named environments kept inside project entities, where global environments belong to the
 * "default" project and project-scoped ones to each other project. Read methods resolve a blank
 * key to "default" and look projects up through ProjectRepository. Write methods hand a callback
 * to repository.updateProject that validates and mutates the project's name-keyed environment map,
 * then publish an environment change event and, only when V2 environments are off for that
 * project, a configuration change event. Usage queries report, per environment id, which roles and
 * repos reference it, skipping built-in repos and most non-custom roles, and id/name maps
 * translate between the global and project scopes.
 */
package org.jalrenor.access.server.service.environments;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.config.immutable.ConfigEnvironment;
import org.jalrenor.access.server.exception.EnvironmentConflictException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.model.EnvironmentDetailsEntity;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.db.LifecycleStorage;
import org.jalrenor.access.server.service.projects.ProjectConfigChange;
import org.jalrenor.access.server.service.projects.ProjectConfigChangeType;
import org.jalrenor.access.server.service.projects.ProjectConfigChanges;
import org.jalrenor.access.server.service.projects.ProjectEntityType;
import org.jalrenor.access.server.service.projects.ProjectRepository;
import org.jalrenor.access.server.service.projects.ProjectUtils;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.jalrenor.security.util.ULID;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Primary
@Service
@Slf4j
public class EnvironmentsServiceImpl implements EnvironmentsService {
    private final ProjectRepository repository;
    private final ApplicationEventPublisher publisher;
    /**
     * The two prefixes are joined to a lowercased ULID through ENV_NAME_FORMAT, so a global id
     * reads "jaenvg-" followed by the ULID and a project id "jaenvp-" followed by the ULID.
     */
    public static final String GLOBAL_ENV_PREFIX = "jaenvg";
    public static final String PROJECT_ENV_PREFIX = "jaenvp";
    public static final String ENV_NAME_FORMAT = "%s-%s";
    /**
     * Supplies the global and per-project environment limits and is passed to the lifecycle checks
     * in EnvironmentUtils.
     */
    final InternalConfigurationServicePool configurationServicePool;
    /**
     * Answers per project whether V2 environment handling is on; when it is, configuration change
     * events are not published and the id/name maps ask the repository to ignore its cache.
     */
    protected final ProjectV2EnabledEntitiesUtils enabledEntitiesUtils;
    protected final LifecycleStorage lifecycleStorage;

    public EnvironmentsServiceImpl(
            ProjectRepository repository,
            ApplicationEventPublisher publisher,
            InternalConfigurationServicePool configurationServicePool,
            ProjectV2EnabledEntitiesUtils enabledEntitiesUtils,
            LifecycleStorage lifecycleStorage
    ) {
        this.repository = repository;
        this.publisher = publisher;
        this.configurationServicePool = configurationServicePool;
        this.enabledEntitiesUtils = enabledEntitiesUtils;
        this.lifecycleStorage = lifecycleStorage;
    }

    @Override
    public List<EnvironmentEntity> getEnvironments(String projectKey) {
        // getProjectKey calls isBlank, so projectKey must be non-null; a blank key reads the
        // global environments.
        var resolvedProjectKey = getProjectKey(projectKey);
        var projectEntity = repository.findProjectByKey(resolvedProjectKey).orElseThrow(
                () -> new NotFoundException(String.format("Project %s not found", resolvedProjectKey))
        );

        var environments = projectEntity.getEnvironments();
        // A project with a null or empty map yields an immutable empty list, while a missing
        // project throws NotFoundException instead.
        if (CollectionUtils.isEmpty(environments)) {
            log.debug("Could not find environments for project {}", resolvedProjectKey);
            return List.of();
        }

        // Sorting by the order field returns the sequence set at creation, by reOrderEnvironments
        // or by the compaction in deleteEnvironment.
        return environments.values().stream()
                .sorted(Comparator.comparingInt(EnvironmentEntity::getOrder))
                .toList();
    }

    @Override
    public List<EnvironmentEntity> getAllEnvironmentsForProject(String projectKey) {
        var resolvedProjectKey = getProjectKey(projectKey);

        // Global environments come first, in map iteration order and unsorted; a missing default
        // project or an empty map gives an empty list rather than an error.
        var globalEnvironments = repository.findProjectByKey("default")
                .map(ProjectEntity::getEnvironments)
                .filter(envs -> !CollectionUtils.isEmpty(envs))
                .map(envs -> envs.values().stream().toList()).orElse(List.of());

        // For the default project the global list is the whole answer, so the same environments
        // are not concatenated twice.
        if (isDefault(resolvedProjectKey)) {
            return globalEnvironments;
        }

        // Unlike getEnvironments, a missing project here contributes nothing instead of throwing.
        var projectEnvironments = repository.findProjectByKey(resolvedProjectKey)
                .map(ProjectEntity::getEnvironments)
                .filter(envs -> !CollectionUtils.isEmpty(envs))
                .map(envs -> envs.values().stream().toList())
                .orElse(List.of());

        return Stream.concat(globalEnvironments.stream(), projectEnvironments.stream()).toList();
    }

    /**
     * The passed entity is mutated in place (id when blank, order inside upsertEnvironment) and
     * returned as the result.
     */
    public EnvironmentEntity createEnvironment(String projectKey, EnvironmentEntity environmentEntity) {
        var resolvedProjectKey = getProjectKey(projectKey);

        // If the environment ID is not set, generate a new one
        if (StringUtils.isBlank(environmentEntity.getId())) {
            // generateEnvironmentId applies isDefault itself, so passing the raw key picks the
            // same prefix as the resolved key would.
            environmentEntity.setId(generateEnvironmentId(projectKey));
        }
        // Name, scope and limit checks run inside the update callback, so a failure there throws
        // before either event below is published.
        repository.updateProject(resolvedProjectKey,
                projectEntity -> upsertEnvironment(projectEntity, environmentEntity, null, true));

        // The environment event carries projectKey as given, which may be blank, whereas the
        // configuration change below uses the resolved key.
        publishEnvChanged(projectKey, environmentEntity.getId(), ProjectEnvChangeType.ADD);

        if (!isEntityV2Enabled(resolvedProjectKey)) {
            publishConfigurationChange(
                    resolvedProjectKey, ProjectConfigChangeType.UPSERT,
                    ProjectEntityType.ENVIRONMENT, Collections.singleton(environmentEntity.getName())
            );
        }
        return environmentEntity;
    }

    /**
     * Builds a partial entity holding only the new name; updateEnvironment treats a non-null name
     * as the one field it applies.
     */
    public EnvironmentEntity renameEnvironment(String projectKey, String name, String newName) {
        var updateStageRequest = EnvironmentEntity.builder()
                .name(newName)
                .build();
        return updateEnvironment(projectKey, name, updateStageRequest);
    }

    public EnvironmentEntity updateEnvironment(String projectKey, String name, EnvironmentEntity updatedFields) {
        // Category is never applied here; a non-null value only produces a warning and the rest of
        // the update continues.
        if (updatedFields.getCategory() != null) {
            log.warn("Updating category of environment is not supported in Projects V1");
        }
        var resolvedProjectKey = getProjectKey(projectKey);
        // Throws NotFoundException when no environment of the project has exactly this name.
        var currentEnvironment = validateAndGetCurrentEnvironment(name, resolvedProjectKey);

        boolean shouldUpdateEnv = updatedFields.getName() != null;
        // With no new name there is nothing to write, so the lifecycle check, the repository
        // update and the refresh are all skipped.
        if (!shouldUpdateEnv) {
            return currentEnvironment;
        }

        // Runs against the environment id before the update, so if it throws the stored project is
        // left untouched.
        EnvironmentUtils.validateEnvironmentNotUsedInLifecycle(
                currentEnvironment.getId(), configurationServicePool, lifecycleStorage);

        // toBuilder carries over id, order and the other fields; only the name changes, so
        // anything that refers to the environment by id is unaffected.
        var updatedEnvironment = currentEnvironment.toBuilder()
                .name(updatedFields.getName())
                .build();
        // isCreate false makes upsertEnvironment move the entry from the old name key to the new
        // one.
        repository.updateProject(resolvedProjectKey,
                projectEntity -> upsertEnvironment(projectEntity, updatedEnvironment, currentEnvironment, false));

        // For a non-V2 project the rename triggers refresh events; for a global environment this
        // reaches every project key.
        if (!isEntityV2Enabled(resolvedProjectKey)) {
            refreshProjectsForRename(resolvedProjectKey);
        }
        return updatedEnvironment;
    }

    /**
     * Matches the name exactly and case-sensitively against the project's environments, obtained
     * through getEnvironments, which throws for a missing project.
     */
    private EnvironmentEntity validateAndGetCurrentEnvironment(String current, String resolvedProjectKey) {
        var environmentEntities = getEnvironments(resolvedProjectKey);
        Optional<EnvironmentEntity> environmentEntity = environmentEntities.stream()
                .filter(env -> Objects.equals(env.getName(), current)).findFirst();
        // The predefined-name check runs before the existence check, so its exception, if any, is
        // the one the caller sees.
        EnvironmentUtils.validateEnvironmentNameIsNotPredefined(current);
        if (environmentEntity.isEmpty()) {
            throw new NotFoundException(String.format("Current Environment name %s does not exists", current));
        }
        return environmentEntity.get();
    }

    /**
     * Update callback for both create and rename: validates the name within its scope, mutates the
     * project's environment map in place and returns the same project for storage.
     */
    private ProjectEntity upsertEnvironment(
            ProjectEntity currProject,
            EnvironmentEntity environmentEntity,
            EnvironmentEntity oldEnvironmentEntity,
            boolean isCreate
    ) {
        // A project with no environments gets a fresh map, which is attached to the project at the
        // end of this method.
        var environmentEntityMap = currProject.getEnvironments() == null ?
                new HashMap<String, EnvironmentEntity>() : currProject.getEnvironments();
        // Project keys are compared case-insensitively here, so every project except the current
        // one is loaded.
        var otherProjects = repository.getAll(
                projectEntity -> !currProject.getProjectKey().equalsIgnoreCase(projectEntity.getProjectKey()));

        // For the default project the new name is checked against its own environments plus every
        // other project's, so a global name cannot clash with any project environment; for other
        // projects it is checked against the global list and the project's own map. On rename the
        // map still holds the old entry at this point.
        EnvironmentUtils.validateEnvironmentName(
                currProject.getProjectKey(),
                environmentEntity.getName(),
                currProject.getProjectKey().equals("default") ?
                        Stream.concat(environmentEntityMap.values().stream(),
                                        otherProjects.stream().map(ProjectEntity::getEnvironments)
                                                .filter(Objects::nonNull)
                                                .map(Map::values).flatMap(Collection::stream))
                                .toList() :
                        Stream.concat(getEnvironments("default").stream(),
                                environmentEntityMap.values().stream()).toList()
        );

        // The new environment takes the pre-insert map size as its order, so with environments at
        // orders 0, 1 and 2 the new one gets 3 and sorts last.
        if (isCreate) {
            environmentEntity.setOrder(environmentEntityMap.size());
            // The map is keyed by name, so put replaces any entry already stored under the same
            // name.
            environmentEntityMap.put(environmentEntity.getName(), environmentEntity);
            ConfigEnvironment environmentsConfig = configurationServicePool.getInternalConfigurationService()
                    .getConfiguration().getEnvironments();
            // The limit is checked after insertion against the new size, using the global limit
            // for the default project and the project limit otherwise; with a limit of 5 and 5
            // entries already present, the size becomes 6 and is checked.
            EnvironmentUtils.validateLimit(environmentEntityMap.size(),
                    isDefault(currProject.getProjectKey()) ?
                            environmentsConfig.getGlobalLimit() : environmentsConfig.getProjectLimit());
        } else {
            // oldEnvironmentEntity must be non-null whenever isCreate is false, and its name must
            // still be in the map at write time.
            if (!environmentEntityMap.containsKey(oldEnvironmentEntity.getName())) {
                throw new NotFoundException(
                        String.format("Current Environment name %s does not exists", oldEnvironmentEntity.getName())
                );
            }
            // Removing before putting lets a rename to the same name end with one entry instead of
            // losing it.
            environmentEntityMap.remove(oldEnvironmentEntity.getName());
            environmentEntityMap.put(environmentEntity.getName(), environmentEntity);
        }
        // Needed when the map was created above; otherwise the same map instance is set back.
        currProject.setEnvironments(environmentEntityMap);
        return currProject;
    }

    public void deleteEnvironment(String projectKey, EnvironmentEntity environmentEntity) {
        var resolvedProjectKey = getProjectKey(projectKey);
        // The id is resolved before the update because the stored entry is removed inside the
        // callback and the event below still needs the id.
        String environmentId = resolveEnvironmentId(resolvedProjectKey, environmentEntity);
        // Validation and removal happen in the private deleteEnvironment callback, so a blocked
        // delete throws before any event is published.
        repository.updateProject(resolvedProjectKey, projectEntity -> deleteEnvironment(projectEntity, environmentEntity));

        publishEnvChanged(projectKey, environmentId, ProjectEnvChangeType.REMOVE);

        if (!isEntityV2Enabled(resolvedProjectKey)) {
            publishConfigurationChange(
                    resolvedProjectKey, ProjectConfigChangeType.REMOVE,
                    ProjectEntityType.ENVIRONMENT, Collections.singleton(environmentEntity.getName())
            );
        }
    }

    /**
     * These no-argument and key-less overloads act on the "default" project, that is, on global
     * environments.
     */
    public List<EnvironmentEntity> getEnvironments() {
        return getEnvironments("default");
    }

    /**
     * Reordering publishes a PROJECT change naming the project itself rather than an ENVIRONMENT
     * change.
     */
    public void reOrderEnvironments(String projectKey, List<EnvironmentEntity> environmentEntities) {
        var resolvedProjectKey = getProjectKey(projectKey);
        repository.updateProject(resolvedProjectKey,
                projectEntity -> reOrderEnvironments(projectEntity, environmentEntities));

        if (!isEntityV2Enabled(resolvedProjectKey)) {
            publishConfigurationChange(
                    resolvedProjectKey, ProjectConfigChangeType.UPSERT,
                    ProjectEntityType.PROJECT, Collections.singleton(resolvedProjectKey)
            );
        }
    }

    public void reOrderEnvironments(List<EnvironmentEntity> environmentEntities) {
        reOrderEnvironments("default", environmentEntities);
    }

    private ProjectEntity reOrderEnvironments(
            ProjectEntity currProject,
            List<EnvironmentEntity> environmentEntities
    ) {
        // The list must cover exactly the stored environments: same count and every name present;
        // otherwise EnvironmentConflictException is thrown and no order is changed.
        if (currProject.getEnvironments().size() != environmentEntities.size() ||
                environmentEntities.stream().anyMatch(env -> !currProject.getEnvironments().containsKey(env.getName()))) {
            throw new EnvironmentConflictException("Could not reorder environment." +
                    "Refresh the page and try again");
        }
        // Each environment's order becomes its list position, so [prod, dev, qa] sets prod to 0,
        // dev to 1 and qa to 2.
        for (int i = 0; i < environmentEntities.size(); i++) {
            currProject.getEnvironments().get(environmentEntities.get(i).getName()).setOrder(i);
        }
        return currProject;
    }

    public EnvironmentEntity createEnvironment(EnvironmentEntity environmentEntity) {
        return createEnvironment("default", environmentEntity);
    }

    public EnvironmentEntity renameEnvironment(String name, String newName) {
        return renameEnvironment("default", name, newName);
    }

    public void deleteEnvironment(EnvironmentEntity environmentEntity) {
        deleteEnvironment("default", environmentEntity);
    }

    /**
     * Returns id to environment name; blank or "default" returns only the global map, otherwise
     * project entries are added on top and win on an equal id.
     */
    @Override
    public Map<String, String> getAllowedEnvIdMap(String projectKey) {
        var globalEnvironmentsMap = getEnvironmentIdMap("default");

        if (isDefault(projectKey)) {
            return globalEnvironmentsMap;
        }

        var projectEnvironmentsMap = getEnvironmentIdMap(projectKey);

        var allowedEnvironmentsMap = new HashMap<>(globalEnvironmentsMap);
        allowedEnvironmentsMap.putAll(projectEnvironmentsMap);

        return allowedEnvironmentsMap;
    }

    /**
     * Returns name to id for the global environments plus every listed project; on an equal name
     * the entry put last wins, which follows the set's iteration order.
     */
    @Override
    public Map<String, String> getAllowedEnvNameMapForProjectKeys(Set<String> projectKeys) {
        var globalEnvironmentsMap = getEnvironmentNameMap("default");
        var allowedEnvironmentsMap = new HashMap<>(globalEnvironmentsMap);
        for (String projectKey : projectKeys) {
            // Blank and "default" keys are skipped because the global map is already the starting
            // point.
            if (isDefault(projectKey)) {
                continue;
            }

            var projectEnvironmentsMap = getEnvironmentNameMap(projectKey);
            allowedEnvironmentsMap.putAll(projectEnvironmentsMap);
        }

        return allowedEnvironmentsMap;
    }

    /**
     * Get a list of global environments with their usage details.
     *
     * @return a list of environment details, including roles, repos, and projects where the environment is used.
     */
    public List<EnvironmentDetailsEntity> getGlobalEnvsWithUsage() {
        // Role and repo usage come from the default project, usedInProjects is gathered from every
        // other project, and usedInLifecycles is always an empty list.
        var envs = getEnvironments();
        var allProjects = repository.getAll(proj -> !isDefault(proj.getProjectKey()));
        var defaultProject = repository.findProjectByKey("default");

        return envs.stream().map(env -> EnvironmentDetailsEntity.builder()
                .environment(env)
                .roles(getRolesByEnv(defaultProject, env.getId()))
                .repos(getResourcesByEnv(defaultProject, ResourceType.REPO, env.getId()))
                .usedInProjects(getProjectsUsedInEnvironment(allProjects, env))
                .usedInLifecycles(List.of())
                .build()).toList();
    }

    /**
     * Maps project key to project name for each project that references the environment;
     * Collectors.toMap throws IllegalStateException if two projects share a key.
     */
    private Map<String, String> getProjectsUsedInEnvironment(List<ProjectEntity> allProjects, EnvironmentEntity env) {
        return allProjects.stream().filter(getProjectEntityPredicate(env))
                .collect(Collectors.toMap(ProjectEntity::getProjectKey, ProjectEntity::getName));
    }

    /**
     * Lists the global environments but reads role and repo usage from the given project; a
     * missing project yields empty usage lists, and usedInProjects is not set.
     */
    public List<EnvironmentDetailsEntity> getGlobalEnvsWithUsageForProject(String projectKey) {
        var envs = getEnvironments();
        var projectEntity = repository.findProjectByKey(projectKey);
        return getEnvsWithUsage(envs, projectEntity);
    }

    /**
     * getEnvironments throws NotFoundException for a missing project before the usage lookup runs.
     */
    public List<EnvironmentDetailsEntity> getProjectEnvsWithUsageForProject(String projectKey) {
        var envs = this.getEnvironments(projectKey);
        var projectEntity = repository.findProjectByKey(projectKey);
        return getEnvsWithUsage(envs, projectEntity);
    }

    /**
     * The project key is used as given and the environment is found by its name, which is the map
     * key.
     */
    public EnvironmentDetailsEntity getEnvironmentWithUsage(String projectKey, String environmentName) {
        var projectEntityOptional = repository.findProjectByKey(projectKey);
        if (projectEntityOptional.isEmpty()) {
            throw new ProjectNotFoundException("Could not find project `%s`".formatted(projectKey));
        }
        var projectEntity = projectEntityOptional.get();
        boolean projectHasEnv = projectEntity.getEnvironments() != null
                && projectEntity.getEnvironments().containsKey(environmentName);
        if (!projectHasEnv) {
            throw new NotFoundException(
                    String.format("Environment `%s` not found in project `%s`", environmentName, projectKey));
        }
        var environmentEntity = projectEntity.getEnvironments().get(environmentName);

        return getEnvsWithUsage(List.of(environmentEntity), Optional.of(projectEntity)).stream()
                .findFirst().orElseThrow(() ->
                        new NotFoundException(String.format("Environment %s not found", environmentName)));
    }

    /**
     * Builds one details entry per environment with repos, roles and an empty lifecycle list;
     * usedInProjects is left unset.
     */
    private List<EnvironmentDetailsEntity> getEnvsWithUsage(
            List<EnvironmentEntity> envs,
            Optional<ProjectEntity> projectEntity
    ) {
        return envs.stream().map(env -> EnvironmentDetailsEntity.builder()
                .environment(env)
                .repos(getResourcesByEnv(projectEntity, ResourceType.REPO, env.getId()))
                .roles(getRolesByEnv(projectEntity, env.getId()))
                .usedInLifecycles(List.of())
                .build()).toList();
    }

    /**
     * Returns names of roles that pass getRolesPredicate and hold at least one environment action
     * whose id equals envId; an empty Optional or null roles map gives an empty list.
     */
    private List<String> getRolesByEnv(Optional<ProjectEntity> projectEntity, String envId) {
        return projectEntity.map(ProjectEntity::getRoles)
                .map(Map::values)
                .stream()
                .flatMap(Collection::stream)
                .filter(role -> projectEntity.isPresent()
                        && getRolesPredicate(projectEntity.get().getProjectKey(), role))
                .filter(role -> role.getEnvironmentActions().stream().anyMatch(env -> env.getId().equals(envId)))
                .map(RoleEntity::getName)
                .toList();
    }

    /**
     * In the default project every role counts except one named exactly "Project Admin"; in other
     * projects only CUSTOM roles count.
     */
    private boolean getRolesPredicate(String projectKey, RoleEntity role) {
        return (isDefault(projectKey) && !role.getName().equals("Project Admin"))
                || role.getType().equals(RoleType.CUSTOM);
    }

    /**
     * Resources are grouped by type key; a missing group yields an empty list, otherwise names of
     * resources whose environment set contains envId and that pass getResourcesPredicate.
     */
    private List<String> getResourcesByEnv(Optional<ProjectEntity> projectEntity, ResourceType type, String envId) {
        return projectEntity.map(ProjectEntity::getResources)
                .map(resourcesTypeMap -> resourcesTypeMap.get(type.getKey()))
                .map(ProjectResourcesEntity::getResources)
                .map(Map::values)
                .stream()
                .flatMap(Collection::stream)
                .filter(res -> projectEntity.isPresent() && getResourcesPredicate(
                        type.getKey(), projectEntity.get().getProjectKey(), res.getResourceName()
                ))
                .filter(projectResourceEntity -> projectResourceEntity.getEnvironments().contains(envId))
                .map(ProjectResourceEntity::getResourceName)
                .toList();
    }

    /**
     * Non-repo types always pass; a repo is excluded when its name equals any of the five
     * per-project repo names ProjectUtils builds for this key.
     */
    private boolean getResourcesPredicate(String type, String projectKey, String resourceName) {
        if (!ResourceType.REPO.getKey().equalsIgnoreCase(type)) {
            return true;
        }
        return (!resourceName.equals(ProjectUtils.buildRepoName(projectKey))
                && !resourceName.equals(ProjectUtils.pipeInfoRepoName(projectKey))
                && !resourceName.equals(ProjectUtils.releaseBundleRepoName(projectKey))
                && !resourceName.equals(ProjectUtils.applicationVersionsRepoName(projectKey)))
                && !resourceName.equals(ProjectUtils.releaseBundleV2RepoName(projectKey));
    }

    /**
     * A project counts as using the environment when a custom role or any resource not excluded by
     * getResourcesPredicate refers to its id.
     */
    private Predicate<ProjectEntity> getProjectEntityPredicate(EnvironmentEntity env) {
        return proj -> isLinkedToAnyRole(env, proj) || isLinkedToAnyResources(env, proj);
    }

    /**
     * Only CUSTOM roles are inspected here; the project's roles map must be non-null.
     */
    private boolean isLinkedToAnyRole(EnvironmentEntity env, ProjectEntity proj) {
        return proj.getRoles().values().stream()
                .filter(role -> role.getType().equals(RoleType.CUSTOM))
                .anyMatch(role ->
                        role.getEnvironmentActions().stream().anyMatch(ere -> ere.getId().equals(env.getId()))
                );
    }

    /**
     * Checks every resource type group of the project in turn, stopping at the first match.
     */
    private boolean isLinkedToAnyResources(EnvironmentEntity env, ProjectEntity proj) {
        return proj.getResources().entrySet().stream()
                .anyMatch(entry -> isLinkedToAnyResource(env, entry.getKey(), entry.getValue().getResources(), proj.getProjectKey()));
    }

    private boolean isLinkedToAnyResource(
            EnvironmentEntity env,
            String resourceType,
            Map<String, ProjectResourceEntity> resource,
            String projectKey
    ) {
        return resource.values().stream()
                .filter(res -> getResourcesPredicate(resourceType, projectKey, res.getResourceName()))
                .anyMatch(r -> r.getEnvironments().contains(env.getId()));
    }

    /**
     * True for a blank key or exactly "default" (case-sensitive); a null key throws
     * NullPointerException.
     */
    boolean isDefault(String projectKey) {
        return projectKey.isBlank() || projectKey.equals("default");
    }

    /**
     * Builds id to name; when V2 environments are enabled the repository is asked to ignore its
     * cache, and Collectors.toMap throws if two environments share an id.
     */
    private Map<String, String> getEnvironmentIdMap(String projectKey) {
        Boolean ignoreCache = enabledEntitiesUtils.isEnvironmentsV2Enabled(projectKey);
        return repository.findProjectByKey(projectKey, ignoreCache)
                .map(project -> !CollectionUtils.isEmpty(project.getEnvironments())
                        ? project.getEnvironments().entrySet().stream()
                        .collect(Collectors.toMap(e -> e.getValue().getId(), Map.Entry::getKey))
                        : new HashMap<String, String>())
                .orElse(new HashMap<>());
    }

    /**
     * Mirror of getEnvironmentIdMap keyed by name, with the same cache rule; names are unique
     * because they are the stored map's keys.
     */
    private Map<String, String> getEnvironmentNameMap(String projectKey) {
        Boolean ignoreCache = enabledEntitiesUtils.isEnvironmentsV2Enabled(projectKey);
        return repository.findProjectByKey(projectKey, ignoreCache)
                .map(project -> !CollectionUtils.isEmpty(project.getEnvironments())
                        ? project.getEnvironments().entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getId()))
                        : new HashMap<String, String>())
                .orElse(new HashMap<>());
    }

    private ProjectEntity deleteEnvironment(ProjectEntity currProjectEntity, EnvironmentEntity environmentEntity) {
        // Resources and roles are read fresh from the repository by key, each wrapped as a single
        // map inside a mutable set so other projects' maps can be added below.
        var resources = new HashSet<>(Set.of(
                repository.findProjectByKey(currProjectEntity.getProjectKey())
                        .map(ProjectEntity::getResources)
                        .orElse(Collections.emptyMap())
        ));
        var allRoles = new HashSet<>(Set.of(
                repository.findProjectByKey(currProjectEntity.getProjectKey())
                        .map(ProjectEntity::getRoles)
                        .orElse(Collections.emptyMap())
        ));
        // Deleting a global environment also checks the resources and roles of every other
        // project, since any of them may refer to it.
        if (currProjectEntity.getProjectKey().equals("default")) {
            var res = repository.getAll(
                    projectEntity -> !projectEntity.getProjectKey().equals(currProjectEntity.getProjectKey())
            ).stream().map(ProjectEntity::getResources).collect(Collectors.toSet());
            resources.addAll(res);
            var roles = repository.getAll(
                    projectEntity -> !projectEntity.getProjectKey().equals(currProjectEntity.getProjectKey())
            ).stream().map(ProjectEntity::getRoles).collect(Collectors.toSet());
            allRoles.addAll(roles);
        }
        // getOrDefault passes the stored entry, with its id, when the name exists, and falls back
        // to the caller's entity otherwise.
        EnvironmentUtils.validateEnvironmentDelete(
                currProjectEntity.getEnvironments().getOrDefault(environmentEntity.getName(), environmentEntity),
                resources,
                allRoles,
                currProjectEntity.getEnvironments().values().stream().toList(),
                configurationServicePool,
                lifecycleStorage
        );

        // Removing a name that is not present leaves the map unchanged; the compaction below still
        // runs.
        currProjectEntity.getEnvironments().remove(environmentEntity.getName());

        // Reorder remaining environments
        var remainingEnvs = currProjectEntity.getEnvironments().values().stream()
                .sorted(Comparator.comparingInt(EnvironmentEntity::getOrder)).toList();

        // Orders are compacted to 0..n-1 in their previous sequence, so orders 0, 2, 3 left after
        // deleting order 1 become 0, 1, 2.
        for (int i = 0; i < remainingEnvs.size(); i++) {
            currProjectEntity.getEnvironments().get(remainingEnvs.get(i).getName()).setOrder(i);
        }

        return currProjectEntity;
    }

    /**
     * Blank and "default" keys get the global prefix, any other key the project prefix; the ULID
     * part is lowercased.
     */
    protected String generateEnvironmentId(String projectKey) {
        if (isDefault(projectKey)) {
            return String.format(ENV_NAME_FORMAT, GLOBAL_ENV_PREFIX, ULID.random().toLowerCase());
        }
        return String.format(ENV_NAME_FORMAT, PROJECT_ENV_PREFIX, ULID.random().toLowerCase());
    }

    /**
     * Only blank keys map to "default"; other keys pass through unchanged and null throws.
     */
    protected String getProjectKey(String projectKey) {
        return projectKey.isBlank() ? "default" : projectKey;
    }

    private String resolveEnvironmentId(String projectKey, EnvironmentEntity environmentEntity) {
        // environmentEntity may contain only the name, so the id is looked up in the project.
        if (StringUtils.isNotBlank(environmentEntity.getId())) {
            return environmentEntity.getId();
        }
        // Looks the name up in the stored project; a missing project, missing map or unknown name
        // all end in NotFoundException.
        return repository.findProjectByKey(projectKey)
                .map(ProjectEntity::getEnvironments)
                .map(envs -> envs.get(environmentEntity.getName()))
                .map(EnvironmentEntity::getId)
                .orElseThrow(() -> new NotFoundException(
                        String.format("Environment `%s` not found in project `%s`",
                                environmentEntity.getName(), projectKey)
                ));
    }

    /**
     * The event also records whether the system runs V2-only, as reported by enabledEntitiesUtils
     * at publish time.
     */
    protected void publishEnvChanged(String projectKey, String environmentId, ProjectEnvChangeType changeType) {
        publisher.publishEvent(new ProjectEnvChange(projectKey, environmentId, changeType, enabledEntitiesUtils.isV2Only()));
    }

    /**
     * Wraps one change of the given kind and entity names into a single ProjectConfigChange event.
     */
    protected void publishConfigurationChange(
            String projectKey, ProjectConfigChangeType changeType, ProjectEntityType entityType, Set<String> data) {
        publisher.publishEvent(ProjectConfigChange.builder()
                .projectKey(projectKey).type(changeType)
                .entityType(entityType)
                .entityNames(data)
                .build());
    }

    /**
     * Publishes many changes as one ProjectConfigChanges event instead of one event per change.
     */
    protected void publishConfigurationChanges(List<ProjectConfigChange> changes) {
        publisher.publishEvent(ProjectConfigChanges.builder().changes(changes).build());
    }

    /**
     * Refresh projects when environment name change.
     * <p>
     * In case of global environment, trigger refresh of all projects.
     */
    private void refreshProjectsForRename(String projectKey) {
        if (isDefault(projectKey)) {
            // Builds one UPSERT change of type PROJECT for each key returned by getAllProjectKeys
            // and sends them together as a batch.
            List<ProjectConfigChange> projectChanges = repository.getAllProjectKeys().stream()
                    .map(key -> ProjectConfigChange.builder()
                            .projectKey(key)
                            .type(ProjectConfigChangeType.UPSERT)
                            .entityType(ProjectEntityType.PROJECT)
                            .entityNames(Collections.singleton(key))
                            .build()).toList();
            publishConfigurationChanges(projectChanges);
        } else {
            publishConfigurationChange(projectKey, ProjectConfigChangeType.UPSERT,
                    ProjectEntityType.PROJECT, Collections.singleton(projectKey));
        }
    }

    /**
     * Delegates to enabledEntitiesUtils and decides whether the configuration change events in
     * this class are published.
     */
    @Override
    @Nonnull
    public Boolean isEntityV2Enabled(String projectKey) {
        return enabledEntitiesUtils.isEnvironmentsV2Enabled(projectKey);
    }
}
