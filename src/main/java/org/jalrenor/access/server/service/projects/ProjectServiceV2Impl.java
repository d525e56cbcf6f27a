/*
 * Manages projects on top of a storage service: creating, reading, editing and deleting them, plus
 * their roles, user and group memberships, resources and sharing. Most role and membership calls
 * pass straight to per-concern services. This class adds the edge-node guard, input validation,
 * and the follow-up steps after a write: publishing a configuration change, tracking feature
 * adoption and dispatching a security change notice. Read paths build a project from its stored
 * model plus environments, members, roles, owned and optionally shared resources, and flags read
 * from the project-admin role's action bits. Listings for the caller ask the admin authenticator
 * which projects they belong to or administer.
 */
package org.jalrenor.access.server.service.projects;

import jakarta.ws.rs.NotAllowedException;

import java.util.ArrayList;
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
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.GroupRequestEntity;
import org.jalrenor.access.server.model.project.ProjectAttributes;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.StorageQuotaEntity;
import org.jalrenor.access.server.model.project.UserRequestEntity;
import org.jalrenor.access.server.service.auth.oidc.OIDCService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.db.mappers.ProjectV2Mapper;
import org.jalrenor.access.server.service.environments.EnvironmentServiceV2;
import org.jalrenor.access.server.service.license.JFConnectEntitlementsService;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import static org.jalrenor.access.server.bootstrap.CannedRoles.PROJECT_ADMIN;
import static org.jalrenor.access.server.service.projects.ProjectConfigChangeType.REMOVE;
import static org.jalrenor.access.server.service.projects.ProjectConfigChangeType.UPSERT;
import static org.jalrenor.access.server.service.projects.ProjectEntityType.PROJECT;
import static org.jalrenor.access.server.service.projects.ProjectEntityType.RESOURCE;
import static org.jalrenor.access.server.service.projects.ProjectUtils.getResourceMap;
import static org.jalrenor.access.server.service.projects.ProjectUtils.getResourceMapWithEnvironment;
import static org.jalrenor.access.server.service.projects.ProjectUtils.validateRepository;
import static org.jalrenor.access.server.service.projects.RoleActions.CREATE_LOCAL_REPO;
import static org.jalrenor.access.server.service.projects.RoleActions.CREATE_REMOTE_REPO;
import static org.jalrenor.access.server.service.projects.RoleActions.CREATE_VIRTUAL_REPO;
import static org.jalrenor.access.server.service.projects.RoleActions.DELETE_LOCAL_REPO;
import static org.jalrenor.access.server.service.projects.RoleActions.DELETE_REMOTE_REPO;
import static org.jalrenor.access.server.service.projects.RoleActions.DELETE_VIRTUAL_REPO;
import static org.jalrenor.access.server.service.projects.RoleActions.MANAGE_MEMBERS;
import static org.jalrenor.access.server.service.projects.RoleActions.MANAGE_REMOTE_REPOSITORY_RESOURCE;
import static org.jalrenor.access.server.service.projects.RoleActions.MANAGE_RESOURCES;
import static org.jalrenor.access.server.service.projects.RoleActions.TRIGGER_SECURITY;
import static org.jalrenor.access.server.service.security.SecurityChangeType.add;
import static org.jalrenor.access.server.service.security.SecurityChangeType.delete;
import static org.jalrenor.access.server.service.security.SecurityChangeType.update;

/**
 * Spring service whose only fields are final references to injected collaborators, so all mutable
 * state lives in those services and storage rather than in this bean.
 */
@Service
@Slf4j
public class ProjectServiceV2Impl implements ProjectService {
    /**
     * Source of project rows; every lookup, count, create, update and delete of a project model
     * goes through it.
     */
    private final ProjectsStorageService storage;
    private final ProjectRoleServiceV2 roleService;
    private final ProjectUserServiceV2 userService;
    private final ProjectGroupServiceV2 groupService;
    private final ProjectResourceV2Service resourceService;

    /**
     * Used only as the existence check handed to validateRepository before a resource is moved or
     * unassigned.
     */
    private final ArtifactoryProjectsClient artifactoryProjectsClient;
    private final ProjectV2Mapper mapper;
    private final OIDCService oidcService;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;
    private final LegacyLicenseService licenseService;
    private final EnvironmentServiceV2 environmentService;
    private final JFConnectEntitlementsService entitlementsService;
    private final InternalConfigurationServicePool configurationServicePool;
    /**
     * Receives configuration change events after project creation, edits and deletion, and
     * refreshes resource and sharing data on delete.
     */
    private final ProjectsV2ConfigChangeDispatcher configChangePublisher;
    private final ProjectValidator validator;
    private final ProjectFeatureAdoption projectFeatureAdoption;
    /**
     * Receives add, update and delete notices for project models through notifyOnChange.
     */
    private final ProjectsV2SecurityChangeDispatcher<ProjectModel> securityChangeDispatcher;
    private final ProjectRepositoryV2 projectRepositoryV2;

    /**
     * Constructor injection of all collaborators; the config change dispatcher parameter is stored
     * in the field named configChangePublisher.
     */
    public ProjectServiceV2Impl(
            ProjectsStorageService storage,
            ProjectRoleServiceV2 roleService,
            ProjectUserServiceV2 userService,
            ProjectGroupServiceV2 groupService,
            ProjectResourceV2Service resourceService,
            ArtifactoryProjectsClient artifactoryProjectsClient,
            ProjectV2Mapper mapper,
            OIDCService oidcService,
            ProjectAdminAuthenticator projectAdminAuthenticator,
            LegacyLicenseService licenseService,
            EnvironmentServiceV2 environmentService,
            JFConnectEntitlementsService entitlementsService,
            InternalConfigurationServicePool configurationServicePool,
            ProjectsV2ConfigChangeDispatcher configChangeDispatcher,
            ProjectValidator validator,
            ProjectsV2SecurityChangeDispatcher<ProjectModel> securityChangeDispatcher,
            ProjectFeatureAdoption projectFeatureAdoption,
            ProjectRepositoryV2 projectRepositoryV2
    ) {
        this.storage = storage;
        this.roleService = roleService;
        this.userService = userService;
        this.groupService = groupService;
        this.resourceService = resourceService;
        this.artifactoryProjectsClient = artifactoryProjectsClient;
        this.mapper = mapper;
        this.oidcService = oidcService;
        this.projectAdminAuthenticator = projectAdminAuthenticator;
        this.licenseService = licenseService;
        this.environmentService = environmentService;
        this.entitlementsService = entitlementsService;
        this.configurationServicePool = configurationServicePool;
        this.configChangePublisher = configChangeDispatcher;
        this.validator = validator;
        this.securityChangeDispatcher = securityChangeDispatcher;
        this.projectFeatureAdoption = projectFeatureAdoption;
        this.projectRepositoryV2 = projectRepositoryV2;
    }

    @Override
    public ProjectEntity createProject(ProjectEntity projectEntity) {
        // Validation gets the current used-project count so creation can be checked against the
        // project limit before anything is stored.
        validator.validateProjectCreation(projectEntity, getProjectUsed());

        // Storage is written first, so the change publication, adoption tracking and security
        // notice below only happen once the project exists; a failing create stops all three.
        ProjectModel created = storage.create(projectEntity);
        configChangePublisher.publishConfigurationChange(created.projectKey(), UPSERT, PROJECT, Collections.singleton(created.projectKey()));
        projectFeatureAdoption.trackAdoptionIncrease(PROJECT, "projects", true, projectEntity.getProjectKey(), "create");
        // An add notice has no previous state, so null is passed as the old model and the created
        // model supplies the key.
        notifyOnChange(add, null, created);

        // The created model is mapped back without enrichment; members, roles and resources are
        // not filled in here.
        return mapper.toEntity(created);
    }

    @Override
    public Optional<ProjectEntity> getProject(@NonNull String projectKey, boolean enriched) {
        // An unknown key yields an empty Optional; a found project is mapped and then filled in
        // with its related data by populateProject.
        return storage.findByKey(projectKey)
                .map(mapper::toEntity)
                .map(project -> populateProject(project, enriched));
    }

    /**
     * Builds a full project from the slim mapped entity by querying environments, users, groups,
     * roles, resources and the project-admin role, one service call each. The enriched flag only
     * decides whether resources shared from other projects are merged in.
     */
    private ProjectEntity populateProject(ProjectEntity slimmedProject, boolean enriched) {
        ProjectEntity.ProjectEntityBuilder project = slimmedProject.toBuilder();
        String projectKey = slimmedProject.getProjectKey();

        project.environments(getProjectEnvironments(projectKey));
        project.users(getProjectUsers(projectKey));
        project.groups(getProjectGroups(projectKey));
        // Roles are keyed by name; a duplicate role name would make Collectors.toMap throw
        // IllegalStateException.
        project.roles(getProjectRoles(projectKey).getRoles().stream().collect(Collectors.toMap(RoleEntity::getName, Function.identity())));

        // Owned resources are copied into a new HashMap so the merge below writes into a local map
        // and not into whatever map the resource service returned.
        Map<String, ProjectResourcesEntity> resources = new HashMap<>(getProjectResources(projectKey));
        if (enriched) {
            // For each shared resource type, a type the project already owns gets the shared
            // resources appended to a rebuilt copy of its entry, while a type it does not own is
            // added as is. For example, owned repositories {a} plus shared repositories {b} under
            // the same type become one entry with a and b.
            resourceService.getSharedResources(projectKey)
                    .forEach((k, v) -> resources.merge(k, v, (v1, v2) -> {
                        ProjectResourcesEntity.ProjectResourcesEntityBuilder builder = v1.toBuilder();
                        v2.getResources().forEach(builder::resource);
                        return builder.build();
                    }));
        }
        project.resources(resources);

        // The project-admin role's action bit set drives the admin capability flags; each flag is
        // true only when the bit at that action's position is set.
        BitSet adminBitSetActions = roleService.getProjectRole(projectKey, PROJECT_ADMIN.getName()).getBitSetActions();
        // Bit positions are held as long values and cast to int for BitSet.get.
        project.projectAdminCanManageMembers(adminBitSetActions.get((int) MANAGE_MEMBERS.getBitPosition()));
        project.projectAdminCanManageResources(adminBitSetActions.get((int) MANAGE_RESOURCES.getBitPosition()));
        project.projectAdminCanIndexResources(adminBitSetActions.get((int) TRIGGER_SECURITY.getBitPosition()));
        project.projectAdminCanManageRemoteRepository(adminBitSetActions.get((int) MANAGE_REMOTE_REPOSITORY_RESOURCE.getBitPosition()));
        project.projectAdminCanCreateRemoteRepository(adminBitSetActions.get((int) CREATE_REMOTE_REPO.getBitPosition()));
        project.projectAdminCanDeleteRemoteRepository(adminBitSetActions.get((int) DELETE_REMOTE_REPO.getBitPosition()));
        project.projectAdminCanCreateLocalRepository(adminBitSetActions.get((int) CREATE_LOCAL_REPO.getBitPosition()));
        project.projectAdminCanDeleteLocalRepository(adminBitSetActions.get((int) DELETE_LOCAL_REPO.getBitPosition()));
        project.projectAdminCanCreateVirtualRepository(adminBitSetActions.get((int) CREATE_VIRTUAL_REPO.getBitPosition()));
        project.projectAdminCanDeleteVirtualRepository(adminBitSetActions.get((int) DELETE_VIRTUAL_REPO.getBitPosition()));

        return project.build();
    }

    /**
     * Environments are keyed by name; two environments with the same name would make toMap throw.
     */
    private Map<String, EnvironmentEntity> getProjectEnvironments(String projectKey) {
        return environmentService.getEnvironments(projectKey).stream()
                .collect(Collectors.toMap(EnvironmentEntity::getName, Function.identity()));
    }

    private Map<String, ProjectResourcesEntity> getProjectResources(@NonNull String projectKey) {
        return resourceService.getResources(projectKey);
    }

    @Override
    public Optional<ProjectEntity> getProject(String projectKey, boolean enriched, boolean invalidateCache) {
        // The invalidateCache flag has no effect here; the call is the same as the two-argument
        // overload.
        return getProject(projectKey, enriched);
    }

    @Override
    public List<ProjectEntity> getAdministeredProjects() {
        // Indexes every stored project by key so the admin keys returned by the authenticator can
        // be mapped back to models; duplicate keys would make toMap throw.
        Map<String, ProjectModel> allProjects = storage.getAll().stream()
                .collect(Collectors.toMap(ProjectModel::projectKey, p -> p));
        Set<String> administratedProjectKeys = new HashSet<>(projectAdminAuthenticator.getLoggedInProjectsAdmin(allProjects.keySet()));
        // Projects administered through the login and through a scoped token are combined in a
        // copy, since getLoggedInProjectsAdmin may return the given key set or an immutable set.
        administratedProjectKeys.addAll(projectAdminAuthenticator.getProjectsByScopeToken(allProjects.keySet()));
        // Keys from the combined admin set are turned into entities in set iteration order, so the
        // result order is not defined.
        List<ProjectEntity> projects = administratedProjectKeys.stream()
                .map(allProjects::get)
                .map(mapper::toEntity)
                .toList();
        // A caller who administers no project, neither by login nor by scoped token, gets a
        // ForbiddenException rather than an empty list.
        if (projects.isEmpty()) {
            throw new ForbiddenException("User is not project admin");
        }
        return projects;
    }

    @Override
    public List<ProjectUserContext> getUserProjectContext() {
        // Uses the default request model, so paging and admin exclusion come from its defaults and
        // no filter or comparator is applied after the storage call.
        UserContextProjectsRequestModel request = UserContextProjectsRequestModel.createDefault();

        // Keys of every project the caller is a member of; they restrict the storage query and
        // their count becomes the total reported on each context.
        Map<String, ProjectMembershipAdmin> membershipMap = projectAdminAuthenticator.getLoggedInAllProjectMembership()
                .stream().collect(Collectors.toMap(ProjectMembershipAdmin::getProjectKey, Function.identity()));
        // Security-admin status is only looked up when admins are not excluded; otherwise it is
        // false without asking the authenticator.
        boolean securityAdmin = !request.excludeAdmins() && projectAdminAuthenticator.isLoggedInSecurityAdmin();

        List<ProjectModel> projects = storage.findPaginated(request, membershipMap.keySet());

        return populateModelsToUserContexts(projects, request.excludeAdmins(), securityAdmin,
                membershipMap.size());
    }

    @Override
    public List<ProjectUserContext> getUserProjectContext(UserContextProjectsRequestModel request) {
        // The request is validated before any configuration or storage access.
        ProjectServiceUtil.validateRequest(request);
        // The configured database batch size is only compared with the requested limit to log a
        // performance note; it does not change the query.
        int batchSize = configurationServicePool.getInternalConfigurationService().getConfiguration()
                .getProject().getDbBatchSize();
        if (request.limit() > batchSize) {
            log.info("Calling paginated API with limit greater than batch size. Which is not optimal for performance. Limit is {}, while batch size is {}",
                    request.limit(), batchSize);
        }
        Map<String, ProjectMembershipAdmin> membershipMap = projectAdminAuthenticator.getLoggedInAllProjectMembership()
                .stream().collect(Collectors.toMap(ProjectMembershipAdmin::getProjectKey, Function.identity()));
        boolean securityAdmin = !request.excludeAdmins() && projectAdminAuthenticator.isLoggedInSecurityAdmin();

        // Storage results are cleaned of nulls, filtered and sorted by the request's criteria,
        // then cut to the request limit. For example, limit 10 with 25 matching rows returns the
        // first 10 after sorting.
        List<ProjectModel> projectModels = storage.findPaginated(request, membershipMap.keySet()).stream()
                .filter(Objects::nonNull)
                .filter(ProjectServiceUtil.contextFilter(request))
                .sorted(ProjectServiceUtil.contextComparator(request))
                .limit(request.limit()).toList();
        // The total passed on is the caller's membership count, not the size of the returned page.
        return populateModelsToUserContexts(projectModels, request.excludeAdmins(), securityAdmin, membershipMap.size());
    }

    /**
     * Turns project models into user contexts, fetching admin users and groups for all given
     * projects in one batch call each unless admins are excluded. With excludeAdmins set, no admin
     * members or privileges are set at all.
     */
    private List<ProjectUserContext> populateModelsToUserContexts(List<ProjectModel> projectModels, boolean excludeAdmins, boolean securityAdmin, int total) {
        Set<String> projectKeys = projectModels.stream().map(ProjectModel::projectKey).collect(Collectors.toSet());
        Map<String, Set<String>> userAdmins;
        Map<String, Set<String>> groupAdmins;
        if (!excludeAdmins) {
            userAdmins = userService.getAllAdminsWithoutSuperUserInBatch(projectKeys);
            groupAdmins = groupService.getAllAdminsInBatch(projectKeys);
        } else {
            userAdmins = Collections.emptyMap();
            groupAdmins = Collections.emptyMap();
        }
        // Project-admin action bits for every project are fetched once here and looked up per
        // project in the loop.
        Map<String, BitSet> adminBitSetMaskMap = getBitSetMapForProjectAdmins();
        // Only the keys on this page are checked, so projectAdmin is true just for projects where
        // the logged-in user is admin.
        Set<String> adminOfProjects = projectAdminAuthenticator.getLoggedInProjectsAdmin(projectModels.stream()
                .map(ProjectModel::projectKey).collect(Collectors.toSet()));

        return projectModels.stream().map(
                entry -> {
                    ProjectUserContext.ProjectUserContextBuilder builder = ProjectUserContext.builder()
                            .name(entry.name())
                            .description(entry.description())
                            .projectKey(entry.projectKey())
                            .created(entry.created())
                            .storageQuota(StorageQuotaEntity.builder()
                                    .storageQuotaBytes(entry.storageBytes())
                                    .disableEmailNotification(entry.storageEmailNotification() != null ? !entry.storageEmailNotification() : null)
                                    .softLimit(entry.storageSoftLimit())
                                    .build());

                    if (!excludeAdmins) {
                        ProjectUserContext.AdminMembers.AdminMembersBuilder adminMemberBuilder = ProjectUserContext.AdminMembers.builder();
                        // A project with no entry in the batch result gets an empty set rather
                        // than null, so consumers always see a set of admin users.
                        if (userAdmins != null && !userAdmins.isEmpty() && userAdmins.containsKey(entry.projectKey())) {
                            adminMemberBuilder.users(userAdmins.get(entry.projectKey()));
                        } else {
                            adminMemberBuilder.users(Collections.emptySet());
                        }
                        // Same rule for admin groups: a missing entry becomes an empty set.
                        if (groupAdmins != null && !groupAdmins.isEmpty() && groupAdmins.containsKey(entry.projectKey())) {
                            adminMemberBuilder.groups(groupAdmins.get(entry.projectKey()));
                        } else {
                            adminMemberBuilder.groups(Collections.emptySet());
                        }
                        builder.adminMembers(adminMemberBuilder.build());

                        BitSet adminBitSetMask = adminBitSetMaskMap.get(entry.projectKey());

                        // A project whose admin role has no bit set entry is given an empty
                        // BitSet, so every capability flag below reads false instead of throwing.
                        if (adminBitSetMask == null) {
                            adminBitSetMask = new BitSet();
                        }
                        builder.adminPrivileges(ProjectUserContext.AdminPrivileges.builder()
                                .projectAdmin(adminOfProjects.contains(entry.projectKey()))
                                .securityAdmin(securityAdmin)
                                .canManageMembers(adminBitSetMask.get((int) MANAGE_MEMBERS.getBitPosition()))
                                .canManageResources(adminBitSetMask.get((int) MANAGE_RESOURCES.getBitPosition()))
                                .canIndexResources(adminBitSetMask.get((int) TRIGGER_SECURITY.getBitPosition()))
                                .canManageRemoteRepository(adminBitSetMask.get((int) MANAGE_REMOTE_REPOSITORY_RESOURCE.getBitPosition()))
                                .canCreateRemoteRepository(adminBitSetMask.get((int) CREATE_REMOTE_REPO.getBitPosition()))
                                .canDeleteRemoteRepository(adminBitSetMask.get((int) DELETE_REMOTE_REPO.getBitPosition()))
                                .canCreateLocalRepository(adminBitSetMask.get((int) CREATE_LOCAL_REPO.getBitPosition()))
                                .canDeleteLocalRepository(adminBitSetMask.get((int) DELETE_LOCAL_REPO.getBitPosition()))
                                .canCreateVirtualRepository(adminBitSetMask.get((int) CREATE_VIRTUAL_REPO.getBitPosition()))
                                .canDeleteVirtualRepository(adminBitSetMask.get((int) DELETE_VIRTUAL_REPO.getBitPosition()))
                                .build());
                    }
                    // The same total is stamped on every context in the list.
                    builder.total(total);
                    return builder.build();
                }
        ).toList();
    }

    /**
     * Returns the project-admin role's action bits keyed by project key.
     */
    private Map<String, BitSet> getBitSetMapForProjectAdmins() {
        return roleService.getProjectRoleBitSetActionsMap(PROJECT_ADMIN.getName());
    }

    @Override
    public List<ProjectUserContextResources> getUserProjectContextResources() {

        // One entry per project the logged-in user is a member of; membership keys that repeat
        // would make toMap throw.
        Map<String, ProjectMembershipAdmin> membershipMap = projectAdminAuthenticator.getLoggedInAllProjectMembership()
                .stream().collect(Collectors.toMap(ProjectMembershipAdmin::getProjectKey, Function.identity()));
        List<ProjectUserContextResources> projectUserContextResourcesList = new ArrayList<>();

        // Resources are fetched per project, so a user in N projects causes N owned-resource calls
        // and N shared-resource calls.
        membershipMap.keySet().forEach(projectKey -> {
            Map<String, ProjectResourcesEntity> resources = new HashMap<>(getProjectResources(projectKey));
            // Shared resources are always merged here, using the same rule as the enriched path of
            // populateProject: same type appends, new type is added.
            resourceService.getSharedResources(projectKey)
                    .forEach((k, v) -> resources.merge(k, v, (v1, v2) -> {
                        ProjectResourcesEntity.ProjectResourcesEntityBuilder builder = v1.toBuilder();
                        v2.getResources().forEach(builder::resource);
                        return builder.build();
                    }));

            ProjectUserContextResources projectUserContextResources = ProjectUserContextResources.builder()
                    .projectKey(projectKey)
                    .resources(resources)
                    .build();

            projectUserContextResourcesList.add(projectUserContextResources);
        });

        return projectUserContextResourcesList;
    }

    @Override
    public List<ProjectEntity> getAdministeredProjectsUnauth(boolean enriched) {
        // Unlike getAdministeredProjects, this path works from project keys only and loads models
        // just for the administered ones.
        Set<String> allProjectKeys = new HashSet<>(storage.getAllProjectKeys());
        Set<String> loggedInProjectsAdmin = new HashSet<>(projectAdminAuthenticator.getLoggedInProjectsAdmin(allProjectKeys));
        // Scoped-token projects are added to a copy of the login-based set, so the two sources are
        // combined without writing into the authenticator's result.
        loggedInProjectsAdmin.addAll(projectAdminAuthenticator.getProjectsByScopeToken(allProjectKeys));
        // No administered project returns an empty list here rather than throwing
        // ForbiddenException.
        if (loggedInProjectsAdmin.isEmpty()) {
            return List.of();
        }
        List<ProjectModel> filteredProjects = storage.findAllByKeys(loggedInProjectsAdmin);
        // The predicate accepts every model, so all administered projects are returned, enriched
        // or not as requested.
        return projectRepositoryV2.getAll(filteredProjects, p -> true, enriched);
    }

    @Override
    public ProjectsLimit getProjectsLimits() {
        // With a limit of 10 and 10 projects in use, limitExceed is true because the check is
        // greater-or-equal; 9 in use gives false.
        long maxProjects = getMaxNumberOfProjects();
        long usedProjects = getProjectUsed();

        return ProjectsLimit.builder()
                .limit(maxProjects)
                .numberOfProjects(usedProjects)
                .limitExceed(usedProjects >= maxProjects)
                .build();
    }

    /**
     * The limit is the larger of the license limit and the projects entitlement.
     */
    private long getMaxNumberOfProjects() {
        long defaultLimit = licenseService.getMaxNumberOfProject();
        Optional<Long> entitlement = entitlementsService.getEntitlementLimit("projects");
        log.debug("Entitlement limit is {}, default limit is {}", entitlement, defaultLimit);
        // For example, a license limit of 10 and an entitlement of 25 gives 25, an entitlement of
        // 5 gives 10, and no entitlement gives 10.
        return entitlement.filter(entitledLimit -> entitledLimit > defaultLimit).orElse(defaultLimit);
    }

    @Override
    public Optional<String> convertNameToProjectKey(String projectName) {
        // Looks the project up by its name and returns only its key; an unknown name gives an
        // empty Optional.
        return storage.findByName(projectName).map(ProjectModel::projectKey);
    }

    @Override
    public String mustConvertNameToProjectKey(String projectName) {
        // Same lookup as convertNameToProjectKey, but a missing name throws
        // ProjectNotFoundException with the name in the message.
        return convertNameToProjectKey(projectName)
                .orElseThrow(() -> new ProjectNotFoundException(String.format("Could not find project `%s`", projectName)));
    }

    @Override
    public RoleEntity updateProjectSpecificGlobalRole(String projectKey, RoleEntity role) {
        // No project-specific global role handling here; the role is returned unchanged
        return role;
    }

    @Override
    public void deleteProject(String projectKey) {
        // Guards run in order: edge-node rule, key validity, then identity mappings; any failure
        // stops the delete before storage is touched.
        assertNotCustomProjectOnEdgeNode(projectKey);
        ProjectUtils.validateProjectName(ProjectUtils.sanitizeProjectName(projectKey));
        assertNoIdentityMappings(projectKey);
        // Sharing data is gathered before deleteByKey, so the source and target maps describe the
        // project's shares at the moment of deletion.
        Map<String, ProjectResourcesEntity> sharedResources = resourceService.getSharedResources(projectKey);
        Pair<Map<String, Set<String>>, Map<String, Set<String>>> sourceAndTarget = resourceService.getSourceAndTargetProjects(sharedResources);
        Map<String, Set<String>> targetProjects = sourceAndTarget.getRight();
        // The deleted project is taken out of every target set, so the share refresh below removes
        // only the deleted project's share records and does not touch that project again.
        targetProjects.values().forEach(projects -> projects.remove(projectKey));

        // Storage returns the removed model, which becomes the old state in the delete notice.
        ProjectModel old = storage.deleteByKey(projectKey);
        // Source projects whose resources were shared get their resource types refreshed, then
        // target projects are refreshed with the removal, then the project's own removal is
        // published.
        configChangePublisher.refreshProjectResourceTypes(sourceAndTarget.getLeft(), UPSERT, RESOURCE);
        configChangePublisher.refreshShareProjectsByType(targetProjects, REMOVE);
        configChangePublisher.publishConfigurationChange(projectKey, REMOVE, PROJECT, Collections.singleton(projectKey));
        projectFeatureAdoption.trackAdoptionDecrease(PROJECT, "projects", true, projectKey, "delete");

        // A blank model is passed as the new state; for delete, notifyOnChange sends the old
        // model, so the key comes from the deleted project.
        notifyOnChange(delete, old, ProjectModel.builder().build());
    }

    @Override
    public void assertNoIdentityMappings(String projectKey) {
        // Projects referenced by an OIDC identity mapping cannot be deleted; the check throws
        // IllegalArgumentException.
        if (oidcService.hasIdentityMappingConfigure(projectKey)) {
            throw new IllegalArgumentException("Project containing identity mapping can't be removed");
        }
    }

    @Override
    public ProjectEntity editProjectAttributes(@NonNull String projectKey, @NonNull ProjectAttributes attributes) {
        // Storage quota is validated against the configured minimum only when a quota is supplied;
        // a null quota skips the check.
        if (attributes.getStorageQuota() != null) {
            ProjectUtils.validateStorageQuota(
                    attributes.getStorageQuota(),
                    configurationServicePool.getInternalConfigurationService().getConfiguration()
                            .getProject().getMinStorageQuotaBytes()
            );
        }
        // A blank display name is not validated, so only a non-blank name must pass the project
        // name rules.
        if (StringUtils.isNotBlank(attributes.getDisplayName())) {
            ProjectUtils.validateProjectName(attributes.getDisplayName());
        }
        // The previous state is read before the update for the change notice; it is null if the
        // key is not stored.
        ProjectModel oldProject = storage.findByKey(projectKey).orElse(null);
        // The attributes are mapped to a model for this key and written; the stored result, not
        // the input, is published and returned.
        ProjectModel model = mapper.toModel(attributes, projectKey);
        ProjectModel updated = storage.update(model);
        configChangePublisher.publishConfigurationChange(projectKey, UPSERT, PROJECT, Collections.singleton(projectKey));
        notifyOnChange(update, oldProject, updated);
        return mapper.toEntity(updated);
    }

    @Override
    public long getProjectUsed() {
        // One less than the stored project count; with 6 stored projects this reports 5, and that
        // figure feeds the creation limit check and getProjectsLimits.
        return storage.count() - 1L;
    }

    @Override
    public RolesEntity getProjectRoles(String projectKey) {
        return roleService.getProjectRoles(projectKey);
    }

    @Override
    public RoleEntity getProjectRole(String projectKey, String role) {
        return roleService.getProjectRole(projectKey, role);
    }

    @Override
    public RoleEntity insertProjectRole(String projectKey, RoleEntity role) {
        // Role creation is refused on edge nodes for any project other than default.
        assertNotCustomProjectOnEdgeNode(projectKey);
        return roleService.insertProjectRole(projectKey, role);
    }

    @Override
    public RoleEntity updateProjectRole(String projectKey, RoleEntity role) {
        assertNotCustomProjectOnEdgeNode(projectKey);
        return roleService.updateProjectRole(projectKey, role);
    }

    @Override
    public Optional<ProjectEntity> getProjectForResource(String resourceType, String resourceName, boolean enriched) {
        // An unassigned resource yields empty; otherwise the owning project is loaded with the
        // same enrichment rules as getProject.
        Optional<ProjectResourceModel> projectResourceModel = resourceService.getResource(resourceType, resourceName);
        if (projectResourceModel.isEmpty()) {
            return Optional.empty();
        }
        return getProject(projectResourceModel.get().projectKey(), enriched);
    }

    @Override
    public void removeRole(String projectKey, String role) {
        assertNotCustomProjectOnEdgeNode(projectKey);
        // The role must pass deletion validation first, then it is removed only if no user and no
        // group holds it in this project.
        RoleModel roleModel = roleService.validateRoleForDeletion(role, projectKey);
        if (!userService.isRoleInUse(projectKey, role)
                && !groupService.isRoleInUse(projectKey, role)) {
            roleService.removeRole(roleModel, projectKey);
        } else {
            // A role still held by a user or group makes the call throw IllegalArgumentException
            // without removing anything.
            throw new IllegalArgumentException(String.format("Could not delete role `%s`; error: %s", role, "role is in use"));
        }
    }

    @Override
    public void removeProjectScopedRole(String projectKey, String role) {
        // Project-scoped role removal follows the same checks as removeRole.
        removeRole(projectKey, role);
    }

    @Override
    public Map<String, ProjectMembership> upsertProjectUsers(String projectKey, Map<String, ProjectMembership> users) {
        return userService.upsert(projectKey, users);
    }

    @Override
    public Map<String, ProjectMembership> getProjectUsers(String projectKey) {
        return userService.getAll(projectKey);
    }

    @Override
    public Optional<ProjectMembership> getProjectUser(String projectKey, String user) {
        return userService.get(projectKey, user);
    }

    @Override
    public void removeProjectUsers(String projectKey, Set<String> users) {
        userService.remove(projectKey, users);
    }

    @Override
    public void addMember(String projectKey, String memberName, boolean isGroup, String role) {
        // A one-entry membership map with the given role is built and sent to the group or user
        // upsert, depending on isGroup.
        Map<String, ProjectMembership> membershipMap =
                Map.of(memberName, ProjectMembership.builder().role(role).build());
        if (isGroup) {
            upsertProjectGroups(projectKey, membershipMap);
        } else {
            upsertProjectUsers(projectKey, membershipMap);
        }
    }

    @Override
    public void removeMember(String projectKey, String memberName, boolean isGroup) {
        // Removes the whole membership of the named group or user, not just one role.
        if (isGroup) {
            removeProjectGroups(projectKey, Set.of(memberName));
        } else {
            removeProjectUsers(projectKey, Set.of(memberName));
        }
    }

    @Override
    public Map<String, ProjectMembership> getProjectGroups(String projectKey) {
        return groupService.getAll(projectKey);
    }

    @Override
    public Optional<ProjectMembership> getProjectGroup(String projectKey, String group) {
        return groupService.get(projectKey, group);
    }

    @Override
    public void removeProjectGroups(String projectKey, Set<String> groups) {
        groupService.remove(projectKey, groups);
    }

    @Override
    public Map<String, ProjectMembership> upsertProjectGroups(String projectKey, Map<String, ProjectMembership> groups) {
        return groupService.upsert(projectKey, groups);
    }

    @Override
    public Map<String, ProjectResourcesEntity> upsertProjectResources(String projectKey, Map<String, ProjectResourcesEntity> projectResources, boolean allowFlexiblePrefix) {
        assertNotCustomProjectOnEdgeNode(projectKey);
        return resourceService.upsertProjectResources(projectKey, projectResources, allowFlexiblePrefix);
    }

    @Override
    public void removeProjectResources(String projectKey, Map<String, ProjectResourcesEntity> projectResources) {
        // The key is resolved before the edge check, so the guard and the removal both use the
        // resolved key.
        projectKey = ProjectUtils.resolveProjectKey(projectKey);
        assertNotCustomProjectOnEdgeNode(projectKey);
        resourceService.removeProjectResources(projectKey, projectResources);
    }

    @Override
    public void moveProjectResource(
            String sourceProjectKey,
            String targetProjectKey,
            Map<String, ProjectResourcesEntity> projectResources) {
        // Wraps a single move into a one-element batch so single and bulk moves share the same
        // checks.
        this.moveProjectResource(List.of(MoveResourcesRequest.builder().sourceProject(sourceProjectKey)
                .targetProject(targetProjectKey).resources(projectResources).build()));
    }

    @Override
    public void moveProjectResource(Collection<MoveResourcesRequest> moveResourcesRequests) {
        // A null or empty batch returns at once, without resolving keys or checking permissions.
        if (CollectionUtils.isEmpty(moveResourcesRequests)) {
            return;
        }
        Set<String> projects = moveResourcesRequests.stream()
                .map(req -> {
                    req.setSourceProject(ProjectUtils.resolveProjectKey(req.getSourceProject()));
                    req.setTargetProject(ProjectUtils.resolveProjectKey(req.getTargetProject()));
                    return req;
                })
                .flatMap(moveResourcesRequest -> Stream.of(moveResourcesRequest.getSourceProject(), moveResourcesRequest.getTargetProject()))
                .collect(Collectors.toSet());
        // Every involved project passes the edge check and the caller's manage-resource check
        // before any resource is moved, so one refused project stops the whole batch.
        projects.forEach(this::assertNotCustomProjectOnEdgeNode);
        assertLoggedInCanMoveResource(projects);

        resourceService.moveProjectResources(moveResourcesRequests);

        log.debug("Moved project resources `{}`", moveResourcesRequests);
    }

    @Override
    public void unassignProjectResource(String resourceName, ResourceType resourceType) {
        // The resource must belong to a project other than default; an unassigned resource or one
        // already in default throws NotFoundException.
        String sourceProject = getProjectForResource(resourceType.getKey(), resourceName, false)
                .map(ProjectEntity::getProjectKey)
                .filter(Predicate.not("default"::equals))
                .orElseThrow(() -> new NotFoundException(
                        String.format("Could not find resource `%s`; type `%s` in Projects configuration", resourceName,
                                resourceType.getKey())));
        assertNotCustomProjectOnEdgeNode(sourceProject);
        // The repository is checked for existence before it is moved back to the default project.
        validateRepository(sourceProject, resourceType, resourceName, artifactoryProjectsClient::verifyRepoExists);
        moveProjectResource(sourceProject, "default",
                getResourceMap(resourceName, resourceType));
    }

    @Override
    public void moveProjectResource(String projectKey, String resourceName, ResourceType resourceType, boolean force) {
        assertNotCustomProjectOnEdgeNode(projectKey);
        // An unassigned resource is treated as coming from the default project.
        String sourceProject = getProjectForResource(resourceType.getKey(), resourceName, false)
                .map(ProjectEntity::getProjectKey)
                .orElse("default");
        validateRepository(sourceProject, resourceType, resourceName, artifactoryProjectsClient::verifyRepoExists);
        // Without force, the resource is only added to the target project with the DEV environment
        // and a flexible prefix, rather than moved out of its source.
        if (!force) {
            upsertProjectResources(projectKey, getResourceMapWithEnvironment(resourceName, resourceType, Set.of("DEV")), true);
            return;
        }
        moveProjectResource(sourceProject, projectKey,
                getResourceMap(resourceName, resourceType));
    }

    @Override
    public void shareProjectResources(Collection<ShareResourcesRequest> shareResourcesRequests) {
        // Only source projects are edge-checked here; target projects named in the share info are
        // not passed to the edge guard.
        Set<String> projects = shareResourcesRequests.stream()
                .map(ShareResourcesRequest::getSourceProject)
                .collect(Collectors.toSet());
        projects.forEach(this::assertNotCustomProjectOnEdgeNode);
        // A request that lists its own source project among the share targets is rejected before
        // sharing starts.
        ProjectUtils.assertSourceProjectNotIncludedInShareInfo(shareResourcesRequests);
        resourceService.shareProjectResources(shareResourcesRequests);
    }

    @Override
    public void shareResourceWithProject(
            String repoName,
            ResourceType resourceType,
            String targetProject,
            boolean isReadOnly,
            boolean isRemove) {
        // This path edge-checks the target project, not the project that owns the resource.
        assertNotCustomProjectOnEdgeNode(targetProject);
        resourceService.shareResourceWithProject(repoName, resourceType, targetProject, isReadOnly, isRemove);
    }

    @Override
    public void shareResourceWithAllProjects(String resourceName, ResourceType resourceType, boolean readOnly) {
        Optional<ProjectResourceModel> resource = resourceService.getResource(resourceType.getKey(), resourceName);
        // An unassigned resource is treated as owned by the default project, which the edge guard
        // always allows; the looked-up Optional is passed on so the service need not look it up
        // again.
        String sourceProject = resource.map(ProjectResourceModel::projectKey).orElse("default");
        assertNotCustomProjectOnEdgeNode(sourceProject);
        resourceService.shareResourceWithAllProjects(resourceName, resourceType, readOnly, sourceProject, resource);
    }

    @Override
    public void unshare(String resourceName, ResourceType resourceType) {
        // Unsharing needs an assigned resource; an unassigned one throws NotFoundException before
        // the edge check.
        String sourceProject = resourceService.getResource(resourceType.getKey(), resourceName)
                .map(ProjectResourceModel::projectKey)
                .orElseThrow(() -> new NotFoundException(
                        String.format("Could not find resource `%s`; type `%s` in Projects configuration", resourceName,
                                resourceType.getKey())));
        assertNotCustomProjectOnEdgeNode(sourceProject);
        resourceService.unshareResourceWithAllProjects(resourceName, resourceType, sourceProject);
    }

    @Override
    public boolean isProjectMember(String projectKey, UserRequestEntity userRequest) {
        // A blank role asks for any membership; a non-blank role asks for that specific role, with
        // Project Admin handled by the admin check.
        return StringUtils.isBlank(userRequest.getRole()) ? isProjectUser(projectKey, userRequest.getName(),
                userRequest.isGroupsApply(), userRequest.getAdditionalGroups()) : hasUserProjectRole(projectKey,
                userRequest.getName(), userRequest.getRole(), userRequest.isGroupsApply(),
                userRequest.getAdditionalGroups());
    }

    private boolean isProjectUser(String projectKey, String username, boolean userGroupsApply,
            Collection<String> additionalGroups) {
        // Checks short-circuit in order: direct membership, then membership through the user's
        // groups if enabled, then any of the extra groups being a project group.
        return userService.isProjectMember(projectKey, username)
                || (userGroupsApply && userService.isProjectMemberByGroup(projectKey, username))
                || (additionalGroups != null && additionalGroups.stream()
                .anyMatch(group -> groupService.get(projectKey, group).isPresent()));
    }

    private boolean hasUserProjectRole(String projectKey, String username, String role, boolean userGroupsApply,
            Collection<String> additionalGroups) {
        // The admin role name is matched case-insensitively, so project admin and PROJECT ADMIN
        // also go through the admin check instead of plain role membership.
        if ("Project Admin".equalsIgnoreCase(role)) {
            return isUserProjectAdmin(projectKey, username, userGroupsApply, additionalGroups, false);
        }
        return userService.isProjectRoleMember(projectKey, username, role)
                || (userGroupsApply && userService.isProjectRoleMemberByGroup(projectKey, username, role))
                || (additionalGroups != null && additionalGroups.stream().anyMatch(
                group -> groupService.isProjectRoleMember(projectKey, group, role)));
    }

    @Override
    public boolean isUserProjectAdmin(
            String projectKey,
            String username,
            boolean userGroupsApply,
            Collection<String> additionalGroups, boolean ignoreCache) {
        // True if the user holds the admin role directly, if any extra group holds it, or, when
        // group expansion is on, through one of the user's own groups; the checks stop at the
        // first match.
        boolean projectAdmin = isProjectAdmin(projectKey, username)
                || (additionalGroups != null && additionalGroups.stream().anyMatch(
                s -> isGroupProjectAdmin(projectKey, s))
                || (userGroupsApply && userService.isProjectAdminByGroup(projectKey, username)));
        log.debug("PROJECTS: Is user `{}` project `{}` admin - `{}`", username, projectKey, projectAdmin);
        return projectAdmin;
    }

    @Override
    public boolean isProjectGroupMember(String projectKey, GroupRequestEntity groupRequest) {
        // A blank role checks only that the group is in the project; otherwise the group must hold
        // the named role there.
        return StringUtils.isBlank(groupRequest.getRole())
                ? getProjectGroup(projectKey, groupRequest.getName()).isPresent()
                : groupService.isProjectRoleMember(projectKey, groupRequest.getName(), groupRequest.getRole());
    }

    @Override
    public boolean isGroupProjectAdmin(String projectKey, String groupName, boolean ignoreCache) {
        return isGroupProjectAdmin(projectKey, groupName);
    }

    public boolean isGroupProjectAdmin(String projectKey, String groupname) {
        // A group not in the project counts as not admin rather than raising an error.
        return getProjectGroup(projectKey, groupname)
                .map(projectGroup -> projectGroup.getRoles().contains(PROJECT_ADMIN.getName()))
                .orElse(false);
    }

    private void assertLoggedInCanMoveResource(Collection<String> projects) {
        // Each project is checked in turn; the first one the caller cannot manage stops the loop
        // with the authenticator's exception.
        projects.forEach(projectAdminAuthenticator::assertLoggedInCanManageResource);
    }

    public boolean isUserProjectAdmin(String projectKey, String username, boolean ignoreCache) {
        // Checks only the user's direct role: no group expansion and no extra groups.
        return isUserProjectAdmin(projectKey, username, false, Collections.emptyList(), ignoreCache);
    }

    @Override
    public boolean isProjectAdmin(String projectKey, String username) {
        try {
            return getProjectUser(projectKey, username)
                    .map(projectUser -> projectUser.getRoles().contains(PROJECT_ADMIN.getName()))
                    .orElse(false);
        } catch (ProjectNotFoundException e) {
            throw e;
        } catch (NotFoundException | AccessStorageException e) {
            return false;
        }

    }

    @Override
    public void setIsAdminOfUserDefaultProject(String username, boolean setAsAdmin) {
        ProjectMembership.ProjectMembershipBuilder member = ProjectMembership.builder();
        // Granting adds the user to the default project with the Project Admin role.
        if (setAsAdmin) {
            member.role("Project Admin");
            upsertProjectUsers("default", Map.of(username, member.build()));
        } else {
            // Revoking checks only direct membership, and then removes the user's whole
            // default-project membership, not just the admin role.
            boolean isDefaultProjectMember = isProjectUser("default", username, false, null);
            if (isDefaultProjectMember) {
                removeMember("default", username, false);
            }
        }
    }

    /**
     * Loads every stored project and runs the admin membership check on each one, so cost grows
     * with the total number of projects.
     */
    public List<ProjectEntity> getProjectAdminProjects(
            String username,
            boolean userGroupsApply,
            Collection<String> additionalGroups,
            boolean enriched) {
        log.debug("Get projects for project admin `{}`; userGroupsApply: {} ; additionalGroups: {}", username,
                userGroupsApply, additionalGroups);

        UserRequestEntity projectAdminRequest = UserRequestEntity.builder()
                .name(username)
                .role("Project Admin")
                .groupsApply(userGroupsApply)
                .additionalGroups(additionalGroups)
                .build();

        return storage.getAll().stream()
                .filter(project -> isProjectMember(project.projectKey(), projectAdminRequest))
                .flatMap(project -> getProject(project.projectKey(), enriched).stream())
                .toList();
    }

    @Override
    public void setIsAdminOfGroupDefaultProject(String groupName, boolean setAsAdmin) {
        ProjectMembership.ProjectMembershipBuilder member = ProjectMembership.builder();
        // Granting adds the group to the default project with the Project Admin role.
        if (setAsAdmin) {
            member.role("Project Admin");
            upsertProjectGroups("default", Map.of(groupName, member.build()));
        } else {
            // Unlike the user variant, removal happens only if the group holds Project Admin in
            // default, and then its whole membership is removed.
            boolean isDefaultProjectMember = isProjectGroupMember("default",
                    GroupRequestEntity.builder().name(groupName).role("Project Admin").build());
            if (isDefaultProjectMember) {
                removeMember("default", groupName, true);
            }
        }
    }

    @Override
    public void attachEnvironmentOnResource(ResourceType resourceType, String repoName, String envName) {
        resourceService.attachEnvironment(resourceType, repoName, envName);
    }

    @Override
    public List<String> getAllProjectKeys() {
        return storage.getAllProjectKeys();
    }

    @Override
    public Set<String> getProjectKeysByMembers(String userName, Collection<String> groupNames) {

        // Collects keys from the user's own memberships and, for non-platform-admins, from the
        // given groups' memberships.
        Set<String> projectKeys = new HashSet<>();

        if (StringUtils.isNotBlank(userName)) {
            projectKeys.addAll(userService.getAllProjectsByUser(userName));
        }
        // A platform admin returns right after the user lookup, so group memberships are not added
        // for them.
        if (StringUtils.isNotBlank(userName) && userService.isPlatformAdmin(userName)) {
            return filterDefaultProject(projectKeys);
        }

        if (groupNames != null && !groupNames.isEmpty()) {
            projectKeys.addAll(groupService.getAllProjectsByGroups(groupNames));
        }
        return filterDefaultProject(projectKeys);
    }

    private Set<String> filterDefaultProject(Set<String> projectKeys) {
        // The default project is always left out of the returned keys.
        return projectKeys.stream()
                .filter(k -> !k.equals("default"))
                .collect(Collectors.toSet());
    }

    @Override
    public ProjectUserContext getProjectSlimEntity(String projectKey) {
        // A missing project is logged and returns null rather than an empty Optional or an
        // exception.
        Optional<ProjectModel> projectModel = storage.findByKey(projectKey);
        if (projectModel.isEmpty()) {
            log.debug("Project with key `{}` not found", projectKey);
            return null;
        }
        // Builds a single context with admins included, security admin false and a total of 1.
        return populateModelsToUserContexts(List.of(projectModel.get()), false, false, 1).getFirst();
    }

    private void assertNotCustomProjectOnEdgeNode(String projectKey) {
        // On edge nodes only the default project may be changed; any other key throws
        // NotAllowedException naming GET as the allowed method.
        if (licenseService.isEdge() && !projectKey.equals("default")) {
            throw new NotAllowedException("Project modifications are not allowed on Artifactory edge nodes", "GET", new String[0]);
        }
    }

    private void notifyOnChange(SecurityChangeType changeType, ProjectModel oldEntity, ProjectModel entity) {
        // For a delete the old model is sent, since the new state is blank; for add and update the
        // new model is sent, and its key identifies the change.
        ProjectModel entityToSend = delete == changeType ? oldEntity : entity;
        securityChangeDispatcher.notifyOnSecurityChange(SecurityEntityType.projects, changeType,
                oldEntity, entityToSend, entityToSend.projectKey(), ProjectModel::projectKey);
    }

    @Override
    public Map<String, String> getProjectKeysToNames() {
        return storage.getAllProjectKeysToNames();
    }

    @Override
    public Optional<ProjectEntity> findProjectByName(String name) {
        // A blank name returns empty without a storage lookup.
        if (StringUtils.isBlank(name)) {
            return Optional.empty();
        }
        return storage.findByName(name).map(mapper::toEntity);
    }
}
