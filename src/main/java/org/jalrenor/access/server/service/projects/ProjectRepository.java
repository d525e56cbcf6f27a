/*
 * Reads, writes and caches project definitions stored as JSON in platform configuration records
 * under keys of the form projects.<key>.configuration. Lookups by key go through a refreshing
 * Guava cache. Its loader parses the JSON and, when V2 flags are on, replaces environments, roles,
 * resources, users and groups with data from their own storage services. Lookups by name use a
 * name-to-key cache that falls back to scanning every project key. Writes go to the configuration
 * service and then invalidate the affected cache entries so the next read reloads them. With
 * multi-tenancy enabled no caches are built, and key lookups and key listings read storage
 * directly.
 */
package org.jalrenor.access.server.service.projects;

import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListenableFuture;

import io.vavr.CheckedFunction0;
import io.vavr.control.Try;

import jakarta.annotation.Nonnull;

import java.io.Serializable;
import java.time.Duration;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.db.EnvironmentsStorage;
import org.jalrenor.access.server.service.db.ProjectGroupsStorageService;
import org.jalrenor.access.server.service.db.ProjectResourcesStorage;
import org.jalrenor.access.server.service.db.ProjectUsersStorageService;
import org.jalrenor.access.server.service.db.RolesStorageService;
import org.jalrenor.access.server.service.db.mappers.EnvironmentsMapper;
import org.jalrenor.access.server.service.db.mappers.ProjectV2MembersMapper;
import org.jalrenor.access.server.service.db.mappers.RolesMapper;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigEntity;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigService;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.security.util.Pair;
import org.mapstruct.factory.Mappers;
import org.slf4j.event.Level;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import static java.util.Optional.ofNullable;
import static org.jalrenor.access.server.service.projects.ProjectUtils.sanitizeProjectName;

@Slf4j
@Service
public class ProjectRepository {
    /**
     * Message template filled with the project name or key that failed to resolve;
     * getProjectConverters appends " configuration" to it when the stored JSON parses to null.
     */
    private static final String PROJECT_NOT_FOUND = "Could not find project `%s`";
    /**
     * Configuration key template; for example, project key alpha is stored under
     * projects.alpha.configuration.
     */
    private static final String PROJECTS_CONF_KEY = "projects.%s.configuration";
    /**
     * Sentinel for a project that does not exist, needed because Guava cache loaders may not
     * return null; findProjectByKey maps any entity equal to it back to an empty Optional.
     */
    public static final ProjectEntity EMPTY_PROJECT = ProjectEntity.builder().projectKey("").name("").build();

    private final PlatformConfigService configService;
    private final InternalConfigurationServicePool internalConfigurationServicePool;
    private final JsonUtils jsonUtils;
    private final MultiTenantService multiTenantService;
    /**
     * Project key to fully populated entity; refreshed in the background after the configured
     * write interval, and null in multi-tenant mode.
     */
    private LoadingCache<String, ProjectEntity> projectsCache;
    /**
     * Project key to the resources other projects share with it, grouped by resource type key;
     * every entry is dropped whenever any single project is invalidated.
     */
    private LoadingCache<String, Map<String, ProjectResourcesEntity>> projectForSharedResourceCache;
    /**
     * Sanitized project name to project key; entries expire after the configured interval and are
     * filled lazily by insertProject and findProjectByName.
     */
    private Cache<String, String> projectNameToKeyCache;
    /**
     * Memoized list of all project keys; initProjectKeysSupplier replaces it to discard the cached
     * list.
     */
    private Supplier<List<String>> projectKeys;


    private final EnvironmentsStorage environmentsStorage;
    private final EnvironmentsMapper environmentsMapper;
    private final RolesStorageService rolesStorageService;
    private final ProjectResourcesStorage projectResourcesStorage;
    private final RolesMapper rolesMapper;
    private final ProjectUsersStorageService projectUsersStorageService;
    private final ProjectGroupsStorageService projectGroupsStorageService;
    private final ProjectV2MembersMapper projectV2MembersMapper;
    /**
     * Source of the V2 flags that decide which parts of a project come from dedicated storage
     * instead of the stored JSON.
     */
    private final ProjectV2EnabledEntitiesUtils enabledEntities;

    public ProjectRepository(PlatformConfigService configService, InternalConfigurationServicePool internalConfigurationServicePool, MultiTenantService multiTenantService, EnvironmentsStorage environmentsStorage, RolesStorageService rolesStorageService, ProjectResourcesStorage projectResourcesStorage, RolesMapper rolesMapper, ProjectUsersStorageService projectUsersStorageService, ProjectGroupsStorageService projectGroupsStorageService, ProjectV2MembersMapper projectV2MembersMapper, ProjectV2EnabledEntitiesUtils enabledEntities) {
        this.configService = configService;
        this.internalConfigurationServicePool = internalConfigurationServicePool;
        this.environmentsStorage = environmentsStorage;
        this.rolesStorageService = rolesStorageService;
        this.projectResourcesStorage = projectResourcesStorage;
        this.rolesMapper = rolesMapper;
        this.projectUsersStorageService = projectUsersStorageService;
        this.projectGroupsStorageService = projectGroupsStorageService;
        this.projectV2MembersMapper = projectV2MembersMapper;
        this.enabledEntities = enabledEntities;
        // The environments mapper is obtained from MapStruct directly instead of being injected
        // like the other mappers.
        this.environmentsMapper = Mappers.getMapper(EnvironmentsMapper.class);
        this.jsonUtils = JsonUtils.getInstance();
        this.multiTenantService = multiTenantService;

        // In multi-tenant mode the caches and key supplier stay null; invalidate, invalidateAll,
        // getAllProjectKeys and findProjectByKey check the same flag before touching them.
        if (multiTenantService.isEnabled()) {
            // skip cache init in MT mode
            return;
        }

        // The key supplier, the refresh interval and the maximum size all come from the project
        // cache section of the internal configuration. Guava requires a positive refresh interval
        // here, so an expire setting of zero fails at startup.
        initProjectKeysSupplier();
        projectsCache = CacheBuilder.newBuilder()
                .refreshAfterWrite(getProjectExpireWriteSecondsCache())
                .maximumSize(internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getProject().getCache().getMaximumSize())
                .build(new CacheLoader<String, ProjectEntity>() {
                    @Override
                    public ProjectEntity load(@Nonnull String key) {
                        // Missing projects are cached as EMPTY_PROJECT, so repeated lookups of an
                        // unknown key do not hit storage until the entry is refreshed or evicted.
                        return getProjectConfigByKey(key).orElse(EMPTY_PROJECT);
                    }

                    @Override
                    public ListenableFuture<ProjectEntity> reload(@Nonnull String key, @Nonnull ProjectEntity oldValue) {
                        // The reload runs on ExecutionUtils' executor, and Guava keeps serving the
                        // old value until the returned future completes, so reads are not blocked
                        // by the refresh.
                        return ExecutionUtils.submit(() -> getProjectConfigByKey(key).orElse(EMPTY_PROJECT));
                    }
                });

        // Shared-resource entries have no custom reload, so a refresh past the interval recomputes
        // them through the same loader.
        projectForSharedResourceCache = initProjectSharedResources();

        // Unlike the other caches this one has no loader: entries are removed after the interval,
        // not refreshed, and a miss simply returns null from getIfPresent.
        projectNameToKeyCache = CacheBuilder.newBuilder()
                .expireAfterWrite(getProjectExpireWriteSecondsCache())
                .maximumSize(internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getProject().getCache().getMaximumSize())
                .build();

        // When the projectV2EnabledEntities configuration changes, every cached project is dropped
        // so the next read rebuilds it under the new V2 flags.
        internalConfigurationServicePool.registerAndExecute(AccessConfigurationKey.projectV2EnabledEntities, c -> projectsCache.invalidateAll());
    }

    private void initProjectKeysSupplier() {
        // A new memoizing supplier starts empty, so calling this method is how the cached key list
        // is discarded; the next get reloads from the configuration service.
        projectKeys = Suppliers.memoizeWithExpiration(this::getAllProjectKeysFromDb, getProjectExpireWriteSecondsCache().getSeconds(), TimeUnit.SECONDS);
    }

    @Nonnull
    private LoadingCache<String, Map<String, ProjectResourcesEntity>> initProjectSharedResources() {
        return CacheBuilder.newBuilder()
                .refreshAfterWrite(getProjectExpireWriteSecondsCache())
                .maximumSize(internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getProject().getCache().getMaximumSize())
                .build(new CacheLoader<String, Map<String, ProjectResourcesEntity>>() {
                    @Override
                    public Map<String, ProjectResourcesEntity> load(@Nonnull String projectKey) {
                        return getSharedResourceMap(projectKey);
                    }
                });
    }

    /**
     * Computes which resources of other projects are visible to projectKey, keyed by resource type
     * key. Two sources are used: the V2 storage query, or a scan of every other project's JSON
     * resources.
     */
    private Map<String, ProjectResourcesEntity> getSharedResourceMap(String projectKey) {
        if (isResourceEntityV2Enabled()) { // use new version from DB
            // In V2 mode storage already returns the resources shared with this project per type;
            // each type's collection is indexed by resource name, and two resources with the same
            // name under one type make toMap throw IllegalStateException.
            Map<String, ProjectResourcesEntity> sharedResources = projectResourcesStorage.getSharedResources(projectKey)
                    .entrySet().stream()
                    .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            e -> ProjectResourcesEntity.builder()
                                    .resources(e.getValue().stream().collect(Collectors.toMap(ProjectResourceEntity::getResourceName, Function.identity())))
                                    .build()
                    ));
            log.debug("Shared resources for project `{}`; {}", projectKey, sharedResources);
            return sharedResources;
        }
        // The legacy path loads every project except the target through the project cache, so its
        // cost grows with the total number of projects.
        return getAll(projectEntity -> !Objects.equals(projectKey, projectEntity.getProjectKey()))
                .stream()
                .flatMap(projectEntity -> projectEntity.getResources().entrySet().stream())
                .map(entry -> {
                    // filter resources by targetProject key
                    var entityMap = entry.getValue().getResources().values().stream()
                            .filter(projectResourceEntity -> projectResourceEntity.isSharedWithAllProjects()
                                    || ofNullable(projectResourceEntity.getSharedWithProjects())
                                    .orElseGet(Collections::emptySet).stream()
                                    .anyMatch(s -> s.equalsIgnoreCase(projectKey)))
                            // mark shared if shared with targetProject
                            .collect(Collectors.toMap(ProjectResourceEntity::getResourceName, resourceEntity -> resourceEntity.toBuilder().shareTarget(true).build()));

                    // Pairs hold the resource type key and the filtered resources from one source
                    // project; the same type key appears once per project that shares something of
                    // that type.
                    return new Pair<>(entry.getKey(), ProjectResourcesEntity.builder().resources(entityMap).build());
                })
                // filter out empty pairs
                .filter(pair -> !CollectionUtils.isEmpty(pair.getSecond().getResources()))
                // restructure
                .collect(Collectors.toMap(Pair::getFirst, Pair::getSecond, (r1, r2) -> {
                    // Two projects sharing the same type are merged by adding the second one's
                    // resources into a copy of the first. For example, if A shares db1 and C
                    // shares db2 under the same type, the target sees both under that type.
                    var projectResourcesEntityBuilder = r1.toBuilder();
                    r2.getResources().forEach(projectResourcesEntityBuilder::resource);
                    return projectResourcesEntityBuilder.build();
                }));
    }

    private Duration getProjectExpireWriteSecondsCache() {
        var accessConfiguration = internalConfigurationServicePool.getInternalConfigurationService().getConfiguration();
        // The configured number of seconds is used both as the refresh interval of the loading
        // caches and as the expiry of the name cache and key supplier.
        return Duration.ofSeconds(accessConfiguration.getProject().getCache().getExpireAfterWriteSeconds());
    }

    /**
     * Stores the entity as JSON at revision 1 and then resets caches. invalidate must run before
     * the name mapping is put, because invalidate reloads the project and removes its name entry,
     * which would otherwise wipe the fresh mapping.
     */
    public ProjectEntity insertProject(ProjectEntity projectEntity) {
        configService.updateConfiguration(PlatformConfigEntity.builder()
                .configKey(String.format(PROJECTS_CONF_KEY, projectEntity.getProjectKey()))
                .config(jsonUtils.writeValueAsString(projectEntity))
                .revision(1L)
                .build());

        String sanitizeProjectName = ProjectUtils.sanitizeProjectName(projectEntity.getName());
        invalidate(projectEntity.getProjectKey());
        projectNameToKeyCache.put(sanitizeProjectName, projectEntity.getProjectKey());
        return projectEntity;
    }

    /**
     * Resolves a name by sanitizing it first, so callers may pass names in any form that
     * ProjectUtils normalizes to the same string.
     */
    public Optional<ProjectEntity> findProjectByName(String projectName) {
        String sanitizeProjectName = sanitizeProjectName(projectName);
        // A cached key whose project no longer loads yields empty here, which then falls through
        // to the full scan below.
        return ofNullable(projectNameToKeyCache.getIfPresent(sanitizeProjectName))
                .flatMap(this::findProjectByKey)
                .or(() -> projectKeys.get().stream().map(this::findProjectByKey)
                        .flatMap(Optional::stream)
                        // also updating cached projects
                        .peek(projectEntity -> {
                            String sanitizedName = sanitizeProjectName(projectEntity.getName());
                            // Projects with a blank sanitized name or key are not cached, to avoid
                            // mapping an empty name to a project.
                            if (StringUtils.isNotBlank(sanitizedName) && StringUtils.isNotBlank(projectEntity.getProjectKey())) {
                                projectNameToKeyCache.put(sanitizedName, projectEntity.getProjectKey());
                            }
                        })
                        .filter(projectEntity -> sanitizeProjectName.equals(sanitizeProjectName(projectEntity.getName())))
                        .findAny());
    }

    public Optional<ProjectEntity> findProjectByKey(String projectKey) {
        return findProjectByKey(projectKey, false);
    }

    /**
     * Returns empty both when no configuration exists and when the loaded entity equals
     * EMPTY_PROJECT. Loading failures, including Guava's ExecutionException, are rethrown by
     * Try.get instead of being turned into empty. The direct storage path uses the identity
     * converter, so V2 entities are not populated there and the stored JSON is returned as is.
     */
    public Optional<ProjectEntity> findProjectByKey(String projectKey, boolean ignoreCacheIfNeeded) {
        return Try.of((CheckedFunction0<ProjectEntity> & Serializable) () ->
                        shouldIgnoreProjectCache(ignoreCacheIfNeeded) ?
                                getProjectConfigByKey(projectKey, Function.identity()).orElse(EMPTY_PROJECT) :
                                projectsCache.get(projectKey))
                .map(entity -> ofNullable(entity).filter(entity1 -> !Objects.equals(EMPTY_PROJECT, entity1)))
                .peek(projectEntity -> log.trace("Project found `{}`", projectEntity))
                .get();
    }

    /**
     * Decides whether the project is loaded from DB or taken from cache.
     * @return  true if project should be loaded from DB, false if project should be taken from cache
     */
    private boolean shouldIgnoreProjectCache(boolean ignoreCacheIfNeeded) {
        if (ignoreCacheIfNeeded) {
            return true;
        }
        // Multi-tenant mode builds no project cache, so storage is read even though the caller
        // allowed cached data.
        if (shouldIgnoreCache()) {
            log.warn("MT is enabled, but ignoreCacheIfNeeded is set to false, ignoring cache.");
            return true;
        }

        return false;
    }

    @Nonnull
    private Optional<ProjectEntity> getProjectConfigByKey(String projectKey) {
        return getProjectConfigByKey(projectKey, this::populateV2EntitiesIfNeeded);
    }

    @Nonnull
    private Optional<ProjectEntity> getProjectConfigByKey(String projectKey, Function<ProjectEntity, ProjectEntity> convertor) {
        // The created and modified timestamps come from the configuration record rather than the
        // JSON, so they reflect when the record was written; the converter runs only when a record
        // exists.
        return configService.getConfigurationAnonymous(String.format(PROJECTS_CONF_KEY, projectKey))
                .map(configEntity -> {
                    ProjectEntity projectEntity = jsonUtils.readValue(configEntity.getConfig(), ProjectEntity.class);
                    projectEntity.setCreated(configEntity.getCreated());
                    projectEntity.setModified(configEntity.getModified());
                    return projectEntity;
                })
                .map(convertor);
    }

    /**
     * Each step replaces one part of the project when its flag is on. Every step catches its own
     * failure and returns the project unchanged, so one failing storage call leaves the JSON data
     * for that part and does not stop the later steps.
     */
    private ProjectEntity populateV2EntitiesIfNeeded(ProjectEntity project) {
        if (!enabledEntities.isUseInternalV2()) {
            return project;
        }

        project = populateEnvironmentsIfNeeded(project);
        project = populateRolesIfNeeded(project);
        project = populateResourcesIfNeeded(project);
        project = populateUsersIfNeeded(project);
        project = populateGroupsIfNeeded(project);

        return project;
    }

    private ProjectEntity populateEnvironmentsIfNeeded(ProjectEntity project) {
        try {
            if (isEnvEntityV2Enabled(project.getProjectKey())) {
                // Environments are keyed by name; two stored environments with the same name make
                // toMap throw, which the catch below turns into keeping the JSON environments.
                Map<String, EnvironmentEntity> environments = environmentsStorage.list(project.getProjectKey()).stream()
                        .map(environmentsMapper::toEntity)
                        .collect(Collectors.toMap(EnvironmentEntity::getName, Function.identity()));
                // clearEnvironments before environments replaces the whole map rather than merging
                // storage rows into the JSON ones.
                project = project.toBuilder().clearEnvironments().environments(environments).build();
            }
            return project;
        } catch (Exception e) {
            log.warn("Failed to populate environments for project `{}`", project.getProjectKey(), e);
            return project;
        }
    }

    private ProjectEntity populateRolesIfNeeded(ProjectEntity project) {
        try {
            if (isRolesEntityV2Enabled(project.getProjectKey())) {
                // Roles are passed through deduplication before mapping, because role names,
                // unlike environment names, may collide across the project and the default
                // project.
                Map<String, RoleEntity> roles = deduplicateAndConvertToEntitiesMap(rolesStorageService.findAllByProjectKey(project.getProjectKey(), true).stream());
                project = project.toBuilder().clearRoles().roles(roles).build();
            }
            return project;
        } catch (Exception e) {
            log.warn("Failed to populate roles for project `{}`", project.getProjectKey(), e);
            return project;
        }
    }

    private ProjectEntity populateResourcesIfNeeded(ProjectEntity project) {
        try {
            if (isResourceEntityV2Enabled()) {
                // Resources from storage replace the JSON resources wholesale.
                Map<String, ProjectResourcesEntity> resources = projectResourcesStorage.getResources(project.getProjectKey());
                project = project.toBuilder().clearResources().resources(resources).build();
            }
            return project;
        } catch (Exception e) {
            log.warn("Failed to populate resources for project `{}`", project.getProjectKey(), e);
            return project;
        }
    }

    private ProjectEntity populateUsersIfNeeded(ProjectEntity project) {
        try {
            if (isProjectUsersV2Enabled()) {
                // Stored user memberships are converted by the members mapper into a map that
                // replaces the JSON users.
                Map<String, ProjectMembership> users = projectV2MembersMapper.toProjectMembershipMap(projectUsersStorageService.getAll(project.getProjectKey()));
                project = project.toBuilder().clearUsers().users(users).build();
            }
            return project;
        } catch (Exception e) {
            log.warn("Failed to populate users for project `{}`", project.getProjectKey(), e);
            return project;
        }
    }

    private ProjectEntity populateGroupsIfNeeded(ProjectEntity project) {
        try {
            if (isProjectGroupsV2Enabled()) {
                // Groups use the same conversion as users, reading from group storage instead.
                Map<String, ProjectMembership> groups = projectV2MembersMapper.toProjectMembershipMap(projectGroupsStorageService.getAll(project.getProjectKey()));
                project = project.toBuilder().clearGroups().groups(groups).build();
                log.debug("Populated groups for project `{}`: {}", project.getProjectKey(), groups.keySet());
            }
            return project;
        } catch (Exception e) {
            log.warn("Failed to populate groups for project `{}`", project.getProjectKey(), e);
            return project;
        }
    }

    /**
     * Deduplicate roles by name - prefer default role over project-specific roles.
     * This should not happen in normal operation.
     */
    private Map<String, RoleEntity> deduplicateAndConvertToEntitiesMap(Stream<RoleModel> roles) {
        // The first toMap keeps one role per name. On a clash the earlier role is kept only if it
        // belongs to the project key default; otherwise the later one wins. For example, in the
        // order p1 admin then default admin, the default one is kept, and with two non-default
        // roles the later one is kept.
        return roles
                .collect(
                        // Use role name as the key to ensure uniqueness
                        Collectors.toMap(
                                RoleModel::getName,
                                Function.identity(),
                                // Merge function: prefer default role over project-specific roles.
                                (existing, replacement) -> {
                                    log.warn("Duplicate role '{}' found. Using default role "
                                                    + "(created: {} vs {} and project {} vs {}). This indicates database inconsistency that should be investigated.",
                                            existing.getName(), existing.getCreated(), replacement.getCreated(),
                                            existing.getProjectKey(), replacement.getProjectKey());
                                    if ("default".equals(existing.getProjectKey())) {
                                        return existing;
                                    }
                                    // Otherwise, use the replacement
                                    return replacement;
                                }))
                .values().stream()
                .map(rolesMapper::toEntity)
                .collect(Collectors.toMap(RoleEntity::getName, Function.identity()));
    }

    private boolean isResourceEntityV2Enabled() {
        return enabledEntities.isResourceV2Enabled();
    }

    private boolean isProjectUsersV2Enabled() {
        return enabledEntities.isUsersV2Enabled();
    }

    private boolean isProjectGroupsV2Enabled() {
        return enabledEntities.isGroupsV2Enabled();
    }

    private boolean isRolesEntityV2Enabled(String projectKey) {
        return enabledEntities.isRolesV2Enabled(projectKey);
    }

    @Nonnull
    private Boolean isEnvEntityV2Enabled(String projectKey) {
        return enabledEntities.isEnvironmentsV2Enabled(projectKey);
    }

    /**
     * The configuration record is deleted before invalidation, so the reload triggered inside
     * invalidate already sees the project as missing.
     */
    public void deleteProject(String projectKey) {
        configService.deleteConfiguration(String.format(PROJECTS_CONF_KEY, projectKey));
        invalidate(projectKey);
    }

    /**
     * Function to convert project name to project key.
     *
     * @param projectName - Project name string
     * @return ProjectKey - If no project key is found, then returns empty Optional
     */
    @Nonnull
    public Optional<String> convertNameToProjectKey(String projectName) {
        // Checks the name cache first and only then falls back to findProjectByName, which checks
        // the cache again before scanning.
        return ofNullable(projectNameToKeyCache.getIfPresent(ProjectUtils.sanitizeProjectName(projectName)))
                .or(() -> findProjectByName(projectName).map(ProjectEntity::getProjectKey));
    }

    public ProjectEntity updateProject(String projectKey, UnaryOperator<ProjectEntity> projectsChangeApplier) {
        // the converter stores the updated entity here so it can be returned
        AtomicReference<ProjectEntity> updatedProject = new AtomicReference<>();
        try {
            // Retries up to ten times with DEBUG logging, and AlreadyExistsException is left out
            // of the retry logging.
            configService.atomicUpdateConfigurationAnonymous(
                    String.format(PROJECTS_CONF_KEY, projectKey),
                    getProjectConverters(updatedProject, projectKey, projectsChangeApplier),
                    x -> true, ExecutionUtils.RetryOptions.builder().logLevel(Level.DEBUG)
                            .ignoreLogExceptions(Set.of(AlreadyExistsException.class)).numberOfRetries(10).build()
            );
        } catch (AlreadyExistsException e) {
            log.warn(e.getMessage());
            throw e;
        }

        // Runs only after a successful update, so a thrown exception leaves the cached entry as it
        // was.
        invalidate(projectKey);
        return updatedProject.get();
    }

    public String mustConvertNameToProjectKey(String projectName) {
        // Same lookup as convertNameToProjectKey, but an unknown name raises
        // ProjectNotFoundException carrying the name.
        return convertNameToProjectKey(projectName).orElseThrow(() -> new ProjectNotFoundException(String.format(PROJECT_NOT_FOUND, projectName)));
    }

    /**
     * All converters are applied in one transaction by the configuration service; caches are
     * invalidated only after it returns, one project key at a time.
     */
    public void transactionUpdateConfig(Map<String, Function<ProjectEntity, ProjectEntity>> converters) {
        configService.atomicTransactionUpdateConfigurations(getProjectConvertersMap(converters));
        converters.keySet().forEach(this::invalidate);
    }

    private Map<String, UnaryOperator<String>> getProjectConvertersMap(Map<String, Function<ProjectEntity, ProjectEntity>> entityConvertorMap) {
        // A LinkedHashMap keeps the configuration keys in the iteration order of the caller's map.
        Map<String, UnaryOperator<String>> projectKeyToConfigConverter = Maps.newLinkedHashMap();
        AtomicReference<ProjectEntity> updatedProject = new AtomicReference<>();

        entityConvertorMap.forEach((projectKey, projectEntityUnaryOperator) ->
                projectKeyToConfigConverter.put(String.format(PROJECTS_CONF_KEY, projectKey),
                        getProjectConverters(updatedProject, projectKey, projectEntityUnaryOperator)));

        return projectKeyToConfigConverter;

    }

    @Nonnull
    private UnaryOperator<String> getProjectConverters(AtomicReference<ProjectEntity> updatedProject, String projectKey, Function<ProjectEntity, ProjectEntity> projectEntityUnaryOperator) {
        // The returned function maps stored JSON to new JSON. Blank stored configuration, or JSON
        // that parses to null, aborts the update with ProjectNotFoundException, so a missing
        // project is never created by an update.
        return config -> {
            if (StringUtils.isBlank(config)) {
                throw new ProjectNotFoundException(String.format(PROJECT_NOT_FOUND, projectKey));
            }
            ProjectEntity projectEntity = ofNullable(jsonUtils.readValue(config, ProjectEntity.class))
                    .orElseThrow(() -> new ProjectNotFoundException(String.format(PROJECT_NOT_FOUND + " configuration", projectKey)));
            ProjectEntity projectsEntity = projectEntityUnaryOperator.apply(projectEntity);
            updatedProject.set(projectsEntity);
            return jsonUtils.writeValueAsString(projectsEntity);
        };
    }

    public ProjectResourcesEntity getSharedResources(String projectKey, ResourceType resourceType) {
        Map<String, ProjectResourcesEntity> sharedResources = getSharedResources(projectKey);
        // A resource type with nothing shared yields an empty ProjectResourcesEntity instead of
        // null.
        return ofNullable(sharedResources.get(resourceType.getKey())).orElseGet(() -> ProjectResourcesEntity.builder().build());
    }

    public Map<String, ProjectResourcesEntity> getSharedResources(String projectKey) {
        // Loader exceptions from the cache are rethrown by Try.get, and a null result would
        // surface as a failure of the filter step.
        return Try.of((CheckedFunction0<Map<String, ProjectResourcesEntity>> & Serializable) () -> projectForSharedResourceCache.get(projectKey))
                .filter(Objects::nonNull)
                .peek(sharedResources -> log.debug("Shared resource `{}`; project key `{}`", sharedResources, projectKey))
                .get();
    }

    public List<String> getAllProjectKeys() {
        // Multi-tenant mode has no memoized supplier, so keys are listed from the configuration
        // service on every call.
        if (multiTenantService.isEnabled()) {
            return getAllProjectKeysFromDb();
        } else {
            return projectKeys.get();
        }
    }

    private List<String> getAllProjectKeysFromDb() {
        // Each matching configuration key contributes its first capture group as the project key;
        // keys that do not match on find, or whose capture is blank, are skipped.
        return configService.getConfigurationKeysMatching(ProjectUtils.PROJECTS_CONF_KEY_MATCHER).stream()
                .map(ProjectUtils.PROJECTS_CONF_KEY_MATCHER::matcher)
                .filter(Matcher::find)
                .map(matcher -> matcher.group(1))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
    }

    /**
     * Projects whose keys no longer resolve are skipped silently, and the predicate is applied
     * after each project has been fully loaded.
     */
    public List<ProjectEntity> getAll(Predicate<ProjectEntity> predicate) {
        return getAllProjectKeys().stream()
                .flatMap(projectKey -> findProjectByKey(projectKey).stream())
                .filter(predicate)
                .collect(Collectors.toList());
    }

    /**
     * A project passes the text filter when the filter is empty, when its lowercased name contains
     * the lowercased filter, or when its key equals the current project, so the current project is
     * never removed by the text filter. For example, filter pay keeps a project named Payments.
     * The order filter, sort and limit follow, and a negative limit makes Stream.limit throw.
     */
    public List<ProjectEntity> findByFieldWithPagination(UserContextProjectsRequestModel requestModel, Set<String> projectKeys, Predicate<ProjectEntity> filterByOrder, Comparator<ProjectEntity> orderByProperty) {
        return projectKeys.stream()
                .flatMap(projectKey -> findProjectByKey(projectKey).stream())
                .filter(projectEntity -> Strings.isNullOrEmpty(requestModel.filter())
                        || projectEntity.getName().toLowerCase().contains(requestModel.filter().toLowerCase())
                        || projectEntity.getProjectKey().equals(requestModel.current()))
                .filter(filterByOrder)
                .sorted(orderByProperty)
                .limit(requestModel.limit())
                .toList();
    }

    /**
     * Counts the known project keys, leaving out the 'default' project.
     *
     * @return - Filtered project count
     */
    public long getProjectUsed() {
        List<String> keyList = getAllProjectKeys();
        // The comparison ignores case; for example, keys default, a and b give a count of 2.
        long filteredCount = keyList.stream().filter(projectKey -> !projectKey.equalsIgnoreCase("default")).count();
        log.debug("user has total of {} projects, {} after filtering 'default'", keyList.size(), filteredCount);
        return filteredCount;
    }

    /**
     * getUnchecked may load the project just to read its name; the name mapping is removed first,
     * then the project entry, then every shared-resource entry, because a change to one project
     * can change what every other project sees as shared.
     */
    public void invalidate(String projectKey) {
        if (multiTenantService.isEnabled()) {
            return;
        }
        log.debug("Invalidate project `{}`", projectKey);
        ofNullable(projectsCache.getUnchecked(projectKey))
                .map(ProjectEntity::getName)
                .map(ProjectUtils::sanitizeProjectName)
                .ifPresent(projectNameToKeyCache::invalidate);
        projectsCache.invalidate(projectKey);
        projectForSharedResourceCache.invalidateAll();
        // Rebuilding the supplier makes the next key listing hit storage, so added or deleted
        // projects appear right away.
        initProjectKeysSupplier();
    }

    public void invalidateAll() {
        if (multiTenantService.isEnabled()) {
            return;
        }
        log.debug("InvalidateAll event; clearing all entries");
        projectsCache.invalidateAll();
        projectForSharedResourceCache.invalidateAll();
        projectNameToKeyCache.invalidateAll();
        // Clears all three caches and the memoized key list together, so every lookup afterwards
        // reloads from storage.
        initProjectKeysSupplier();
    }

    /**
     * @return true if multi tenancy enabled
     */
    public boolean shouldIgnoreCache() {
        // Used by shouldIgnoreProjectCache to decide whether key lookups bypass the project cache.
        return multiTenantService.isEnabled();
    }
}
