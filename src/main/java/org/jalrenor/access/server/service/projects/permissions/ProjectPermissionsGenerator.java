package org.jalrenor.access.server.service.projects.permissions;

import com.google.common.base.Suppliers;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.Action;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.environments.EnvironmentsService;
import org.jalrenor.access.server.service.environments.ProjectEnvChange;
import org.jalrenor.access.server.service.projects.EnvironmentMapping;
import org.jalrenor.access.server.service.projects.ProjectRepository;
import org.jalrenor.access.server.service.projects.ProjectRepositoryV2;
import org.jalrenor.access.server.service.projects.ProjectUtils;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.access.server.service.projects.RoleChangeEvent;
import org.jalrenor.access.server.service.projects.RolePermissionData;
import org.jalrenor.access.server.service.projects.RolesService;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.jalrenor.access.server.service.projects.permissions.mapper.RolePermissionMapper;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.security.util.Pair;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class ProjectPermissionsGenerator {
    /**
     * Types that never get project permissions, even when configured or shared.
     */
    private static final Set<ResourceType> projectUnsupportedResourceTypes = Set.of(ResourceType.CLEANUP_POLICY, ResourceType.ARCHIVE_POLICY, ResourceType.RESTORE_POLICY);
    private static final Set<ResourceType> projectSupportedResourceTypes = Set.of(ResourceType.REPO, ResourceType.APPLICATION, ResourceType.APPTRUST_POLICY,
            ResourceType.PIPELINE_SOURCE, ResourceType.PIPELINE_INTEGRATION, ResourceType.PIPELINE_NODE_POOL, ResourceType.DESTINATION,
                ResourceType.RELEASE_BUNDLE, ResourceType.ML_MODEL, ResourceType.ML_FEATURESET, ResourceType.ML_DATASOURCE,
                ResourceType.ML_SECRET, ResourceType.ML_RUNTIME_ENV);
    /**
     * Agnostic types get a permission per role across all environments with resources, instead of
     * only per environment in which the role has actions.
     */
    private static final Set<ResourceType> environmentAgnosticResourceTypes = Set.of(ResourceType.DESTINATION, ResourceType.ML_MODEL,
            ResourceType.ML_FEATURESET, ResourceType.ML_SECRET, ResourceType.ML_DATASOURCE, ResourceType.ML_RUNTIME_ENV, ResourceType.APPTRUST_POLICY,
            ResourceType.APPLICATION, ResourceType.APPLICATION_VERSION);
    /**
     * Include-pattern suffixes for the special ML permission, one per ML action.
     */
    private static final Map<RoleActions, String> mlModelActionToIncludePatternMap = Map.of(
            RoleActions.BUILD_MODEL_ML, "**/build",
            RoleActions.INVOKE_MODEL_ML, "**/invoke",
            RoleActions.DEPLOY_MODEL_ML, "**/deploy",
            RoleActions.QUERY_MODEL_ML, "**/query",
            RoleActions.LOG_DATA_MODEL_ML, "**/log-data",
            RoleActions.ALLOW_MODEL_ML, "**/allow");
    private static final Map<RoleActions, String> mlFeaturesetActionToIncludePatternMap = Map.of(
            RoleActions.QUERY_OFFLINE_FEATURESET_ML, "**/query-offline",
            RoleActions.QUERY_ONLINE_FEATURESET_ML, "**/query-online",
            RoleActions.EXECUTE_MANUAL_FEATURESET_ML, "**/execute-manual");
    private static final Map<RoleActions, String> mlDatasourceActionToIncludePatternMap = Map.of(
            RoleActions.QUERY_DATASOURCE_ML, "**/query");
    /**
     * Only these three ML types get the extra "_ML" permission.
     */
    private static final Map<ResourceType, Map<RoleActions, String>> mlResourceTypeRoleActionsToIncludePatternMap = Map.of(
            ResourceType.ML_MODEL, mlModelActionToIncludePatternMap,
            ResourceType.ML_FEATURESET, mlFeaturesetActionToIncludePatternMap,
            ResourceType.ML_DATASOURCE, mlDatasourceActionToIncludePatternMap);
    private final ProjectRepository repository;
    private final ProjectRepositoryV2 repositoryV2;
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final JsonUtils jsonUtils = JsonUtils.getInstance();
    private final Map<ResourceType, RolePermissionMapper> rolePermissionMappers;
    private final RolesService rolesService;
    private final RolesService rolesServiceV2;
    private final EnvironmentMapping environmentMapping;
    private final EnvironmentsService environmentsService;
    private final ProjectV2EnabledEntitiesUtils enabledEntities;
    /**
     * Not final because the event listeners replace these suppliers.
     */
    private Supplier<Optional<RoleEntity>> viewerRoleSupplier;
    private Supplier<Set<String>> globalEnvironmentsSupplier;

    public ProjectPermissionsGenerator(ProjectRepository repository, ProjectRepositoryV2 repositoryV2, List<RolePermissionMapper> rolePermissionMappers,
                                               AccessNodeIdProvider accessNodeIdProvider, RolesService rolesService,
                                               @Qualifier("rolesServiceV2Impl")  RolesService rolesServiceV2,
                                               EnvironmentMapping environmentMapping, EnvironmentsService environmentsService,
                                               ProjectV2EnabledEntitiesUtils enabledEntities) {
        this.repository = repository;
        this.repositoryV2 = repositoryV2;
        // Keyed by each mapper's resource type. Two mappers for the same type make
        // Collectors.toMap throw IllegalStateException at construction, and a type without a
        // mapper yields no actions (see getRoleActions).
        this.rolePermissionMappers = rolePermissionMappers.stream().collect(Collectors.toMap(RolePermissionMapper::getResourceType, Function.identity()));
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.rolesService = rolesService;
        this.rolesServiceV2 = rolesServiceV2;
        this.environmentMapping = environmentMapping;
        this.environmentsService = environmentsService;
        this.enabledEntities = enabledEntities;
        // Suppliers are lazy; nothing is loaded until the first get.
        initViewerRoleSupplier();
        initGlobalEnvironmentsSupplier();
    }

    /**
     * Generates permissions for a specified project and resource type.
     * This method considers the resource type, project configuration, and sharing status
     * to build the relevant permissions for different roles. If the requested resource type is
     * unsupported, or not configured for the specified project, the method skips the creation of permissions.
     * For shared resources, it processes both shared and shared read-only resources.
     *
     * @param projectEntity The project for which permissions are to be generated.
     *                      This includes details about its configured resource types, roles, and other attributes.
     * @param resourceType  The type of resource for which permissions are to be created.
     *                      This determines the specific resources and actions to include in the permissions.
     * @param isShared      A boolean indicating whether the permissions should consider shared resources of the specified type.
     *                      If true, includes only shareTarget permissions for shared resources.
     * @return A list of {@link Permission} objects representing the generated role-based permissions for the specified project and resource type.
     */
    public List<Permission> getRolePermissions(ProjectEntity projectEntity, ResourceType resourceType, boolean isShared) {
        // Unsupported types and types the project neither owns nor receives by sharing produce
        // nothing.
        if (!isRelevantProject(resourceType, projectEntity, isShared)) {
            log.debug("Skip permission creation for irrelevant project `{}`; resource type `{}`; shared - {}", projectEntity.getProjectKey(), resourceType, isShared);
            return Collections.emptyList();
        }

        // Environment info is only needed for APPLICATION and APPLICATION_VERSION
        Map<String, EnvironmentInfo> environmentInfoMap;
        // Only the application types read environment names and categories, so the lookup is
        // skipped for others.
        if (resourceType == ResourceType.APPLICATION_VERSION || resourceType == ResourceType.APPLICATION) {
            environmentInfoMap = buildEnvironmentInfo(projectEntity);
        } else {
            environmentInfoMap = Collections.emptyMap();
        }

        // Metadata cache for optimization: pre-computed once for APPLICATION and APPLICATION_VERSION
        // resource types to avoid redundant role scanning.
        Map<String, ApplicationVersionRoleMetadata> roleMetadataCache = new HashMap<>();
        if (resourceType == ResourceType.APPLICATION_VERSION || resourceType == ResourceType.APPLICATION) {
            for (RoleEntity role : projectEntity.getRoles().values()) {
                roleMetadataCache.put(role.getName(), new ApplicationVersionRoleMetadata(role));
            }
        }

        List<Permission> permissions = convertToPermissionData(resourceType, projectEntity, isShared)
                .flatMap(rolePermissionData -> convertToPermission(rolePermissionData, projectEntity, environmentInfoMap, roleMetadataCache))
                .filter(this::isNotEmptyPermission)
                .peek(permission -> log.trace("Permission generated `{}`", permission.getName()))
                .collect(Collectors.toList());

        // Base application and APPTRUST_POLICY should only be checked once per project
        if (!isShared && (resourceType == ResourceType.APPLICATION || resourceType == ResourceType.APPTRUST_POLICY)) {
            addBaseResourceTypePermissions(projectEntity, resourceType, environmentInfoMap, roleMetadataCache, permissions);
        }

        return permissions;
    }

    /**
     * Generates permissions as per role configured for the specified project.
     * This method considers all the resource types, project configuration, and sharing status
     * to build the relevant permissions for the given role. Unsupported resource types are skipped.
     * It processes the project's own, shared and shared read-only resources.
     *
     * @param projectEntity The project for which permissions are to be generated.
     *                      This includes details about its configured resource types, roles, and other attributes.
     * @param role          The role for which the permissions to be generated based on.
     *                      This determines the specific resources and actions to include in the permissions.
     * @return A list of {@link Permission} objects representing the generated permissions for the specified project and role.
     */
    public List<Permission> getRolePermissions(ProjectEntity projectEntity, RoleEntity role) {
        // Get all the project resource types supported by Access and configured in the project
        // In case of admin role all the supported resources, else only those configured in the project or shared with it
        Set<String> resourceTypes = role.getType() == RoleType.ADMIN ? projectSupportedResourceTypes.stream().map(ResourceType::getKey).collect(Collectors.toSet())
                : Stream.concat(Optional.ofNullable(projectEntity.getResources())
                                    .map(Map::keySet)
                                    .orElse(Collections.emptySet()).stream(),
                                Optional.ofNullable(getSharedResources(projectEntity))
                                    .map(Map::keySet)
                                    .orElse(Collections.emptySet()).stream())
                            .filter(r -> !projectUnsupportedResourceTypes.contains(ResourceType.fromKey(r)))
                            .collect(Collectors.toSet());

        // Add builds & release bundles
        resourceTypes.add(ResourceType.BUILD.getKey());
        resourceTypes.add(ResourceType.RELEASE_BUNDLE.getKey());

        // Environment info for category/name lookup.
        // Computed once for the single role being processed.
        Map<String, EnvironmentInfo> environmentInfoMap = buildEnvironmentInfo(projectEntity);

        // Metadata cache for optimization: pre-computed for the single role being processed
        // to avoid redundant role scanning for APPLICATION and APPLICATION_VERSION.
        Map<String, ApplicationVersionRoleMetadata> roleMetadataCache = new HashMap<>();
        roleMetadataCache.put(role.getName(), new ApplicationVersionRoleMetadata(role));

        List<Permission> permissions = resourceTypes.stream()
                .flatMap(r -> getRolePermissions(projectEntity, role, ResourceType.fromKey(r)))
                .filter(this::isNotEmpty)
                .flatMap(rolePermissionData -> convertToPermission(rolePermissionData, projectEntity, environmentInfoMap, roleMetadataCache))
                .filter(this::isNotEmptyPermission)
                .peek(permission -> log.trace("Permission generated `{}`", permission.getName()))
                .collect(Collectors.toList());
        
        // Prepare user and group members for base application and AppTrust policy permission
        Map<String, Set<String>> roleUsers = getRoleMembers(projectEntity.getUsers());
        Map<String, Set<String>> roleGroups = getRoleMembers(projectEntity.getGroups());
        Set<String> users = roleUsers.getOrDefault(role.getName(), Collections.emptySet());
        Set<String> groups = roleGroups.getOrDefault(role.getName(), Collections.emptySet());
        
        // Add base application and APPTRUST_POLICY permissions if user/groups are available
        for (ResourceType type : List.of(ResourceType.APPLICATION, ResourceType.APPTRUST_POLICY)) {
            addBasePermissionForRole(projectEntity, role, users, groups, type, environmentInfoMap, roleMetadataCache, permissions);
        }

        return permissions;
    }

    private static boolean isMlWithSpecialPermissionResourceType(ResourceType resourceType) {
        return resourceType == ResourceType.ML_MODEL || resourceType == ResourceType.ML_FEATURESET || resourceType == ResourceType.ML_DATASOURCE;
    }

    /**
     * Keeps data that has resources, or is BUILD or RELEASE_BUNDLE, or belongs to an admin role.
     * It must also have a non-blank environment and at least one user or group. Base permissions
     * use a blank environment, which is why they are built directly rather than through this
     * check.
     */
    private boolean isNotEmpty(RolePermissionData rolePermissionData) {
        return (!CollectionUtils.isEmpty(rolePermissionData.getResources()) ||
                rolePermissionData.getResourceType() == ResourceType.BUILD || rolePermissionData.getResourceType() == ResourceType.RELEASE_BUNDLE ||
                        rolePermissionData.getRole().getType().equals(RoleType.ADMIN)) &&
                StringUtils.isNotBlank(rolePermissionData.getEnvironment()) &&
                (!CollectionUtils.isEmpty(rolePermissionData.getUsers()) || !CollectionUtils.isEmpty(rolePermissionData.getGroups()));
    }

    /**
     * Permissions that end up with no actions are dropped.
     */
    private boolean isNotEmptyPermission(Permission permission) {
        return !CollectionUtils.isEmpty(permission.getActions());
    }

    /**
     * Generates permissions for the specified roles in a given project.
     * This method iterates over the provided role names and fetches the corresponding
     * permissions for each role, based on the role entities associated with the project.
     *
     * @param project The project entity for which permissions are being generated.
     *                It must contain a mapping of role names to their entities.
     * @param roleNames A collection of role names for which permissions are to be generated.
     *                  These must correspond to roles defined within the project entity.
     * @return A list of {@link Permission} objects representing the generated role-based permissions for the specified roles.
     *         If no roles are found in the project, an empty list is returned.
     */
    public List<Permission> getRolesPermissions(ProjectEntity project, Collection<String> roleNames) {
        if (CollectionUtils.isEmpty(project.getRoles())) {
            log.debug("Skip permission creation for project `{}`; no roles configured", project.getProjectKey());
            return Collections.emptyList();
        }

        // Requested names that are not roles of the project are ignored.
        return project.getRoles().entrySet().stream()
                .filter(e -> roleNames.contains(e.getKey()))
                .map(e -> getRolePermissions(project, e.getValue()))
                .flatMap(Collection::stream)
                .peek(permission -> log.trace("Permission generated `{}`", permission.getName()))
                .collect(Collectors.toList());
    }

    /**
     * Generates permissions for all the roles in a given project.
     * This method iterates over the roles of the project and fetches the corresponding
     * permissions for each role entity.
     *
     * @param project The project entity for which permissions are being generated.
     * @return A list of {@link Permission} objects representing the generated role-based permissions for all the roles.
     *         If no roles are found in the project, an empty list is returned.
     */
    public List<Permission> getRolePermissions(ProjectEntity project) {
        if (CollectionUtils.isEmpty(project.getRoles())) {
            log.debug("Skip permission creation for project `{}`; no roles configured", project.getProjectKey());
            return Collections.emptyList();
        }

        return project.getRoles().values().stream()
                .flatMap(roleEntity -> getRolePermissions(project, roleEntity).stream())
                .peek(permission -> log.trace("Permission generated `{}`", permission.getActions()))
                .collect(Collectors.toList());
    }

    /**
     * Non-shared uses all project resources. Shared is split into writable and read-only shares,
     * and the read-only half uses the viewer-narrowed role.
     */
    private Stream<RolePermissionData> convertToPermissionData(ResourceType resourceType, ProjectEntity projectEntity, boolean isShared) {
        if (!isShared) {
            Map<String, Set<String>> envToResources = mapEnvToResources(resourceType, projectEntity,
                    projectEntity.getResources(), false, false);
            return convertToPermissionData(resourceType, projectEntity, isShared, envToResources, false);
        }

        Map<String, ProjectResourcesEntity> sharedResources = getSharedResources(projectEntity);
        Map<String, Set<String>> envToSharedResources = mapEnvToResources(resourceType, projectEntity,
                sharedResources, true, false);
        Map<String, Set<String>> envToShareReadOnlyResources = mapEnvToResources(resourceType, projectEntity,
                sharedResources, true, true);

        return Stream.concat(convertToPermissionData(resourceType, projectEntity, true, envToSharedResources, false),
                convertToPermissionData(resourceType, projectEntity, true, envToShareReadOnlyResources, true));
    }

    private Map<String, ProjectResourcesEntity> getSharedResources(ProjectEntity projectEntity) {
        if (enabledEntities.isProjectV2Enabled() && enabledEntities.isUseInternalV2()) {
            return repositoryV2.getSharedResources(projectEntity.getProjectKey());
        } else {
            return repository.getSharedResources(projectEntity.getProjectKey());
        }
    }

    @Nonnull
    private Stream<RolePermissionData> convertToPermissionData(ResourceType resourceType, ProjectEntity projectEntity, boolean isShared,
                                                               Map<String, Set<String>> envToResources, boolean isReadOnly) {
        Map<String, Set<String>> roleUsers = getRoleMembers(projectEntity.getUsers());
        Map<String, Set<String>> roleGroups = getRoleMembers(projectEntity.getGroups());
        // A project with no users and no groups in any role yields nothing.
        if (CollectionUtils.isEmpty(roleUsers) && CollectionUtils.isEmpty(roleGroups)) {
            return Stream.empty();
        }

        // Agnostic types: every role paired with every environment that has resources. Roles
        // without members get empty sets and are filtered out.
        if (environmentAgnosticResourceTypes.contains(resourceType)) {
            // Environment agnostic resources: create role per role entity. resources per environment
            return envToResources.entrySet().stream().flatMap(entry -> projectEntity.getRoles().entrySet().stream().map(role ->
                            getRolePermissionData(resourceType, role.getValue(), roleUsers.get(role.getKey()), roleGroups.get(role.getKey()),
                                    entry.getValue(), entry.getKey(), projectEntity.getName(), projectEntity.getProjectKey(), isShared, isReadOnly)))
                    .filter(this::isNotEmpty);
        }

        // Environment specific resources: create role per environment action. resources per environment
        Map<String, Set<RoleEntity>> envToRole = mapEnvironmentsToRoles(projectEntity);
        // Only environments in which a role has actions are visited. An environment without
        // resources gets an empty set, which isNotEmpty keeps only for admin, BUILD or
        // RELEASE_BUNDLE.
        return envToRole.entrySet().stream().flatMap(env -> env.getValue().stream().map(role ->
                        getRolePermissionData(resourceType, role, roleUsers.get(role.getName()), roleGroups.get(role.getName()),
                                envToResources.get(env.getKey()), env.getKey(), projectEntity.getName(), projectEntity.getProjectKey(), isShared, isReadOnly))).
                filter(this::isNotEmpty);
    }

    /**
     * Inverts roles to environment ids, e.g. role A with DEV, PROD and role B with PROD gives
     * {DEV: [A], PROD: [A, B]}.
     */
    private Map<String, Set<RoleEntity>> mapEnvironmentsToRoles(ProjectEntity projectEntity) {
        if (CollectionUtils.isEmpty(projectEntity.getRoles())) {
            return Collections.emptyMap();
        }

        return projectEntity.getRoles().values().stream()
                .flatMap(role -> role.getEnvironmentActions().stream().map(e -> new Pair<>(e.getId(), role)))
                .collect(Collectors.groupingBy(Pair::getFirst, HashMap::new, Collectors.mapping(Pair::getSecond, Collectors.toSet())));
    }

    private Stream<RolePermissionData> getRolePermissions(ProjectEntity projectEntity, RoleEntity role, ResourceType resourceType) {
        Map<String, ProjectResourcesEntity> sharedResources = getSharedResources(projectEntity);

        // Compute resources available in each environment/shared status for a given resourceType
        Map<String, Set<String>> envToResources = mapEnvToResources(resourceType, projectEntity, projectEntity.getResources(), false, false);
        Map<String, Set<String>> envToSharedResources = mapEnvToResources(resourceType, projectEntity, sharedResources, true, false);
        Map<String, Set<String>> envToSharedReadOnlyResources = mapEnvToResources(resourceType, projectEntity, sharedResources, true, true);

        // Compute users and groups that has access to the particular role
        Set<String> users = extractRoleMembers(role, projectEntity.getUsers());
        Set<String> groups = extractRoleMembers(role, projectEntity.getGroups());

        // Builds and release bundles are never shared, so only the project's own data is produced
        // for them.
        return Stream.concat(
                getRolePermissionData(projectEntity, role, resourceType, envToResources, users, groups, false, false),
                resourceType != ResourceType.BUILD && resourceType != ResourceType.RELEASE_BUNDLE ?
                        Stream.concat(getRolePermissionData(projectEntity, role, resourceType, envToSharedResources, users, groups, true, false),
                            getRolePermissionData(projectEntity, role, resourceType, envToSharedReadOnlyResources, users, groups, true, true))
                :
                        Stream.empty());
    }

    /*
    * Generate role permission data for a specific resource type, iterating across envToResources assigned for this particular role.
    */
    @Nonnull
    private Stream<RolePermissionData> getRolePermissionData(ProjectEntity projectEntity, RoleEntity role, ResourceType resourceType,
                                                             Map<String, Set<String>> envToResources, Set<String> users, Set<String> groups,
                                                             boolean isShared, boolean isReadOnly) {
        if (environmentAgnosticResourceTypes.contains(resourceType)) {
            return envToResources.entrySet().stream().map(entry -> getRolePermissionData(resourceType, role, users, groups, entry.getValue(),
                    entry.getKey(), projectEntity.getName(), projectEntity.getProjectKey(), isShared, isReadOnly)).filter(this::isNotEmpty);
        }

        // Keep environments of builds and release bundles, of admin roles, or that have resources
        return role.getEnvironmentActions().stream()
                .filter(key -> (resourceType == ResourceType.BUILD || resourceType == ResourceType.RELEASE_BUNDLE)
                        || role.getType() == RoleType.ADMIN || envToResources.containsKey(key.getId()))
                .map(env -> getRolePermissionData(resourceType, role, users, groups, envToResources.get(env.getId()),
                            env.getId(), projectEntity.getName(), projectEntity.getProjectKey(), isShared, isReadOnly)
                );
    }

    private RolePermissionData getRolePermissionData(ResourceType resourceType, RoleEntity role, Set<String> users, Set<String> groups, Set<String> resources,
                                                     String environment, String projectName, String projectKey, boolean isShared, boolean isReadOnly) {
        return RolePermissionData.builder()
                .role(isReadOnly ? getSharedReadOnlyRole(role) : role)
                .projectName(projectName)
                .projectKey(projectKey)
                .environment(environment)
                .resourceType(resourceType)
                .shared(isShared)
                .readOnly(isReadOnly)
                .resources(CollectionUtils.isEmpty(resources) ? Collections.emptySet() : resources)
                .users(CollectionUtils.isEmpty(users) ? Collections.emptySet() : users)
                .groups(CollectionUtils.isEmpty(groups) ? Collections.emptySet() : groups)
                .build();
    }

    private RoleEntity getSharedReadOnlyRole(RoleEntity role) {
        Optional<RoleEntity> viewerRole = viewerRoleSupplier.get();

        // Works on a copy so replacing the environment actions below leaves the caller's role
        // untouched.
        RoleEntity roleEntity = role.toBuilder().build();

        // For each environment role entity from the original role, find the corresponding environment role entity in the viewer role
        // and calculate the intersection of the actions. If no viewer role is found, use the default viewer role.
        roleEntity.setEnvironmentActions(
            role.getEnvironmentActions().stream()
                .map(env -> getSharedReadOnlyEnvRole(env, viewerRole.orElse(CannedRoles.DEFAULT_VIEWER)))
                .collect(Collectors.toList())
        );

        return roleEntity;
    }

    private void initViewerRoleSupplier() {
        // Cached for up to 10 minutes. Building a new supplier discards the cached value, which is
        // how the event listeners force a reload.
        viewerRoleSupplier = Suppliers.memoizeWithExpiration(() ->
            getEnabledService().getRoleAnonymous("Viewer", false), 10, TimeUnit.MINUTES);
    }

    private void initGlobalEnvironmentsSupplier() {
        globalEnvironmentsSupplier = Suppliers.memoizeWithExpiration(() -> {
            if (enabledEntities.isUseInternalV2()) {
                return environmentMapping.getAllowedEnvIdMap("default").keySet();
            }
            return environmentsService.getAllowedEnvIdMap("default").keySet();
        }, 10, TimeUnit.MINUTES);
    }

    /**
     * Highest precedence runs this before lower-precedence listeners of the same events, so they
     * read a fresh viewer role. Import and stale-recovery events always reset; role changes reset
     * only when the role is "Viewer".
     */
    @EventListener({RoleChangeEvent.class, ImportEndEvent.class, RecoverFromStaleStatusEvent.class})
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public void onRoleChange(Object event) {
        log.debug("Invalidating viewer role cache");
        if (event instanceof RoleChangeEvent roleChangeEvent) {
            if (roleChangeEvent.getRoleName().equals("Viewer")) {
                log.debug("Viewer role change detected, invalidating viewer role cache");
                initViewerRoleSupplier();
            }
        } else {
            initViewerRoleSupplier();
        }
    }

    /**
     * Global environments are read from the "default" project, so only its environment changes,
     * imports and stale recovery reset the cache.
     */
    @EventListener({ProjectEnvChange.class, ImportEndEvent.class, RecoverFromStaleStatusEvent.class})
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public void onEnvironmentChange(Object event) {
        log.debug("Invalidating global environments cache");
        if (event instanceof ProjectEnvChange projectEnvChange) {
            if (projectEnvChange.getProjectKey().equals("default")) {
                log.debug("Default project environment change detected, invalidating global environments cache");
                initGlobalEnvironmentsSupplier();
            }
        } else {
            initGlobalEnvironmentsSupplier();
        }
    }

    private RolesService getEnabledService() {
        if (enabledEntities.isRolesV2Enabled("default") && enabledEntities.isUseInternalV2()) {
            return rolesServiceV2;
        } else {
            return rolesService;
        }
    }

    private EnvironmentRoleEntity getSharedReadOnlyEnvRole(EnvironmentRoleEntity env, RoleEntity viewerRole) {
        // Based on the env id, find the viewer role entity. If none found, use the default viewer role.
        EnvironmentRoleEntity environmentRoleEntity = viewerRole.getEnvironmentActions().stream()
                .filter(e -> e.getId().equals(env.getId()))
                .findFirst()
                .or(() -> {
                    log.debug("Global viewer role was not found, using default Viewer role.");
                    return CannedRoles.DEFAULT_VIEWER.getEnvironmentActions().stream()
                            .filter(v -> v.getId().equalsIgnoreCase("DEV"))
                            .findFirst();
                })
                .orElseThrow(() -> new IllegalStateException("Failed to get Viewer role env action."));

        // Create a new bit set by copying the original environment role portion
        BitSet newMask = (BitSet) env.getBitSetActions().clone();
        newMask.and(environmentRoleEntity.getBitSetActions());

        // Calculate intersection of actions between the original role and the global viewer role
        return EnvironmentRoleEntity.builder()
                .id(env.getId())
                .mask(env.getMask() & environmentRoleEntity.getMask())
                .bitSetActions(newMask).build();
    }

    private boolean isRelevantProject(ResourceType resourceType, ProjectEntity projectEntity, boolean isShared) {
        // Unsupported types are irrelevant even when shared.
        if (projectUnsupportedResourceTypes.contains(resourceType)) {
            return false;
        }
        // Base application and AppTrust policy should always be considered as relevant (even if not configured)
        if (!isShared && (resourceType == ResourceType.APPLICATION 
                || resourceType == ResourceType.APPTRUST_POLICY)) {
            return true;
        }
        return isShared ? getSharedResources(projectEntity).containsKey(resourceType.getKey()) :
                !CollectionUtils.isEmpty(projectEntity.getResources()) && projectEntity.getResources().containsKey(resourceType.getKey());
    }

    @Nonnull
    private Set<String> extractRoleMembers(RoleEntity role, Map<String, ProjectMembership> members) {
        // Members are matched by role name.
        return members.entrySet().stream()
                .filter(e -> e.getValue().getRoles() != null && e.getValue().getRoles().contains(role.getName()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    private Map<String, Set<String>> mapEnvToResources(ResourceType resourceType, ProjectEntity projectEntity,
                                                       Map<String, ProjectResourcesEntity> resourcesEntityMap,
                                                       boolean isShared, boolean isReadOnly) {

        Set<String> globalAndProjectEnvironments = getGlobalAndProjectEnvironments(projectEntity);

        // Resources are configured for the resource type: group their names by environment
        if (!CollectionUtils.isEmpty(resourcesEntityMap) && resourcesEntityMap.get(resourceType.getKey()) != null) {
            return resourcesEntityMap.get(resourceType.getKey()).getResources().values().stream()
                    .filter(getMapEnvToResourcePredicate(isShared, isReadOnly))
                    .flatMap(resource ->
                            // resolve shared resource environments to those available in the target project
                            environmentAgnosticResourceTypes.contains(resourceType) ? globalAndProjectEnvironments.stream().map(e -> new Pair<>(e, resource.getResourceName())) :
                                    resource.getEnvironments().stream().filter(env -> !isShared || globalAndProjectEnvironments.contains(env)).map(e -> new Pair<>(e, resource.getResourceName())))
                    .collect(Collectors.groupingBy(Pair::getFirst, HashMap::new, Collectors.mapping(Pair::getSecond, Collectors.toSet())));
        }

        // No resources configured for the resource type: map the project-wide types to all allowed environments without resources
        return (resourceType == ResourceType.BUILD || resourceType == ResourceType.RELEASE_BUNDLE
                || resourceType == ResourceType.DESTINATION || resourceType == ResourceType.APPLICATION 
                || resourceType == ResourceType.APPLICATION_VERSION || resourceType == ResourceType.APPTRUST_POLICY
                || isMlResourceType(resourceType)) ?
                globalAndProjectEnvironments.stream().collect(Collectors.toMap(env -> env, o -> Collections.emptySet())) : Collections.emptyMap();
    }

    // Global environments, plus the project's own environments for projects other than the default one
    private Set<String> getGlobalAndProjectEnvironments(ProjectEntity projectEntity) {
        Set<String> globalEnvs = globalEnvironmentsSupplier.get();

        // For the default project the cached global set itself is returned, so callers must not
        // modify it.
        if ("default".equals(projectEntity.getProjectKey())) {
            return globalEnvs;
        } else {
            // Copied so adding project environments never changes the cached global set.
            Set<String> combinedEnvs = new HashSet<>(globalEnvs);
            if (projectEntity.getEnvironments() != null) {
                combinedEnvs.addAll(projectEntity.getEnvironments().values().stream()
                        .map(EnvironmentEntity::getId)
                        .filter(StringUtils::isNotBlank)
                        .collect(Collectors.toSet()));
            }
            return combinedEnvs;
        }
    }

    @Nonnull
    private Predicate<ProjectResourceEntity> getMapEnvToResourcePredicate(boolean isShared, boolean isReadOnly) {
        // Read-only: shared-in resources marked read-only. Shared: shared-in resources that are
        // writable. Non-shared: every resource in the given map.
        if (isReadOnly) {
            return res -> res.isShareTarget() && res.isSharedReadOnly();
        } else if (isShared) {
            return res -> res.isShareTarget() && !res.isSharedReadOnly();
        }

        return res -> true;
    }

    /**
     * Inverts membership to role name -> members, e.g. {u1: [Dev, QA], u2: [QA]} gives {Dev: [u1],
     * QA: [u1, u2]}.
     */
    private HashMap<String, Set<String>> getRoleMembers(Map<String, ProjectMembership> members) {
        return members.entrySet()
                .stream()
                .filter(e -> e.getValue().getRoles() != null)
                .flatMap(e -> e.getValue().getRoles().stream().map(r -> new Pair<>(r, e.getKey())))
                .collect(Collectors.groupingBy(Pair::getFirst, HashMap::new, Collectors.mapping(Pair::getSecond, Collectors.toSet())));
    }

    private Stream<PermissionImpl> convertToPermission(RolePermissionData rolePermissionData, ProjectEntity projectEntity,
                                                       Map<String, EnvironmentInfo> environmentInfoMap,
                                                       Map<String, ApplicationVersionRoleMetadata> roleMetadataCache) {
        List<PermissionImpl> permissionsList = new ArrayList<>();
        String name = ProjectPermissionUtils.generateProjectName(rolePermissionData);

        // Get role metadata for optimization
        ApplicationVersionRoleMetadata appVersionMetadata = null;
        if (rolePermissionData.getResourceType() == ResourceType.APPLICATION_VERSION ||
            rolePermissionData.getResourceType() == ResourceType.APPLICATION) {
            // Falls back to computing metadata when no cache is given or the role is missing from
            // it.
            appVersionMetadata = roleMetadataCache != null ? roleMetadataCache.get(rolePermissionData.getRole().getName()) : null;
            if (appVersionMetadata == null) {
                appVersionMetadata = new ApplicationVersionRoleMetadata(rolePermissionData.getRole());
            }
        }

        // Generate actions either for shared or non-shared resources
        List<Action> roleActions = getRoleActions(rolePermissionData, projectEntity, rolePermissionData.isReadOnly(), environmentInfoMap, appVersionMetadata);

        // add read action for ML write or delete action
        addReadActionForMlWriteOrDelete(rolePermissionData, roleActions);

        // Created and modified share one timestamp since the permission is generated fresh.
        long now = ClockUtils.epochMillis();
        PermissionImpl.Builder builder = PermissionImpl.builder()
                .name(name)
                .serviceId(accessNodeIdProvider.getAccessServerId())
                .displayName(name)
                .resourceType(rolePermissionData.getResourceType())
                .implicit(true)
                .created(now)
                .modified(now);

        addMemberActions(rolePermissionData.getUsers(), roleActions, builder::addUserAction);
        addMemberActions(rolePermissionData.getGroups(), roleActions, builder::addGroupAction);
        // Add custom data
        String customData = rolePermissionData.getResourceType() == ResourceType.APPLICATION_VERSION ?
                convertToApplicationVersionCustomData(rolePermissionData, roleActions, environmentInfoMap) : convertToCustomData(rolePermissionData);
        builder.customData(customData);
        permissionsList.add(builder.build());

        // For APPLICATION permissions with resources, also create an APPLICATION_VERSION permission
        // for the same resources
        if (rolePermissionData.getResourceType() == ResourceType.APPLICATION
                && !CollectionUtils.isEmpty(rolePermissionData.getResources())) {
            PermissionImpl versionPermission = createApplicationVersionPermission(
                    rolePermissionData, projectEntity, environmentInfoMap, appVersionMetadata);
            permissionsList.add(versionPermission);
        }

        // Special ML permission only for types with special actions, and never for read-only
        // shares.
        if (isMlWithSpecialPermissionResourceType(rolePermissionData.getResourceType()) && !rolePermissionData.isReadOnly()) {
            permissionsList.add(convertToMlPermission(rolePermissionData));
        }

        return permissionsList.stream();
    }

    /**
     * Creates an APPLICATION_VERSION variant of the given APPLICATION permission.
     * The resulting permission covers the same application(s) but targeted at APPLICATION_VERSION resource type,
     * enabling separate actions for read, create, release, etc., independent from APPLICATION actions.
     */
    private PermissionImpl createApplicationVersionPermission(RolePermissionData rolePermissionData, ProjectEntity projectEntity,
                                                              Map<String, EnvironmentInfo> environmentInfoMap,
                                                              ApplicationVersionRoleMetadata appVersionMetadata) {
        // The copy keeps role, environment, members and resources; only the type changes.
        RolePermissionData data = rolePermissionData.toBuilder().resourceType(ResourceType.APPLICATION_VERSION).build();
        String name = ProjectPermissionUtils.generateProjectName(data);
        List<Action> roleActions = getRoleActions(data, projectEntity, data.isReadOnly(), environmentInfoMap, appVersionMetadata);
        long now = ClockUtils.epochMillis();
        PermissionImpl.Builder builder = PermissionImpl.builder()
                .name(name)
                .serviceId(accessNodeIdProvider.getAccessServerId())
                .displayName(name)
                .resourceType(data.getResourceType())
                .implicit(true)
                .created(now)
                .modified(now);

        addMemberActions(data.getUsers(), roleActions, builder::addUserAction);
        addMemberActions(data.getGroups(), roleActions, builder::addGroupAction);
        builder.customData(convertToApplicationVersionCustomData(data, roleActions, environmentInfoMap));
        return builder.build();
    }

    /**
     * Adds permissions for base resource types (application and AppTrust policy) for all roles in the project.
     * This method creates a single permission per role that allows access to all base resources of the specified type.
     * These permissions are created once per project, not per resource or environment.
     *
     * @param projectEntity       The project
     * @param resourceType        The base resource type (APPLICATION or APPTRUST_POLICY)
     * @param permissions      The list to add the generated permissions to
     */
    private void addBaseResourceTypePermissions(ProjectEntity projectEntity, ResourceType resourceType,
                                                Map<String, EnvironmentInfo> environmentInfoMap,
                                                Map<String, ApplicationVersionRoleMetadata> roleMetadataCache,
                                                List<Permission> permissions) {
        if (CollectionUtils.isEmpty(projectEntity.getRoles())) {
            return;
        }

        // Get all users and groups for the project
        Map<String, Set<String>> roleUsers = getRoleMembers(projectEntity.getUsers());
        Map<String, Set<String>> roleGroups = getRoleMembers(projectEntity.getGroups());

        // Add permission for each role
        for (Map.Entry<String, RoleEntity> roleEntry : projectEntity.getRoles().entrySet()) {
            Set<String> users = roleUsers.getOrDefault(roleEntry.getKey(), Collections.emptySet());
            Set<String> groups = roleGroups.getOrDefault(roleEntry.getKey(), Collections.emptySet());
            addBasePermissionForRole(projectEntity, roleEntry.getValue(), users, groups, resourceType,
                    environmentInfoMap, roleMetadataCache, permissions);
        }
    }

    private void addBasePermissionForRole(ProjectEntity projectEntity, RoleEntity role,
                                          Set<String> users, Set<String> groups, ResourceType resourceType,
                                          Map<String, EnvironmentInfo> environmentInfoMap,
                                          Map<String, ApplicationVersionRoleMetadata> roleMetadataCache,
                                          List<Permission> permissions) {
        if (CollectionUtils.isEmpty(users) && CollectionUtils.isEmpty(groups)) {
            return;
        }

        // Build base permission data (environment not needed for base resources)
        RolePermissionData baseData = RolePermissionData.builder()
                .role(role)
                .projectName(projectEntity.getName())
                .projectKey(projectEntity.getProjectKey())
                .environment("")
                .resourceType(resourceType)
                .shared(false)
                .readOnly(false)
                .users(users)
                .groups(groups)
                .build();
        // May be null, e.g. for APPTRUST_POLICY where no cache is filled; only the
        // APPLICATION_VERSION path reads it, and it builds its own when null.
        ApplicationVersionRoleMetadata appVersionMetadata = roleMetadataCache != null ? roleMetadataCache.get(role.getName()) : null;
        // Generate role actions
        List<Action> roleActions = getRoleActions(baseData, projectEntity, false, environmentInfoMap, appVersionMetadata);
        // Unlike the main path, an action-less base permission is skipped here rather than
        // filtered later.
        if (CollectionUtils.isEmpty(roleActions)) {
            return;
        }

        // Generate permission name
        String name = ProjectPermissionUtils.generateProjectName(baseData);

        long now = ClockUtils.epochMillis();
        PermissionImpl.Builder builder = PermissionImpl.builder()
                .name(name)
                .serviceId(accessNodeIdProvider.getAccessServerId())
                .displayName(name)
                .resourceType(resourceType)
                .implicit(true)
                .created(now)
                .modified(now);

        addMemberActions(users, roleActions, builder::addUserAction);
        addMemberActions(groups, roleActions, builder::addGroupAction);

        // For base resources, all resources are included (** pattern)
        String customData = jsonUtils.writeValueAsString(
                PermissionCustomData.builder()
                        .includePattern("**")
                        .repoKeys(List.of(projectEntity.getProjectKey()))
                        .build()
        );
        builder.customData(customData);

        permissions.add(builder.build());
    }

    /**
     * Builds custom data JSON for an APPLICATION_VERSION permission.
     * The resources are used as repoKeys. For DISTRIBUTE actions, env-prefixed app names
     * (e.g., "DEV:app-name") are added as well.
     *
     * @param data             The role permission data
     * @param roleActions      The list of resolved role actions
     * @param environmentInfoMap Map from environment ID to its category/name info
     * @return Serialized PermissionCustomData JSON string
     */
    private String convertToApplicationVersionCustomData(RolePermissionData data, List<Action> roleActions,
                                                        Map<String, EnvironmentInfo> environmentInfoMap) {
        // Copied so env-prefixed names can be appended without changing the data's resources.
        List<String> repoKeys = new ArrayList<>(data.getResources());

        // If DISTRIBUTE action exists, add env-prefixed app names
        if (roleActions.contains(Action.DISTRIBUTE)) {
            String environmentId = data.getEnvironment();
            String environmentName = environmentInfoMap != null && environmentInfoMap.containsKey(environmentId)
                    ? environmentInfoMap.get(environmentId).name()
                    : null;
            // Uses the environment name, not its id. E.g. name "DEV" with resources [app1] gives
            // repoKeys [app1, DEV:app1]. Without a name only the plain keys are written.
            if (StringUtils.isNotBlank(environmentName)) {
                // Add env-prefixed names
                for (String resource : data.getResources()) {
                    repoKeys.add(environmentName + ":" + resource);
                }
            } else {
                log.warn("Environment name not found for environment ID '{}'; skipping env-prefixed repoKeys in APPLICATION_VERSION customData", environmentId);
            }
        }

        return jsonUtils.writeValueAsString(PermissionCustomData.builder()
                .includePattern("**")
                .repoKeys(repoKeys)
                .build());
    }

    private static void addReadActionForMlWriteOrDelete(RolePermissionData rolePermissionData, List<Action> roleActions) {
        if (isMlResourceType(rolePermissionData.getResourceType()) && (roleActions.contains(Action.DEPLOY) || roleActions.contains(Action.DELETE))) {
            // Safe to append: the MANAGE shortcut in getRoleActions excludes all ML types, and the
            // empty fallback never contains DEPLOY or DELETE. So the list reaching this line with
            // either action came from the mapper collector. READ is appended even if already
            // present.
            roleActions.add(Action.READ);
        }
    }

    private PermissionImpl convertToMlPermission(RolePermissionData rolePermissionData) {
        // The "_ML" suffix keeps the special permission's name apart from the regular one for the
        // same data.
        String name = ProjectPermissionUtils.generateProjectName(rolePermissionData) + "_ML";
        // Non-admin roles without any of the type's special ML actions get no actions. The
        // resulting permission is then dropped by isNotEmptyPermission.
        List<Action> roleActions = List.of();
        boolean isAdmin = rolePermissionData.getRole().getType().equals(RoleType.ADMIN);
        // True when any of this type's special ML actions is set in any of the role's
        // environments, not only the permission's environment.
        boolean hasDistributeActionAccordingToRoleActions = hasSpecialMlRoleActionForResourceType(rolePermissionData);
        if (hasDistributeActionAccordingToRoleActions || isAdmin) {
            // Add distribute action
            roleActions = List.of(Action.DISTRIBUTE);
        }
        long now = ClockUtils.epochMillis();
        PermissionImpl.Builder builder = PermissionImpl.builder()
                .name(name)
                .serviceId(accessNodeIdProvider.getAccessServerId())
                .displayName(name)
                .resourceType(rolePermissionData.getResourceType())
                .implicit(true)
                .created(now)
                .modified(now);

        addMemberActions(rolePermissionData.getUsers(), roleActions, builder::addUserAction);
        addMemberActions(rolePermissionData.getGroups(), roleActions, builder::addGroupAction);
        builder.customData(convertToSpecialMlCustomData(rolePermissionData));

        return builder.build();
    }

    @Nonnull
    private List<Action> getRoleActions(RolePermissionData rolePermissionData, ProjectEntity projectEntity, boolean isReadOnly,
                                        Map<String, EnvironmentInfo> environmentInfoMap,
                                        ApplicationVersionRoleMetadata appVersionMetadata) {

        // Applies only to types outside this list.
        if (ResourceType.BUILD != rolePermissionData.getResourceType() &&
            ResourceType.RELEASE_BUNDLE != rolePermissionData.getResourceType() &&
            ResourceType.APPLICATION != rolePermissionData.getResourceType() &&
            ResourceType.APPLICATION_VERSION != rolePermissionData.getResourceType() &&
            ResourceType.APPTRUST_POLICY != rolePermissionData.getResourceType() &&
            ResourceType.DESTINATION != rolePermissionData.getResourceType() &&
            ResourceType.ML_MODEL != rolePermissionData.getResourceType() &&
            ResourceType.ML_FEATURESET != rolePermissionData.getResourceType() &&
            ResourceType.ML_DATASOURCE != rolePermissionData.getResourceType() &&
            ResourceType.ML_SECRET != rolePermissionData.getResourceType() &&
            ResourceType.ML_RUNTIME_ENV != rolePermissionData.getResourceType() &&
             rolePermissionData.getRole().getType().equals(RoleType.ADMIN) &&
             CollectionUtils.isEmpty(rolePermissionData.getResources()) && !isReadOnly) {

            // Shortcut only for admin roles on types outside this list (for example REPO or the
            // pipeline types) with no resources and not read-only. Such a permission grants MANAGE
            // alone and never consults a mapper.
            return List.of(Action.MANAGE);
        }
        

        // No mapper for the type means no actions.
        return Optional.ofNullable(rolePermissionMappers.get(rolePermissionData.getResourceType()))
                .map(rolePermissionMapper -> getRoleActions(rolePermissionMapper, rolePermissionData.getRole(),
                        rolePermissionData.getEnvironment(), projectEntity, rolePermissionData.isReadOnly(),
                        environmentInfoMap, appVersionMetadata))
                .orElse(Collections.emptyList());
    }

    /**
     * Every member gets every action, e.g. 2 users and 3 actions make 6 calls.
     */
    private void addMemberActions(Set<String> members, List<Action> roleActions, BiFunction<String, Action, PermissionImpl.Builder> adder) {
        if (CollectionUtils.isEmpty(members)) {
            return;
        }

        members.forEach(member -> roleActions.forEach(action -> adder.apply(member, action)));
    }

    private String convertToCustomData(RolePermissionData rolePermissionData) {
        ResourceType resourceType = rolePermissionData.getResourceType();
        // One rule per destination site, with city and country codes wildcarded.
        if (resourceType.equals(ResourceType.DESTINATION)) {
            List<DestinationRule> rules = rolePermissionData.getResources()
                    .stream()
                    .map(destination -> DestinationRule.builder()
                            .siteName(destination)
                            .cityName("*")
                            .countryCodes(List.of("*"))
                            .build()
                    )
                    .toList();
            DestinationCustomData destinationCustomData = DestinationCustomData.builder()
                    .destinationRules(rules)
                    .build();
            return jsonUtils.writeValueAsString(destinationCustomData);
        }

        PermissionCustomData.PermissionCustomDataBuilder builder = PermissionCustomData.builder();
        // These types list resources as repoKeys with a catch-all pattern. The remaining types
        // encode scope in the include pattern.
        if (!resourceType.equals(ResourceType.REPO) && !isMlResourceType(resourceType) && 
                !resourceType.equals(ResourceType.APPLICATION) && !resourceType.equals(ResourceType.APPLICATION_VERSION) &&
            !resourceType.equals(ResourceType.APPTRUST_POLICY)) {
            if (resourceType.equals(ResourceType.BUILD)) {
                builder.includePattern("**")
                        .repoKeys(List.of(ProjectUtils.buildRepoName(rolePermissionData.getProjectKey())));
            } else if (resourceType.equals(ResourceType.RELEASE_BUNDLE)) {
                // Release bundle permissions span both release bundle repos and the application
                // versions repo.
                builder.includePattern("**")
                        .repoKeys(List.of(ProjectUtils.releaseBundleRepoName(rolePermissionData.getProjectKey())
                                , ProjectUtils.releaseBundleV2RepoName(rolePermissionData.getProjectKey())
                                , ProjectUtils.applicationVersionsRepoName(rolePermissionData.getProjectKey()))); // Add application version repo in releaseBundle resources only
            } else {
                builder.includePattern(rolePermissionData.getResources().stream()
                        .map(r -> r + "/**")
                        .collect(Collectors.joining(",")));
            }
        } else {
            builder.includePattern("**")
                    .repoKeys(new ArrayList<>(rolePermissionData.getResources()));
        }

        // Pipeline types also carry the project name and key.
        if (resourceType == ResourceType.PIPELINE_SOURCE || 
            resourceType == ResourceType.PIPELINE_INTEGRATION || 
            resourceType == ResourceType.PIPELINE_NODE_POOL) {
            builder.projectName(rolePermissionData.getProjectName());
            builder.projectKey(rolePermissionData.getProjectKey());
        }

        return jsonUtils.writeValueAsString(builder.build());
    }

    private static boolean isMlResourceType(ResourceType resourceType) {
        return resourceType.equals(ResourceType.ML_MODEL) || resourceType.equals(ResourceType.ML_FEATURESET)
                || resourceType.equals(ResourceType.ML_DATASOURCE) || resourceType.equals(ResourceType.ML_SECRET)
                || resourceType.equals(ResourceType.ML_RUNTIME_ENV);
    }

    private String convertToSpecialMlCustomData(RolePermissionData rolePermissionData) {
        ResourceType resourceType = rolePermissionData.getResourceType();
        boolean isAdmin = rolePermissionData.getRole().getType().equals(RoleType.ADMIN);
        PermissionCustomData.PermissionCustomDataBuilder builder = PermissionCustomData.builder();
        if (mlResourceTypeRoleActionsToIncludePatternMap.containsKey(resourceType)) {
            String includePattern = mlResourceTypeRoleActionsToIncludePatternMap.get(resourceType).entrySet().stream()
                    .filter(entry -> isAdmin || hasRoleAction(rolePermissionData, entry.getKey()))
                    .map(Map.Entry::getValue)
                    .collect(Collectors.joining(","));
            builder.includePattern(includePattern)
                    .repoKeys(new ArrayList<>(rolePermissionData.getResources()));
        }

        return jsonUtils.writeValueAsString(builder.build());
    }

    private boolean hasRoleAction(RolePermissionData rolePermissionData, RoleActions action) {
        // Looks across all environment entries of the role, ignoring the permission's own
        // environment.
        return rolePermissionData.getRole().getEnvironmentActions().stream().anyMatch(env -> env.isActionSet(action));
    }

    private boolean hasSpecialMlRoleActionForResourceType(RolePermissionData rolePermissionData) {
        // Types without special ML actions resolve to an empty set, so the check is false.
        Set<RoleActions> resourceTypeSpecialActions = Optional.ofNullable(mlResourceTypeRoleActionsToIncludePatternMap.get(rolePermissionData.getResourceType()))
                .map(Map::keySet)
                .orElse(Collections.emptySet());
        return hasAnyRoleAction(rolePermissionData, resourceTypeSpecialActions);
    }

    private boolean hasAnyRoleAction(RolePermissionData rolePermissionData, Set<RoleActions> actions) {
        return actions.stream().anyMatch(action -> hasRoleAction(rolePermissionData, action));
    }

    /**
     * Builds a map from environment ID to its stage category and name for the given project.
     * The environment's own category is used when set; otherwise the environment ID {@code PROD}
     * maps to {@link StageCategory#RELEASE} and all other environments to {@link StageCategory#PROMOTE}.
     *
     * @param projectEntity The project entity
     */
    private Map<String, EnvironmentInfo> buildEnvironmentInfo(ProjectEntity projectEntity) {
        Map<String, EnvironmentInfo> environmentInfoMap = new HashMap<>();
        // The environment's category wins; otherwise PROD (any case) is RELEASE and everything
        // else PROMOTE.
        environmentsService.getAllEnvironmentsForProject(projectEntity.getProjectKey()).forEach(env -> {
            StageCategory category;
            if (env.getCategory() != null) {
                category = env.getCategory();
            } else if ("PROD".equalsIgnoreCase(env.getId())) {
                category = StageCategory.RELEASE;
            } else {
                category = StageCategory.PROMOTE;
            }
            // A repeated environment id overwrites the earlier entry.
            environmentInfoMap.put(env.getId(), new EnvironmentInfo(category, env.getName()));
        });
        return environmentInfoMap;
    }

    private record EnvironmentInfo(StageCategory category, String name) {}

    private List<Action> getRoleActions(RolePermissionMapper rolePermissionMapper, RoleEntity roleEntity, String environment,
                                        ProjectEntity projectEntity, boolean isReadOnly,
                                        Map<String, EnvironmentInfo> environmentInfoMap,
                                        ApplicationVersionRoleMetadata appVersionMetadata) {
        // Find environment role for the specified environment, or use empty role if not found
        EnvironmentRoleEntity environmentRoleEntity = Optional.ofNullable(roleEntity.getEnvironmentActions()).orElse(Collections.emptyList())
                .stream()
                .filter(env -> {
                    if (environmentAgnosticResourceTypes.contains(rolePermissionMapper.getResourceType())) {
                        return true;
                    }
                    // Environment-specific types need an exact (case-insensitive) id match.
                    // Agnostic types take whichever entry findAny returns, so only one environment
                    // entry's actions are consulted. A blank environment, as used for base
                    // permissions, matches nothing for environment-specific types and falls
                    // through to the empty role.
                    return environment.equalsIgnoreCase(env.getId());
                })
                .findAny()
                .orElseGet(() -> EnvironmentRoleEntity.builder().mask(0).bitSetActions(new BitSet()).build());

        // Convert role actions to access actions using the appropriate mapper
        Stream<RoleActions> roleActionsStream = Arrays.stream(RoleActions.values())
                .filter(environmentRoleEntity::isActionSet);

        // For application version resource type, filter the actions by the environment's stage category
        if (rolePermissionMapper.getResourceType() == ResourceType.APPLICATION_VERSION) {
            // Falls back when no cached metadata was passed in.
            if (appVersionMetadata == null) {
                appVersionMetadata = new ApplicationVersionRoleMetadata(roleEntity);
            }
            StageCategory envCategory;
            // Same fallback rule as buildEnvironmentInfo, used when the environment is missing
            // from the map.
            if (environmentInfoMap != null && environmentInfoMap.containsKey(environment)) {
                envCategory = environmentInfoMap.get(environment).category();
            } else if ("PROD".equalsIgnoreCase(environment)) {
                envCategory = StageCategory.RELEASE;
            } else {
                envCategory = StageCategory.PROMOTE;
            }

            // READ / CREATE / DELETE / ANNOTATE are always allowed; RELEASE is allowed only in RELEASE;
            // PROMOTE is allowed only in PROMOTE and only for target environments.
            Set<String> promoteAssociatedEnvironments = appVersionMetadata.promoteAssociatedEnvironments;
            boolean hasRelease = appVersionMetadata.hasRelease;
            roleActionsStream = roleActionsStream.filter(action ->
                    checkApplicationVersionActions(environment, action, envCategory, promoteAssociatedEnvironments, hasRelease)
            );
        }

        // Project Admin role should always get MANAGE access (except for readOnly)
        List<Action> actions = roleActionsStream
                .map(rolePermissionMapper::fromRoleAction)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        // Name-based rule: any role literally named "Project Admin" gains MANAGE even when the
        // mapper yielded no actions, so such permissions survive the empty-actions filter.
        // Read-only shared roles never get it.
        if ("Project Admin".equals(roleEntity.getName()) && !isReadOnly) {
            actions.add(Action.MANAGE);
        }
        return actions;
    }

    private static boolean checkApplicationVersionActions(String environment, RoleActions action,
                                        StageCategory envCategory,
                                        Set<String> promoteAssociatedEnvironments, boolean hasRelease) {
        if (action == RoleActions.READ_APPLICATION_VERSION
                || action == RoleActions.CREATE_APPLICATION_VERSION
                || action == RoleActions.DELETE_APPLICATION_VERSION
                || action == RoleActions.ANNOTATE_APPLICATION_VERSION) {
            return true;
        } else if (action == RoleActions.PROMOTE_APPLICATION_VERSION) {
            // PROMOTE needs both a PROMOTE-category environment and the role having PROMOTE set on
            // this exact environment id. The set lookup is case-sensitive, unlike the environment
            // match in getRoleActions.
            return envCategory == StageCategory.PROMOTE && promoteAssociatedEnvironments.contains(environment);
        } else if (action == RoleActions.RELEASE_APPLICATION_VERSION) {
            // RELEASE is granted in every RELEASE-category environment if the role sets it in any
            // environment, not necessarily this one.
            return envCategory == StageCategory.RELEASE && hasRelease;
        }
        // Any other action reaching the APPLICATION_VERSION filter is dropped.
        return false;
    }

    /**
     * Cached metadata for a role used in application-version permission generation.
     * Pre-computing these sets optimizes performance for APPLICATION and APPLICATION_VERSION resources.
     */
    private static class ApplicationVersionRoleMetadata {
        final Set<String> promoteAssociatedEnvironments;
        final boolean hasRelease;
        final boolean hasOtherActions;

        ApplicationVersionRoleMetadata(RoleEntity roleEntity) {
            List<EnvironmentRoleEntity> envActions = Optional.ofNullable(roleEntity.getEnvironmentActions())
                    .orElse(Collections.emptyList());

            // Environment ids whose entry sets PROMOTE; PROMOTE is only granted for these.
            this.promoteAssociatedEnvironments = envActions.stream()
                    .filter(envRole -> envRole.isActionSet(RoleActions.PROMOTE_APPLICATION_VERSION))
                    .map(EnvironmentRoleEntity::getId)
                    .collect(Collectors.toSet());

            // True if any environment entry sets RELEASE.
            this.hasRelease = envActions.stream()
                    .anyMatch(envRole -> envRole.isActionSet(RoleActions.RELEASE_APPLICATION_VERSION));

            this.hasOtherActions = envActions.stream().anyMatch(envRole ->
                    envRole.isActionSet(RoleActions.READ_APPLICATION_VERSION) ||
                    envRole.isActionSet(RoleActions.CREATE_APPLICATION_VERSION) ||
                    envRole.isActionSet(RoleActions.DELETE_APPLICATION_VERSION) ||
                    envRole.isActionSet(RoleActions.ANNOTATE_APPLICATION_VERSION));
        }
    }

    @Builder
    private record DestinationCustomData(
            List<DestinationRule> destinationRules
    ) {
    }

    @Builder
    private record DestinationRule(
            String siteName,
            @Nullable String cityName,
            @Nullable List<String> countryCodes
    ) {
    }

    @Value
    @Builder
    private static class PermissionCustomData {
        String includePattern;
        String excludePattern;
        List<String> repoKeys;
        String projectName;
        String projectKey;
    }
}
