/*
 * Creates, reads, edits and deletes projects, and manages their roles, members and resources,
 * including sharing and moving resources between projects. Each write hands the storage work to a
 * collaborator: the repository, the member, role or resource service, or the V2 project service
 * for roles. When the matching V2 flag from the enabled-entities helper is off, the write then
 * publishes ProjectConfigChange or ProjectConfigChanges events through the Spring publisher.
 * Member changes also publish ProjectSecurityConfigChanges, which carry the project name resolved
 * from the key. Most writes first pass an edge-node check, and the resource flows use "default"
 * when a resource has no owning project. Two Spring event listeners turn security and global role
 * changes into project events.
 */
package org.jalrenor.access.server.service.projects;

import com.google.common.collect.Maps;
import com.jalrenor.base.util.TimeUnitFormat;

import io.vavr.API;
import io.vavr.Predicates;
import io.vavr.control.Try;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.NotAllowedException;

import java.util.ArrayList;
import java.util.BitSet;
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
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.ProjectConflictException;
import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.exception.ResourceExhaustedException;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.GroupRequestEntity;
import org.jalrenor.access.server.model.project.ProjectAttributes;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.StorageQuotaEntity;
import org.jalrenor.access.server.model.project.UserRequestEntity;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.oidc.OIDCService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.GroupStorageService;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.environments.ProjectEnvChangeType;
import org.jalrenor.access.server.service.license.JFConnectEntitlementsService;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionConstant;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionService;
import org.jalrenor.access.server.service.platformconfig.OutdatedConfigurationException;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.server.service.security.SecurityEntity;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.access.user.UsersUtil;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Primary;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
@Primary
public class ProjectServiceImpl implements ProjectService {

    /**
     * Stored as the quota bytes by preProcessProjectCreation when a new project arrives without
     * any storage quota.
     */
    public static final long STORAGE_QUOTA_UNLIMITED = -1L;
    /**
     * Passed as the allowed-methods argument of NotAllowedException, so no new empty array is
     * built on each throw.
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    private final AuthorizationService authorizationService;
    private final ApplicationEventPublisher publisher;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;
    private final ProjectRepository repository;
    private final RolesService rolesService;
    /**
     * The bean injected under the rolesServiceV2Impl qualifier. getEnabledService casts it to
     * RolesServiceV2Impl, so the injected bean must be of that class or the cast fails at runtime.
     */
    private final RolesService rolesServiceV2;
    private final ProjectResourceService resourceService;
    private final ProjectMemberService memberService;
    private final ProjectRoleService projectRoleService;
    private final ProjectServiceV2Impl projectServiceV2;
    private final LegacyLicenseService licenseService;
    private final ArtifactoryProjectsClient artifactoryProjectsClient;
    private final AccessInternalConfigurationService accessConfiguration;
    private final JFConnectEntitlementsService entitlementsService;
    private final EnvironmentMapping environmentMapping;
    private final OIDCService oidcService;
    /**
     * Source of every V2 flag checked in this class. Each flag is read on every call rather than
     * cached, and an enabled flag suppresses the matching event publishing here.
     */
    private final ProjectV2EnabledEntitiesUtils enabledEntitiesUtils;
    private final FeatureAdoptionService featureAdoptionService;
    private final UserStorageService userStorageService;
    private final GroupStorageService groupStorageService;
    private final ProjectsStorageService projectsStorageService;

    /**
     * Spring constructor injection. Each collaborator is stored in a final field, and nothing is
     * called during construction.
     */
    public ProjectServiceImpl(AuthorizationService authorizationService,
                              ApplicationEventPublisher publisher,
                              ProjectAdminAuthenticator projectAdminAuthenticator,
                              ProjectRepository repository,
                              RolesService rolesService,
                              @Qualifier("rolesServiceV2Impl") RolesService rolesServiceV2,
                              ProjectResourceService resourceService,
                              ProjectMemberService memberService,
                              ProjectRoleService projectRoleService,
                              ProjectServiceV2Impl projectServiceV2,
                              LegacyLicenseService licenseService,
                              ArtifactoryProjectsClient artifactoryProjectsClient,
                              AccessInternalConfigurationService accessConfiguration,
                              JFConnectEntitlementsService entitlementsService,
                              EnvironmentMapping environmentMapping,
                              OIDCService oidcService,
                              ProjectV2EnabledEntitiesUtils enabledEntitiesUtils,
                              FeatureAdoptionService featureAdoptionService,
                              UserStorageService userStorageService,
                              GroupStorageService groupStorageService,
                              ProjectsStorageService projectsStorageService) {
        this.authorizationService = authorizationService;
        this.publisher = publisher;
        this.projectAdminAuthenticator = projectAdminAuthenticator;
        this.repository = repository;
        this.rolesService = rolesService;
        this.rolesServiceV2 = rolesServiceV2;
        this.resourceService = resourceService;
        this.memberService = memberService;
        this.projectRoleService = projectRoleService;
        this.projectServiceV2 = projectServiceV2;
        this.licenseService = licenseService;
        this.artifactoryProjectsClient = artifactoryProjectsClient;
        this.accessConfiguration = accessConfiguration;
        this.entitlementsService = entitlementsService;
        this.environmentMapping = environmentMapping;
        this.oidcService = oidcService;
        this.enabledEntitiesUtils = enabledEntitiesUtils;
        this.featureAdoptionService = featureAdoptionService;
        this.userStorageService = userStorageService;
        this.groupStorageService = groupStorageService;
        this.projectsStorageService = projectsStorageService;
    }

    @Override
    public ProjectEntity createProject(ProjectEntity projectEntity) {
        try {
            validateProjectCreation(projectEntity);
            final String name = projectEntity.getName();
            preProcessProjectCreation(projectEntity);
            // Members kept in the database hang on the project's row there (read back by the
            // repository and the project-admin checks), so that row, its Project Admin role and the
            // members are stored with the project, as the bootstrap does for the default project.
            final boolean storedSeparately = isUsersV2Enabled() || isGroupsV2Enabled();
            if (storedSeparately) {
                projectsStorageService.create(projectEntity);
            }
            // The Vavr chain logs any insert failure and then removes the separately stored row.
            // It then maps an OutdatedConfigurationException to ProjectConfigurationException's
            // sibling ProjectConflictException. Failures that match no case keep their original
            // type, and get() rethrows whichever failure remains.
            ProjectEntity created = Try.of(() -> repository.insertProject(projectEntity))
                    .onFailure(e -> log.error("Could not insert new project `{}`", name, e))
                    .onFailure(e -> {
                        if (storedSeparately) {
                            // The cleanup has its own Try, so a failed delete only logs a warning
                            // and the original insert failure is still the one thrown.
                            Try.run(() -> projectsStorageService.deleteByKey(projectEntity.getProjectKey()))
                                    .onFailure(de -> log.warn("Could not remove stored project `{}`", name, de));
                        }
                    })
                    .mapFailure(
                            API.Case(API.$(Predicates.instanceOf(OutdatedConfigurationException.class)), e ->
                                    new ProjectConflictException(String.format("Could not insert new project `%s`; error: %s", name,
                                            "project already exist"), e)))
                    .get();
            log.debug("Created `{}`", created.getProjectKey());
            log.trace("Created `{}`", created);
            // The PROJECT UPSERT event goes out only when resource V2 and project V2 are both off.
            // The shared-project refresh depends on the resource flag alone, and the success
            // metric on the project flag alone.
            if (!isResourceV2Enabled() && !isEntityV2Enabled()) {
                publishConfigurationChange(created.getProjectKey(), ProjectConfigChangeType.UPSERT, ProjectEntityType.PROJECT,
                        Collections.singleton(created.getProjectKey()));
            }
            if (!isResourceV2Enabled()) {
                // Uses the prepared request entity rather than the insert result, so the resources
                // it lists are the ones that were validated.
                refreshSharedProjects(projectEntity);
            }
            if (!isEntityV2Enabled()) {
                featureAdoptionService.trackAdoption("projects", "created", true, FeatureAdoptionConstant.CREATE_PROJECT_LABELS);
            }
            // Re-reads the project so the caller gets the stored state. If the lookup comes back
            // empty, the insert result is returned instead.
            return repository.findProjectByKey(created.getProjectKey()).orElse(created);
        } catch (Throwable ex) {
            featureAdoptionService.trackAdoption("projects", "created", false, FeatureAdoptionConstant.CREATE_PROJECT_LABELS);
            throw ex;
        }
    }

    /**
     * No project modification of any kind allowed on edge nodes.
     *
     * @param projectKey Artifactory project key
     * @throws NotAllowedException on edge nodes only if projectKey not default
     */
    private void assertNotCustomProjectOnEdgeNode(String projectKey) {
        // Only the key "default" passes on an edge node. projectKey must be non-null, because
        // equals is called on it.
        if (licenseService.isEdge() && !projectKey.equals("default")) {
            throw new NotAllowedException(
                    "Project modifications are not allowed on Artifactory edge nodes",
                    "GET",
                    EMPTY_STRING_ARRAY);
        }
    }

    /**
     * Asks the resource service which projects see resources shared by this project, then
     * publishes one SHARED_RESOURCE UPSERT per such project. Each change names the affected
     * resource types, all in a single event.
     */
    private void refreshSharedProjects(ProjectEntity projectEntity) {
        Map<String, Set<String>> projectsToSharedResourceTypes = resourceService.getProjectToSharedResourceTypes(projectEntity);
        log.debug("Projects shared resource types to refresh: {}", projectsToSharedResourceTypes);
        refreshProjectResourceTypes(projectsToSharedResourceTypes, ProjectConfigChangeType.UPSERT, ProjectEntityType.SHARED_RESOURCE);
    }

    /**
     * Being called before the project creation, modifying a project before it is inserted
     *
     * @param projectEntity A project request
     */
    private void preProcessProjectCreation(ProjectEntity projectEntity) {
        // Users are enriched before the roles are consolidated. The call passes false, as this
        // class does for users in its other member-service calls.
        projectEntity.setUsers(
                memberService.enrichProjectMembers(projectEntity.getUsers(), false));

        // Must run after the entity holds its admin flags, because consolidateRoles reads them to
        // build the Project Admin bit set and mask.
        projectEntity.setRoles(consolidateRoles(projectEntity));

        // A request with no quota at all gets the unlimited sentinel. A quota given without a
        // bytes value is kept as sent.
        if (projectEntity.getStorageQuota() == null) {
            projectEntity.setStorageQuota(StorageQuotaEntity.builder().storageQuotaBytes(STORAGE_QUOTA_UNLIMITED).build());
        }
    }

    @Override
    public Optional<ProjectEntity> getProject(String projectKey, boolean enriched, boolean invalidateCache) {
        if (invalidateCache) {
            repository.invalidate(projectKey);
        }
        return getProject(projectKey, enriched);
    }

    @Override
    public Optional<ProjectEntity> getProject(String projectKey, boolean enriched) {
        // A null, empty or whitespace-only key returns empty without touching the repository.
        if (StringUtils.isBlank(projectKey)) {
            log.debug("Empty project key");
            return Optional.empty();
        }
        return retrieveProject(projectKey, enriched);
    }

    private Optional<ProjectEntity> retrieveProject(String projectKey, boolean enriched) {
        Optional<ProjectEntity> projectEntity = repository.findProjectByKey(projectKey);
        return retrieveProject(projectEntity, enriched);
    }

    /**
     * Shared by key lookups and resource-owner lookups, so both get admin flags filled in the same
     * way. An empty Optional is passed straight through.
     */
    private Optional<ProjectEntity> retrieveProject(Optional<ProjectEntity> projectEntity, boolean enriched) {
        if (projectEntity.isEmpty()) {
            return Optional.empty();
        }
        ProjectEntity project = projectEntity.get();
        // Populate the project admin flags from the Project Admin role mask
        Optional<BitSet> optionalMask = project.getRoles().values().stream()
                .filter(role -> role.getName().equals("Project Admin"))
                .findFirst()
                .map(RoleEntity::getBitSetActions);

        // If no role is named exactly "Project Admin", the admin flags keep whatever the stored
        // entity already had.
        optionalMask.ifPresent(mask -> ProjectUtils.populateAdminFlagsBasedOnMask(project, mask));

        // Without enrichment, the project comes back with only its own resources. Shared resources
        // are merged only past this point.
        if (!enriched) {
            return Optional.of(project);
        }
        log.debug("Got project `{}`", project.getProjectKey());
        log.trace("Got project `{}`", project);
        // Collected into a new map, so the merge below never puts into the project's own resource
        // map.
        Map<String, ProjectResourcesEntity> resources = project.getResources().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().toBuilder().build()));
        // Shared resources merge per resource type. If the project already has that type, the
        // shared entries are added to a builder of its entry; otherwise the shared entry is
        // inserted as it is. For example, own repo {a} plus shared repo {b} gives repo {a, b}, and
        // a shared build type the project lacks is added whole.
        repository.getSharedResources(project.getProjectKey())
                .forEach((k, v) ->
                        resources.merge(k, v, (v1, v2) -> {
                            ProjectResourcesEntity.ProjectResourcesEntityBuilder builder = v1.toBuilder();
                            v2.getResources().forEach(builder::resource);
                            return builder.build();
                        })
                );
        // toBuilder copies every field, so the admin flags set above carry into the enriched copy.
        var enrichedProject = project.toBuilder().resources(resources).build();

        log.trace("Enriched project `{}`", enrichedProject);
        return Optional.of(enrichedProject);
    }

    @Override
    public List<ProjectEntity> getAdministeredProjects() {
        List<ProjectEntity> adminableProjects = getAdministeredProjectsUnauth(false);

        // assert logged-in at least project admin
        if (adminableProjects.isEmpty()) {
            throw new ForbiddenException("User is not project admin");
        }
        return adminableProjects;
    }

    @Override
    public List<ProjectEntity> getAdministeredProjectsUnauth(boolean enriched) {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so the repository must
        // return projects with unique keys.
        Map<String, ProjectEntity> projectEntities = repository.getAll(projectEntity -> true)
                .stream()
                .collect(Collectors.toMap(ProjectEntity::getProjectKey, p -> p));
        Set<String> loggedInProjectsAdmin = new HashSet<>(projectAdminAuthenticator.getLoggedInProjectsAdmin(projectEntities.keySet()));
        // The scoped-token projects are added to a copy, since getLoggedInProjectsAdmin may return
        // the given key set or an immutable set. Both calls must return only keys from the set
        // passed in, otherwise projectEntities.get returns null and Optional.of throws.
        loggedInProjectsAdmin.addAll(projectAdminAuthenticator.getProjectsByScopeToken(projectEntities.keySet()));
        // Each admin key is mapped back to its entity and passed through retrieveProject, which
        // fills in the admin flags and, when enriched, merges in shared resources. The result
        // follows the HashSet's iteration order, not the repository's order.
        return loggedInProjectsAdmin
                .stream()
                .map(projectKey -> retrieveProject(Optional.of(projectEntities.get(projectKey)), enriched))
                .flatMap(Optional::stream)
                .toList();
    }

    @Override
    public ProjectEntity editProjectAttributes(String projectKey, ProjectAttributes attributes) {
        // The quota is checked against the configured minimum only when the caller sends one.
        // Otherwise the stored quota stays untouched.
        if (attributes.getStorageQuota() != null) {
            ProjectUtils.validateStorageQuota(attributes.getStorageQuota(), accessConfiguration.getConfiguration().getProject().getMinStorageQuotaBytes());
        }

        if (StringUtils.isNotBlank(attributes.getDisplayName())) { //if empty then it won't be modified
            ProjectUtils.validateProjectName(attributes.getDisplayName());
            // The project's own key is passed so a project can keep, or re-send, its current name.
            // validateDuplicateProjectName ignores a match with the same key.
            validateDuplicateProjectName(projectKey, attributes.getDisplayName());
        }

        // editProject runs as the repository's update function on the current stored project. The
        // attribute changes and the Project Admin mask recompute therefore apply to stored state,
        // not to a stale copy.
        ProjectEntity updatedProject = repository.updateProject(projectKey, currProject -> editProject(currProject, attributes));

        log.debug("Updated project `{}`", updatedProject.getProjectKey());
        log.trace("Updated project `{}`", updatedProject);
        if (!isEntityV2Enabled()) {
            publishConfigurationChange(updatedProject.getProjectKey(), ProjectConfigChangeType.UPSERT, ProjectEntityType.PROJECT, Collections.singleton(updatedProject.getProjectKey()));
        }
        // Re-read after the update so the caller sees stored state. The update result is the
        // fallback when the lookup is empty.
        return repository.findProjectByKey(updatedProject.getProjectKey()).orElse(updatedProject);
    }

    @Override
    public RoleEntity insertProjectRole(String projectKey, RoleEntity role) {
        assertNotCustomProjectOnEdgeNode(projectKey);
        // Roles kept in the database are written there, where the repository reads them back.
        RoleEntity roleEntity = isRolesV2Enabled(projectKey) ? projectServiceV2.insertProjectRole(projectKey, role) :
                projectRoleService.insertProjectRole(projectKey, role);
        log.debug("Project role created `{}`; project key `{}`", role, projectKey);
        if (!isRolesV2Enabled(projectKey)) {
            publishConfigurationChange(projectKey, ProjectConfigChangeType.UPSERT, ProjectEntityType.ROLE, Collections.singleton(role.getName()));
        }
        return roleEntity;
    }

    @Nonnull
    private String convertKeyToProjectName(String projectKey) {
        return repository.findProjectByKey(projectKey).map(ProjectEntity::getName).orElse(projectKey);
    }

    @Override
    public String mustConvertNameToProjectKey(String projectName) {
        return repository.mustConvertNameToProjectKey(projectName);
    }

    @Override
    public long getProjectUsed() {
        return repository.getProjectUsed();
    }

    @Override
    public ProjectsLimit getProjectsLimits() {
        authorizationService.assertAdmin();
        long maxProjects = getMaxNumberOfProjects();
        long usedProjects = getProjectUsed();
        return ProjectsLimit.builder()
                .limit(maxProjects)
                .numberOfProjects(usedProjects)
                .limitExceed(usedProjects >= maxProjects).build();
    }

    @Override
    public boolean isProjectMember(String projectKey, UserRequestEntity userRequest) {
        return memberService.isProjectUser(projectKey, userRequest);
    }

    @Override
    public boolean isProjectGroupMember(String projectKey, GroupRequestEntity groupRequest) {
        return memberService.isProjectGroup(projectKey, groupRequest);
    }

    @Override
    public Optional<String> convertNameToProjectKey(String projectName) {
        return repository.convertNameToProjectKey(projectName);
    }

    @Override
    public RoleEntity updateProjectRole(String projectKey, RoleEntity role) {
        assertNotCustomProjectOnEdgeNode(projectKey);
        RoleEntity roleEntity = isRolesV2Enabled(projectKey) ? projectServiceV2.updateProjectRole(projectKey, role) :
                projectRoleService.updateProjectRole(projectKey, role);
        log.debug("Updated project role `{}`; project key `{}`", role, projectKey);
        if (!isRolesV2Enabled(projectKey)) {
            publishConfigurationChange(projectKey, ProjectConfigChangeType.UPSERT, ProjectEntityType.ROLE, Collections.singleton(role.getName()));
        }
        return roleEntity;
    }

    @Override
    public RoleEntity updateProjectSpecificGlobalRole(String projectKey, RoleEntity role) {
        RoleEntity roleEntity = projectRoleService.updateGlobalRole(projectKey, role);
        log.debug("Updated project specific global role `{}`; project key `{}`", role, projectKey);
        publishConfigurationChange(projectKey, ProjectConfigChangeType.UPSERT, ProjectEntityType.ROLE, Collections.singleton(role.getName()));
        return roleEntity;
    }

    /**
     * Updates the project admin role with environment actions from the specified environment.
     *
     * @param projectKey the key of the project whose admin role should be updated
     * @param envId      the environment ID that was changed
     * @param changeType the type of change that occurred to the environment
     * @return the updated project admin role
     */
    @Override
    public RoleEntity updateProjectAdminOnEnvChange(String projectKey, String envId, ProjectEnvChangeType changeType) {
        RoleEntity roleEntity = projectRoleService.updateProjectAdminEnvironment(projectKey, envId, changeType);
        log.debug("Updated project admin role from environment change; project key `{}`", projectKey);
        // The event names Project Admin because that is the role the environment change rewrote
        // for this project.
        publishConfigurationChange(projectKey, ProjectConfigChangeType.UPSERT, ProjectEntityType.ROLE,
                Collections.singleton("Project Admin"));
        return roleEntity;
    }

    /**
     * The transformer is built once from projectRoleService and paired with every project key, and
     * the whole map goes to transactionUpdateConfig in one call. One event then lists a Project
     * Admin ROLE UPSERT for each key. This path publishes whatever the V2 flags are set to.
     */
    void updateProjectAdminOnEnvChangeForAllProjects(String envId, ProjectEnvChangeType changeType) {
        List<String> projectKeys = repository.getAllProjectKeys();
        Function<ProjectEntity, ProjectEntity> transformer = projectRoleService.projectAdminEnvChangeTransformer(envId, changeType);
        repository.transactionUpdateConfig(projectKeys.stream()
                .collect(Collectors.toMap(pk -> pk, pk -> transformer))
        );
        List<ProjectConfigChange> changes = projectKeys.stream()
                .map(pk -> ProjectConfigChange.builder()
                        .projectKey(pk)
                        .type(ProjectConfigChangeType.UPSERT)
                        .entityType(ProjectEntityType.ROLE)
                        .entityNames(Collections.singleton("Project Admin"))
                        .build()).collect(Collectors.toList());
        publishConfigurationChanges(changes);
    }

    @Override
    public void shareResourceWithAllProjects(String resourceName, ResourceType resourceType, boolean readOnly) {
        // nanoTime is used only for the elapsed time in the final debug log. It is monotonic, so
        // the interval is unaffected by clock changes.
        long startTime = System.nanoTime();

        String sourceProject = getProjectForResource(resourceType.getKey(), resourceName, false)
                .map(ProjectEntity::getProjectKey)
                .orElse("default");
        assertNotCustomProjectOnEdgeNode(sourceProject);

        // The projects client's verifyRepoExists is passed as the existence check that
        // ProjectUtils applies to this resource.
        ProjectUtils.validateRepository(sourceProject, resourceType, resourceName,
                artifactoryProjectsClient::verifyRepoExists);
        validateReadOnly(resourceName, resourceType, readOnly, sourceProject);

        shareProjectResources(
                List.of(
                        ShareResourcesRequest.builder()
                                .sourceProject(sourceProject)
                                .resource(ResourceType.REPO.getKey(), ProjectResourcesEntity.builder()
                                        .resource(resourceName, ProjectResourceEntity.builder()
                                                .resourceName(resourceName)
                                                .sharedWithAllProjects(true)
                                                .sharedReadOnly(readOnly)
                                                .build())
                                        .build()
                                )
                                .build()
                )
        );
        log.debug("Finished sharing with all in {}", TimeUnitFormat.getTimeString(System.nanoTime() - startTime));
    }

    /**
     * Looks the resource up in the source project without enrichment. If the project is not found,
     * no read-only check runs.
     */
    private void validateReadOnly(String resourceName, ResourceType resourceType, boolean readOnly, String sourceProject) {
        Optional<ProjectResourceEntity> resourceEntity = getProject(sourceProject, false)
                .stream()
                .map(prj -> resourceService.getResourceForProject(prj, resourceName, resourceType))
                .findFirst();
        resourceEntity
                .ifPresent(res -> validateReadOnlyNotChangedBack(readOnly, res));
    }

    /**
     * @return the user context of every project the logged-in user is a member of
     */
    @Override
    public List<ProjectUserContext> getUserProjectContext() {
        Map<String, ProjectEntity> projectEntities = repository.getAll(p -> true)
                .stream()
                .collect(Collectors.toMap(ProjectEntity::getProjectKey, p -> p));
        Collection<ProjectMembershipAdmin> loggedInProjectMembership = projectAdminAuthenticator.getLoggedInProjectMembership(projectEntities.keySet());

        // Every context gets total set to the number of memberships, so each entry reports the
        // same count.
        return loggedInProjectMembership.stream()
                .map(entry -> toProjectUserContext(projectEntities.get(entry.getProjectKey()), entry, false))
                .filter(Objects::nonNull)
                .map(entry -> entry.toBuilder().total(loggedInProjectMembership.size()).build())
                .toList();
    }

    /**
     * @return the paginated user context of the projects the logged-in user is a member of
     */
    @Override
    public List<ProjectUserContext> getUserProjectContext(UserContextProjectsRequestModel request) {
        // The request is validated before any membership or project is read.
        ProjectServiceUtil.validateRequest(request);
        // Keyed by project key. A user with two membership entries for one project would make
        // toMap throw.
        Map<String, ProjectMembershipAdmin> membershipMap = projectAdminAuthenticator
                .getLoggedInAllProjectMembership()
                .stream()
                .collect(Collectors.toMap(ProjectMembershipAdmin::getProjectKey, arg -> arg));
        Predicate<ProjectEntity> filterByOrder = ProjectServiceUtil.contextFilterEntities(request);

        Comparator<ProjectEntity> orderByProperty = ProjectServiceUtil.contextComparatorEntities(request);

        // Filtering, ordering and pagination happen in the repository and are limited to the
        // projects the user belongs to. total is the full membership count, not the page size. For
        // example, 25 memberships and a page of 10 give ten entries, each with total 25.
        return repository.findByFieldWithPagination(request, membershipMap.keySet(), filterByOrder, orderByProperty)
                .stream()
                .map(entry -> toProjectUserContext(entry, membershipMap.get(entry.getProjectKey()), request.excludeAdmins()))
                .filter(Objects::nonNull)
                .map(entry -> entry.toBuilder().total(membershipMap.size()).build())
                .toList();
    }

    @Override
    public Set<String> getProjectKeysByMembers(String userName, Collection<String> groupNames) {
        throw new UnsupportedOperationException("getProjectKeysByMembers is not supported in Project V1");
    }

    /**
     * The basic project fields are always set. Admin users, admin groups and admin privileges are
     * added only when excludeAdmins is false, which costs two member-service lookups per project.
     */
    private ProjectUserContext toProjectUserContext(@Nonnull ProjectEntity projectEntity, ProjectMembershipAdmin projectMembershipAdmin, boolean excludeAdmins) {
        ProjectUserContext.ProjectUserContextBuilder builder = ProjectUserContext.builder()
                .name(projectEntity.getName())
                .description(projectEntity.getDescription())
                .projectKey(projectEntity.getProjectKey())
                .storageQuota(projectEntity.getStorageQuota())
                .created(projectEntity.getCreated());
        if (!excludeAdmins) {
            builder.adminMembers(
                            ProjectUserContext.AdminMembers.builder()
                                    .groups(memberService.getAllAdminGroups(projectEntity))
                                    .users(memberService.getAllAdminUsers(projectEntity))
                                    .build())
                    .adminPrivileges(ProjectUtils.getAdminPrivileges(projectEntity, projectMembershipAdmin));
        }
        return builder.build();
    }

    @Override
    public List<ProjectUserContextResources> getUserProjectContextResources() {
        return projectAdminAuthenticator
                .getLoggedInAllProjectMembership()
                .stream()
                .map(ProjectMembershipAdmin::getProjectKey)
                .map(projectKey -> getProject(projectKey, true))
                .filter(Optional::isPresent)
                .map(projectEntity -> ProjectUserContextResources.builder()
                        .projectKey(projectEntity.get().getProjectKey())
                        .resources(Optional.ofNullable(projectEntity.get().getResources()).orElse(Collections.emptyMap()))
                        .build())
                .toList();
    }

    @Override
    public void unshare(String resourceName, ResourceType resourceType) {
        String sourceProject = getProjectForResource(resourceType.getKey(), resourceName, false)
                .map(ProjectEntity::getProjectKey)
                .orElseThrow(() -> new NotFoundException(String.format("Could not find resource `%s`; type `%s` in Projects configuration",
                        resourceName, resourceType.getKey())));
        assertNotCustomProjectOnEdgeNode(sourceProject);

        shareProjectResources(
                List.of(
                        ShareResourcesRequest.builder()
                                .sourceProject(sourceProject)
                                .resource(ResourceType.REPO.getKey(), ProjectResourcesEntity.builder()
                                        .resource(resourceName, ProjectResourceEntity.builder()
                                                .resourceName(resourceName)
                                                .sharedWithAllProjects(false)
                                                .build())
                                        .build())
                                .build()
                )
        );
    }

    @Override
    public void shareResourceWithProject(String resourceName, ResourceType resourceType, String targetProject, boolean isReadOnly, boolean isRemove) {
        assertNotCustomProjectOnEdgeNode(targetProject);
        ShareResourcesRequest shareResourcesRequest = buildShareResourceRequest(resourceName, resourceType, targetProject, isReadOnly, isRemove);

        shareProjectResources(List.of(shareResourcesRequest));
    }

    private ShareResourcesRequest buildShareResourceRequest(String resourceName, ResourceType resourceType, String targetProject, boolean isReadOnly, boolean isRemove) {
        // An unassigned resource is treated as belonging to a placeholder default project, built
        // in memory and never saved.
        ProjectEntity sourceProject = getProjectForResource(resourceType.getKey(), resourceName, false)
                .orElse(ProjectEntity.builder()
                        .name("default")
                        .projectKey("default")
                        .build()
                );

        ProjectResourceEntity resourceEntity = resourceService.getResourceForProject(sourceProject, resourceName, resourceType);
        // The returned entity is the resource's shared-project list with targetProject added or
        // removed, depending on isRemove.
        ProjectResourceEntity updatedResourceEntity = resourceService.updateResourceSharedProjects(resourceEntity, targetProject, isRemove);
        // The repository and read-only checks apply only when adding a project to the share. This
        // path can only set read-only to true; a false request leaves the current flag as it is.
        if (!isRemove) {
            ProjectUtils.validateRepository(sourceProject.getProjectKey(), resourceType, resourceName,
                    artifactoryProjectsClient::verifyRepoExists);
            validateReadOnlyNotChangedBack(isReadOnly, resourceEntity);
            if (isReadOnly) {
                updatedResourceEntity.setSharedReadOnly(true);
            }
        }
        return ShareResourcesRequest.builder()
                .sourceProject(sourceProject.getProjectKey())
                .resource(resourceType.getKey(), ProjectResourcesEntity.builder()
                        .resource(updatedResourceEntity.getResourceName(), updatedResourceEntity)
                        .build())
                .build();
    }

    /**
     * Passes when the resource is not shared yet (neither with all projects nor with any project),
     * or when the requested value equals the current one. For example, for a resource shared
     * read-only with project p, isReadOnly false throws and true passes.
     */
    private void validateReadOnlyNotChangedBack(boolean isReadOnly, ProjectResourceEntity projectResourceEntity) {
        if ((!projectResourceEntity.isSharedWithAllProjects() && projectResourceEntity.getSharedWithProjects().isEmpty())
                || isReadOnly == projectResourceEntity.isSharedReadOnly()) {
            return;
        }
        throw new IllegalArgumentException("Can't change readOnly value, already shared");
    }

    @Override
    public void shareProjectResources(Collection<ShareResourcesRequest> shareResourcesRequestsRequest) {
        shareResourcesRequestsRequest.forEach(request -> assertNotCustomProjectOnEdgeNode(request.getSourceProject()));
        List<ShareResourcesRequest> requests = getShareResourcesRequests(shareResourcesRequestsRequest);
        Map<String, Set<String>> sharedResourcesRemovedFromProject = resourceService.getSharedProjectsRemoved(requests);
        Map<String, Set<String>> sharedResourcesUpsertFromProject = resourceService.getSharedProjectsUpsert(requests);
        resourceService.shareProjectResource(requests);
        log.debug("Resources shared `{}`", shareResourcesRequestsRequest);
        // With resource V2 off, source projects get a RESOURCE UPSERT, and projects whose view of
        // shared resources changed get SHARED_RESOURCE events.
        if (!isResourceV2Enabled()) {
            refreshSourceProject(requests);
            refreshSharedProjects(sharedResourcesRemovedFromProject, sharedResourcesUpsertFromProject);
        }
    }

    /**
     * Requests with a blank source project are assigned to the default project.
     */
    @Nonnull
    private List<ShareResourcesRequest> getShareResourcesRequests(Collection<ShareResourcesRequest> shareResourcesRequestsRequest) {
        List<ShareResourcesRequest> requests = new ArrayList<>();
        for (ShareResourcesRequest request : shareResourcesRequestsRequest) {
            // Requests are rebuilt, not changed, and input order is kept. getSourceProject must be
            // non-null, because isBlank is called on it.
            if (request.getSourceProject().isBlank()) {
                request = request.toBuilder()
                        .sourceProject("default")
                        .build();
            }
            requests.add(request);
        }
        return requests;
    }

    /**
     * Groups by source project and unions the resource-type keys. For example, two requests from p
     * with types repo and build give p -> {repo, build}, published as one RESOURCE UPSERT for p.
     */
    private void refreshSourceProject(Collection<ShareResourcesRequest> shareResourcesRequestsRequest) {
        HashMap<String, Set<String>> projectResourceTypes = shareResourcesRequestsRequest.stream()
                .collect(Collectors.groupingBy(ShareResourcesRequest::getSourceProject, HashMap::new,
                        Collectors.flatMapping(request -> request.getResources().keySet().stream(), Collectors.toSet())));
        refreshProjectResourceTypes(projectResourceTypes, ProjectConfigChangeType.UPSERT, ProjectEntityType.RESOURCE);
    }

    /**
     * Builds one change per project and publishes them together as a single ProjectConfigChanges
     * event. An empty map still publishes an event, with an empty change list.
     */
    private void refreshProjectResourceTypes(Map<String, Set<String>> projectResourceTypes, ProjectConfigChangeType changeType, ProjectEntityType entityType) {
        List<ProjectConfigChange> projectChanges = projectResourceTypes
                .entrySet()
                .stream()
                .map(entry -> {
                    String projectKey = entry.getKey();
                    return ProjectConfigChange.builder()
                            .projectKey(projectKey)
                            .type(changeType)
                            .entityType(entityType)
                            .entityNames(entry.getValue())
                            .build();
                }).toList();
        publishConfigurationChanges(projectChanges);
    }

    /**
     * Both maps are keyed by resource type, with project keys as values. Projects present in both
     * sets for a type are removed from the removed set, so a project that keeps access sees only
     * an UPSERT. For example, removed repo -> {a, b} and upsert repo -> {b} leave a REMOVE for a
     * and an UPSERT for b. The removed map's sets are changed in place, so they must be mutable,
     * and REMOVE events go out before UPSERT ones.
     */
    private void refreshSharedProjects(Map<String, Set<String>> removedProjects, Map<String, Set<String>> upsertProjects) {
        removedProjects.forEach((k, v) -> removedProjects.get(k).removeAll(upsertProjects.get(k)));
        refreshShareProjectsByType(removedProjects, ProjectConfigChangeType.REMOVE);
        refreshShareProjectsByType(upsertProjects, ProjectConfigChangeType.UPSERT);
    }

    /**
     * Fans out to one SHARED_RESOURCE change per project per resource type. For example, repo ->
     * {a, b} gives two changes, each naming repo, all in one event.
     */
    private void refreshShareProjectsByType(Map<String, Set<String>> resourceForProject, ProjectConfigChangeType changeType) {
        List<ProjectConfigChange> projectConfigChanges =
                resourceForProject.entrySet().stream()
                    .flatMap(entry -> {
                        String resourceType = entry.getKey();
                        Set<String> projectKeys = entry.getValue();
                        return projectKeys.stream()
                                .map(projectKey -> ProjectConfigChange.builder()
                                        .projectKey(projectKey)
                                        .type(changeType)
                                        .entityType(ProjectEntityType.SHARED_RESOURCE)
                                        .entityNames(Set.of(resourceType))
                                        .build());
                    })
                    .toList();
        publishConfigurationChanges(projectConfigChanges);
    }

    @Override
    public void moveProjectResource(String projectKey, String resourceName, ResourceType resourceType, boolean force) {
        assertNotCustomProjectOnEdgeNode(projectKey);
        String sourceProject = getProjectForResource(resourceType.getKey(), resourceName, false)
                .map(ProjectEntity::getProjectKey)
                .orElse("default");
        ProjectUtils.validateRepository(sourceProject, resourceType, resourceName,
                artifactoryProjectsClient::verifyRepoExists);
        if (!force) {
            upsertProjectResources(projectKey, ProjectUtils.getResourceMapWithEnvironment(resourceName, resourceType, Set.of("DEV")), true);
            return;
        }
        moveProjectResource(sourceProject, projectKey, ProjectUtils.getResourceMap(resourceName, resourceType));
    }

    @Override
    public void removeRole(String projectKey, String role) {
        assertNotCustomProjectOnEdgeNode(projectKey);
        if (isRolesV2Enabled(projectKey)) {
            projectAdminAuthenticator.assertLoggedInCanManageMembers(projectKey);
            projectServiceV2.removeRole(projectKey, role);
        } else {
            removeRoleWithoutEventPublished(projectKey, role);
            publishConfigurationChange(projectKey, ProjectConfigChangeType.REMOVE, ProjectEntityType.ROLE, Collections.singleton(role));
        }
    }

    @Override
    public void removeProjectScopedRole(String projectKey, String role) {
        assertNotCustomProjectOnEdgeNode(projectKey);
        if (isRolesV2Enabled(projectKey)) {
            projectServiceV2.removeProjectScopedRole(projectKey, role);
        } else {
            projectRoleService.removeProjectScopedRole(projectKey, role);
        }
        log.debug("Removed project-scoped role `{}`; project key `{}`", role, projectKey);

        if (!isRolesV2Enabled(projectKey)) {
            publishConfigurationChange(projectKey, ProjectConfigChangeType.REMOVE, ProjectEntityType.ROLE, Collections.singleton(role));
        }
    }

    /**
     * Kept separate so the global removal in handleRoleChange can remove a role from every project
     * and publish one combined event. The caller's right to manage members is still asserted for
     * each project.
     */
    private void removeRoleWithoutEventPublished(String projectKey, String role) {
        projectAdminAuthenticator.assertLoggedInCanManageMembers(projectKey);
        projectRoleService.removeRole(projectKey, role);
        log.debug("Removed project role `{}`; project key `{}`", role, projectKey);
    }

    @Override
    public void addMember(String projectKey, String memberName, boolean isGroup, String role) {
        addProjectMembers(projectKey, Map.of(
                memberName, ProjectMembership.builder()
                        .role(role)
                        .build()
        ), isGroup);
    }

    public Map<String, ProjectMembership> upsertProjectUsers(String projectKey, Map<String, ProjectMembership> users) {
        // Names are lowercased for the lookup and the comparison, so missing users are reported in
        // lower case. The map handed to addProjectMembers keeps the caller's original keys; for
        // example, Alice is looked up as alice but stored under Alice.
        Set<String> usernames = users.keySet().stream().map(String::toLowerCase).collect(Collectors.toSet());
        List<String> existingUsers = userStorageService.findUsersByUsernames(usernames).stream().map(User::getUsername).toList();
        Set<String> missingUsers = usernames.stream().filter(Predicate.not(existingUsers::contains)).collect(Collectors.toSet());
        // Any missing user aborts the whole call before any membership is written. All missing
        // names are listed together in one NotFoundException.
        if (!missingUsers.isEmpty()) {
            throw new NotFoundException("The following users do not exist: " + String.join(", ", missingUsers));
        }
        return addProjectMembers(projectKey, users, false);
    }

    public Map<String, ProjectMembership> getProjectUsers(String projectKey) {
        return memberService.getProjectMembers(projectKey, false);
    }

    public Optional<ProjectMembership> getProjectUser(String projectKey, String user) {
        return memberService.getProjectMember(projectKey, user, false);
    }

    public Map<String, ProjectMembership> upsertProjectGroups(String projectKey, Map<String, ProjectMembership> groups) {
        // Group names are compared exactly as given, without the lowercasing applied to usernames.
        Set<String> groupNames = groups.keySet();
        List<String> existingGroups = groupStorageService.findGroupsByNames(groupNames).stream().map(Group::getName).toList();
        Set<String> missingGroups = groupNames.stream().filter(Predicate.not(existingGroups::contains)).collect(Collectors.toSet());
        if (!missingGroups.isEmpty()) {
            throw new NotFoundException("The following groups do not exist: " + String.join(", ", missingGroups));
        }
        return addProjectMembers(projectKey, groups, true);
    }

    @Override
    public void setIsAdminOfUserDefaultProject(String username, boolean setAsAdmin) {
        ProjectMembership.ProjectMembershipBuilder member = ProjectMembership.builder();
        if (setAsAdmin) {
            member.role("Project Admin");
            upsertProjectUsers("default", Map.of(username, member.build()));
        } else {
            boolean isDefaultProjectMember = isProjectMember(
                    "default",
                    UserRequestEntity.builder().name(username).role("Project Admin").build()
            );
            if (isDefaultProjectMember) {
                removeMember("default", username, false);
            }
        }
    }

    public Map<String, ProjectMembership> getProjectGroups(String projectKey) {
        return memberService.getProjectMembers(projectKey, true);
    }

    public Optional<ProjectMembership> getProjectGroup(String projectKey, String group) {
        return memberService.getProjectMember(projectKey, group, true);
    }

    @Override
    public void removeMember(String projectKey, String memberName, boolean isGroup) {
        removeProjectMembers(projectKey, Set.of(memberName), isGroup);
    }

    @Override
    public void removeProjectUsers(String projectKey, Set<String> users) {
        removeProjectMembers(projectKey, users, false);
    }

    @Override
    public void removeProjectGroups(String projectKey, Set<String> groups) {
        removeProjectMembers(projectKey, groups, true);
    }

    @Override
    public List<ProjectEntity> getProjectAdminProjects(String username, boolean userGroupsApply, Collection<String> additionalGroups, boolean enriched) {
        log.debug("Get projects for project admin `{}`; userGroupsApply: {} ; additionalGroups: {}",
                username, userGroupsApply, additionalGroups);
        UserRequestEntity projectAdminRequest = UserRequestEntity.builder()
                .name(username)
                .role("Project Admin")
                .groupsApply(userGroupsApply)
                .additionalGroups(additionalGroups)
                .build();

        return repository.getAllProjectKeys()
                .stream()
                .filter(projectKey -> memberService.isProjectUser(projectKey, projectAdminRequest))
                .flatMap(projectKey -> retrieveProject(projectKey, enriched).stream())
                .toList();
    }

    @Override
    public boolean isGroupProjectAdmin(String projectKey, String groupname) {
        // Delegates with ignoreCache false, so a cached membership answer may be used.
        return isGroupProjectAdmin(projectKey, groupname, false);
    }

    @Override
    public boolean isGroupProjectAdmin(String projectKey, String groupName, boolean ignoreCache) {
        return memberService.isGroupProjectAdmin(projectKey, groupName, ignoreCache);
    }

    @Override
    public boolean isUserProjectAdmin(String projectKey, String username, boolean ignoreCache) {
        return memberService.isUserProjectAdmin(projectKey, username, false, Collections.emptyList(), ignoreCache);
    }

    @Override
    public Map<String, ProjectResourcesEntity> upsertProjectResources(String projectKey, Map<String, ProjectResourcesEntity> projectResources,
                                                                      boolean allowFlexiblePrefix) {
        assertNotCustomProjectOnEdgeNode(projectKey);

        resourceService.upsertProjectResources(projectKey, projectResources, allowFlexiblePrefix);
        log.debug("Updated project `{}` resources `{}`", projectKey, projectResources);

        if (!isResourceV2Enabled()) {
            publishConfigurationChange(projectKey, ProjectConfigChangeType.UPSERT, ProjectEntityType.RESOURCE, projectResources.keySet());
            refreshShareProjectsByType(resourceService.getSharedResourceProjects(projectKey, projectResources), ProjectConfigChangeType.UPSERT);
        }

        return resourceService.getResourcesForProject(projectKey, projectResources);
    }

    @Override
    public void removeProjectResources(String projectKey, Map<String, ProjectResourcesEntity> projectResources) {
        // A blank key becomes default for the lookup, the removal and the events, while the edge
        // check is given the key as passed.
        final String validProjectKey = StringUtils.defaultIfBlank(projectKey, "default");
        assertNotCustomProjectOnEdgeNode(projectKey);
        // Computed before the removal, so the projects these resources were shared with are still
        // known when their REMOVE events are built.
        Map<String, Set<String>> projectsPerResourceType = resourceService.getSharedResourceProjects(validProjectKey, projectResources);
        resourceService.removeProjectResources(validProjectKey, projectResources);
        log.debug("Removed project `{}` resources `{}`", validProjectKey, projectResources);

        if (!isResourceV2Enabled()) {
            publishConfigurationChange(validProjectKey, ProjectConfigChangeType.REMOVE, ProjectEntityType.RESOURCE, projectResources.keySet());
            refreshShareProjectsByType(projectsPerResourceType, ProjectConfigChangeType.REMOVE);
        }
    }

    @Override
    public void moveProjectResource(String sourceProjectKey, String targetProjectKey, Map<String, ProjectResourcesEntity> projectResources) {
        assertNotCustomProjectOnEdgeNode(sourceProjectKey);
        assertNotCustomProjectOnEdgeNode(targetProjectKey);
        moveProjectResource(Set.of(
                MoveResourcesRequest.builder()
                        .sourceProject(sourceProjectKey)
                        .targetProject(targetProjectKey)
                        .resources(projectResources)
                        .build()
        ));
    }

    @Override
    public void moveProjectResource(Collection<MoveResourcesRequest> moveResourcesRequests) {
        moveResourcesRequests.forEach(request -> {
            assertNotCustomProjectOnEdgeNode(request.getSourceProject());
            assertNotCustomProjectOnEdgeNode(request.getTargetProject());
        });
        if (CollectionUtils.isEmpty(moveResourcesRequests)) {
            return;
        }
        assertLoggedInCanMoveResource(moveResourcesRequests.stream()
                .flatMap(moveResourcesRequest -> Stream.of(
                        ProjectUtils.resolveProjectKey(moveResourcesRequest.getSourceProject()),
                        ProjectUtils.resolveProjectKey(moveResourcesRequest.getTargetProject())))
                .collect(Collectors.toSet()));

        // Computed before the move writes, so it reflects the sharing as it stood before the
        // resources changed owner.
        Map<String, Set<String>> requiredSharedRefresh = resourceService.getRequiredSharedRefresh(moveResourcesRequests);
        resourceService.moveProjectResource(moveResourcesRequests);
        log.debug("Moved project resources `{}`", moveResourcesRequests);

        if (!isResourceV2Enabled()) {
            refreshMovedProjects(moveResourcesRequests);
            refreshProjectResourceTypes(requiredSharedRefresh, ProjectConfigChangeType.UPSERT, ProjectEntityType.SHARED_RESOURCE);
        }
    }

    @Override
    public void unassignProjectResource(String resourceName, ResourceType resourceType) {
        String sourceProject = getProjectForResource(resourceType.getKey(), resourceName, false)
                .map(ProjectEntity::getProjectKey)
                .filter(Predicate.not("default"::equals))
                .orElseThrow(() -> new NotFoundException(String.format("Could not find resource `%s`; type `%s` in Projects configuration",
                        resourceName, resourceType.getKey())));
        assertNotCustomProjectOnEdgeNode(sourceProject);
        ProjectUtils.validateRepository(sourceProject, resourceType, resourceName,
                artifactoryProjectsClient::verifyRepoExists);
        moveProjectResource(sourceProject, "default", ProjectUtils.getResourceMap(resourceName, resourceType));
    }

    @Override
    public void refreshMovedProjects(Collection<MoveResourcesRequest> moveResourcesRequests) {
        Map<String, Set<String>> resourceTypesPerProjectRemove = combinePerProject(moveResourcesRequests, MoveResourcesRequest::getSourceProject);
        Map<String, Set<String>> resourceTypesPerProjectUpsert = combinePerProject(moveResourcesRequests, MoveResourcesRequest::getTargetProject);

        refreshProjectResourceTypes(resourceTypesPerProjectRemove, ProjectConfigChangeType.REMOVE, ProjectEntityType.RESOURCE);
        refreshProjectResourceTypes(resourceTypesPerProjectUpsert, ProjectConfigChangeType.UPSERT, ProjectEntityType.RESOURCE);
    }

    /**
     * For example, moves a->b of repo and a->c of build give a source map of a -> {repo, build}
     * and a target map of b -> {repo}, c -> {build}.
     */
    private Map<String, Set<String>> combinePerProject(Collection<MoveResourcesRequest> moveResourcesRequests,
                                                       Function<MoveResourcesRequest, String> projectKeyGetter) {
        return moveResourcesRequests.stream()
                .collect(Collectors.groupingBy(
                        projectKeyGetter,
                        Collectors.flatMapping(moveResourcesRequest -> moveResourcesRequest.getResources().keySet().stream(), Collectors.toSet())));
    }

    private void assertLoggedInCanMoveResource(Collection<String> projects) {
        projects.forEach(projectAdminAuthenticator::assertLoggedInCanManageResource);
    }

    @Override
    public Optional<ProjectEntity> getProjectForResource(String resourceType, String resourceName, boolean enriched) {
        Optional<ProjectEntity> projectForResource = resourceService.getProjectForResource(resourceType, resourceName);
        projectForResource
                .ifPresentOrElse(
                        projectEntity -> log.debug("Resource `{}`; type `{}`; assigned project `{}`", resourceName, resourceType, projectEntity.getProjectKey()),
                        () -> log.debug("Resource `{}`; type `{}`; assigned project `NONE`", resourceName, resourceType));
        return retrieveProject(projectForResource, enriched);
    }

    @Override
    public RolesEntity getProjectRoles(String projectKey) {
        return projectRoleService.getProjectRoles(projectKey);
    }

    @Override
    public RoleEntity getProjectRole(String projectKey, String role) {
        return projectRoleService.getProjectRole(projectKey, role);
    }

    /**
     * Starts from a copy of the request's roles, or an empty map when there are none. It adds each
     * role from the roles service chosen for this key that is not already present, so request
     * roles win on a name clash. The service's Project Admin has its bit set and mask rebuilt from
     * the entity's admin flags; if the request already has a Project Admin, that one is kept
     * unchanged.
     */
    private Map<String, RoleEntity> consolidateRoles(ProjectEntity projectEntity) {
        Map<String, RoleEntity> roles = CollectionUtils.isEmpty(projectEntity.getRoles()) ? Maps.newHashMap() :
                Maps.newHashMap(projectEntity.getRoles());
        Optional.ofNullable(getEnabledService(projectEntity.getProjectKey()).getRolesAnonymous().getRoles())
                .orElseGet(Collections::emptyList)
                .stream()
                .peek(roleEntity -> {
                    if (roleEntity.getName().equals("Project Admin")) {
                        BitSet bitSetActions = ProjectUtils.getProjectAdminRoleManageBitSet(projectEntity);
                        long mask = ProjectUtils.getProjectAdminRoleManageMask(projectEntity);
                        roleEntity.setBitSetActions(bitSetActions);
                        roleEntity.setMask(mask);
                    }
                })
                .forEach(roleEntity -> roles.putIfAbsent(roleEntity.getName(), roleEntity));
        return roles;
    }

    /**
     * Picks the V2 roles service when entity V2 is enabled for this project key, and the V1 one
     * otherwise.
     */
    private RolesService getEnabledService(String projectKey) {
        if (((RolesServiceV2Impl) rolesServiceV2).isEntityV2Enabled(projectKey)) {
            return rolesServiceV2;
        }
        return rolesService;
    }

    /**
     * The config event lists only the members the member service reports as removed. The security
     * events cover every requested name, even ones that were not members, and are published
     * whatever the V2 flags are.
     */
    private void removeProjectMembers(String projectKey, Set<String> members, boolean isGroup) {
        Set<String> removedMembers = memberService.removeProjectMembers(projectKey, members, isGroup);
        log.debug("Removed project `{}` members `{}`; isGroup `{}`", projectKey, removedMembers, isGroup);
        String projectName = convertKeyToProjectName(projectKey);

        if (!isUsersV2Enabled() && !isGroup) {
            publishConfigurationChange(projectKey, ProjectConfigChangeType.REMOVE, ProjectEntityType.USER, removedMembers);
        }
        if (!isGroupsV2Enabled() && isGroup) {
            publishConfigurationChange(projectKey, ProjectConfigChangeType.REMOVE, ProjectEntityType.GROUP, removedMembers);
        }
        publishSecurityConfigurationChanges(projectKey, projectName, isGroup ? ProjectEntityType.GROUP : ProjectEntityType.USER, members);
    }

    /**
     * Returns the memberships as the member service stored them. Both the config and the security
     * events use that map, so a requested name the service leaves out is not announced. The
     * security events carry each member's roles.
     */
    private Map<String, ProjectMembership> addProjectMembers(String projectKey, Map<String, ProjectMembership> members, boolean isGroup) {
        Map<String, ProjectMembership> updatedMemberships = memberService.addProjectMembers(projectKey, members, isGroup);
        log.debug("Added project members `{}`; isGroup `{}`; project key `{}`", updatedMemberships, isGroup, projectKey);
        String projectName = convertKeyToProjectName(projectKey);
        if (!isUsersV2Enabled() && !isGroup) {
            publishConfigurationChange(projectKey, ProjectConfigChangeType.UPSERT, ProjectEntityType.USER, updatedMemberships.keySet());
        }
        if (!isGroupsV2Enabled() && isGroup) {
            publishConfigurationChange(projectKey, ProjectConfigChangeType.UPSERT, ProjectEntityType.GROUP, updatedMemberships.keySet());
        }
        publishSecurityConfigurationChanges(projectKey, projectName, isGroup ? ProjectEntityType.GROUP : ProjectEntityType.USER, ProjectConfigChangeType.UPSERT, updatedMemberships);
        return updatedMemberships;
    }

    private ProjectEntity editProject(ProjectEntity currentProject, ProjectAttributes projectAttributes) {
        // A null attribute leaves its field untouched, so callers send only what they change. A
        // blank display name is ignored as well.
        Optional.ofNullable(projectAttributes.getDescription()).ifPresent(currentProject::setDescription);
        Optional.ofNullable(projectAttributes.getDisplayName()).filter(StringUtils::isNotBlank).ifPresent(currentProject::setName);
        Optional.ofNullable(projectAttributes.getProjectAdminCanManageMembers()).ifPresent(currentProject::setProjectAdminCanManageMembers);
        Optional.ofNullable(projectAttributes.getProjectAdminCanManageResources()).ifPresent(currentProject::setProjectAdminCanManageResources);
        Optional.ofNullable(projectAttributes.getProjectAdminCanIndexResources()).ifPresent(currentProject::setProjectAdminCanIndexResources);
        Optional.ofNullable(projectAttributes.getProjectAdminCanManageRemoteRepository()).ifPresent(currentProject::setProjectAdminCanManageRemoteRepository);
        Optional.ofNullable(projectAttributes.getProjectAdminCanCreateRemoteRepository()).ifPresent(currentProject::setProjectAdminCanCreateRemoteRepository);
        Optional.ofNullable(projectAttributes.getProjectAdminCanDeleteRemoteRepository()).ifPresent(currentProject::setProjectAdminCanDeleteRemoteRepository);
        Optional.ofNullable(projectAttributes.getProjectAdminCanCreateLocalRepository()).ifPresent(currentProject::setProjectAdminCanCreateLocalRepository);
        Optional.ofNullable(projectAttributes.getProjectAdminCanDeleteLocalRepository()).ifPresent(currentProject::setProjectAdminCanDeleteLocalRepository);
        Optional.ofNullable(projectAttributes.getProjectAdminCanCreateVirtualRepository()).ifPresent(currentProject::setProjectAdminCanCreateVirtualRepository);
        Optional.ofNullable(projectAttributes.getProjectAdminCanDeleteVirtualRepository()).ifPresent(currentProject::setProjectAdminCanDeleteVirtualRepository);

        // The quota is merged field by field into the existing one, whose value must be non-null
        // for toBuilder. For example, sending only softLimit keeps the stored bytes and the
        // notification setting.
        if (projectAttributes.getStorageQuota() != null) {
            StorageQuotaEntity.StorageQuotaEntityBuilder storageQuota = currentProject.getStorageQuota().toBuilder();
            Optional.ofNullable(projectAttributes.getStorageQuota().getStorageQuotaBytes()).ifPresent(storageQuota::storageQuotaBytes);
            Optional.ofNullable(projectAttributes.getStorageQuota().getSoftLimit()).ifPresent(storageQuota::softLimit);
            Optional.ofNullable(projectAttributes.getStorageQuota().getDisableEmailNotification()).ifPresent(storageQuota::disableEmailNotification);
            currentProject.setStorageQuota(storageQuota.build());
        }

        // The Project Admin mask is recomputed after every edit because it is derived from the
        // admin flags just set.
        setProjectAdminManageMask(currentProject);
        return currentProject;
    }

    /**
     * Only the role keyed exactly "Project Admin" is updated, and its role object is changed in
     * place inside the project's roles map.
     */
    private void setProjectAdminManageMask(ProjectEntity currentProject) {
        currentProject.getRoles().forEach((key, value) -> {
            if (key.equals("Project Admin")) {
                BitSet bitSetActions = ProjectUtils.getProjectAdminRoleManageBitSet(currentProject);
                long mask = ProjectUtils.getProjectAdminRoleManageMask(currentProject);
                value.setBitSetActions(bitSetActions);
                value.setMask(mask);
            }
        });
    }

    /**
     * Checks run in this order: the entitlement limit, name format, name uniqueness, key format,
     * key uniqueness, resources, quota, then users and groups. Any failure throws before
     * preProcessProjectCreation changes the entity.
     */
    private void validateProjectCreation(ProjectEntity projectEntity) {
        assertProjectCreationEntitlement();

        ProjectUtils.validateProjectName(projectEntity.getName());
        validateDuplicateProjectName(projectEntity.getProjectKey(), projectEntity.getName());
        ProjectUtils.validateProjectKey(projectEntity.getProjectKey());

        //validate project key per project
        repository.findProjectByKey(projectEntity.getProjectKey()).ifPresent(p -> {
            throw new ProjectConflictException(
                    String.format(
                            "Could not insert new project with key `%s`; project with the same key already exist: `%s`",
                            projectEntity.getProjectKey(), p.getName()));
        });

        // The new project's resources are validated against the default project's allowed
        // environments and all existing projects, with no prior resources.
        ProjectUtils.validateResources(projectEntity.getProjectKey(), Collections.emptyMap(),
                environmentMapping.getAllowedEnvIdMap("default"),
                repository.getAll(p -> true),
                Collections.emptyMap(),
                projectEntity.getResources(),
                false);

        ProjectUtils.validateStorageQuota(projectEntity.getStorageQuota(),
                accessConfiguration.getConfiguration().getProject().getMinStorageQuotaBytes());

        memberService.validateMembers(projectEntity.getUsers().keySet(), false);
        memberService.validateMembers(projectEntity.getGroups().keySet(), true);
    }

    private void assertProjectCreationEntitlement() {
        long maxNumberOfProjects = getMaxNumberOfProjects();
        long projectUsed = getProjectUsed();
        log.debug("User has {} projects out of {} allowed", projectUsed, maxNumberOfProjects);
        // Uses >= so reaching the limit blocks the next creation. With a maximum of 3 and 3 used,
        // a fourth creation throws ResourceExhaustedException.
        if (projectUsed >= maxNumberOfProjects) {
            throw new ResourceExhaustedException("Cannot create project, Max number of projects is reached.");
        }
    }

    private long getMaxNumberOfProjects() {
        long defaultLimit = licenseService.getMaxNumberOfProject();
        Optional<Long> entitlement = entitlementsService.getEntitlementLimit("projects");
        log.debug("Entitlement limit is {}, default limit is {}", entitlement, defaultLimit);
        // The entitlement counts only when it exceeds the license default, so it can raise the
        // limit but never lower it. With a default of 3, an entitlement of 10 gives 10, an
        // entitlement of 2 gives 3, and no entitlement gives 3.
        return entitlement.filter(entitledLimit -> entitledLimit > defaultLimit).orElse(defaultLimit);
    }

    private void validateDuplicateProjectName(String projectKey, String projectName) {
        //validate project name is unique
        repository.findProjectByName(ProjectUtils.sanitizeProjectName(projectName)).filter(p -> !Objects.equals(projectKey, p.getProjectKey())).ifPresent(p -> {
            throw new ProjectConflictException(
                    String.format(
                            "Could not insert new project with name `%s`; project with the same name already exist",
                            p.getName()));
        });
    }

    @EventListener(SecurityChanges.class)
    public void notifyOnEntityChange(SecurityChanges securityChanges) {
        if (securityChanges.getSecurityChangesList().stream().anyMatch(this::shouldNotify)) {
            publisher.publishEvent(
                    ProjectConfigChanges.builder()
                            .change(
                                    ProjectConfigChange.builder()
                                            .projectKey("")
                                            .entityType(ProjectEntityType.ADMIN)
                                            .type(ProjectConfigChangeType.UPSERT)
                                            .entityNames(extractEntityNames(securityChanges.getSecurityChangesList()))
                                            .build()
                            )
                            .build());
        }
    }

    /**
     * Only user and group changes are inspected. Both data and oldData are cast and dereferenced,
     * so every such change must carry both.
     */
    private boolean shouldNotify(SecurityChange securityChange) {
        if (securityChange.getEntityType() == SecurityEntityType.users) {
            User data = (User) securityChange.getData();
            User oldData = (User) securityChange.getOldData();
            return checkIfAdminPropertyHasChange(
                    data.getCustomData(),
                    oldData.getCustomData(),
                    securityChange.getChangeType());
        } else if (securityChange.getEntityType() == SecurityEntityType.groups) {
            Group data = (Group) securityChange.getData();
            Group oldData = (Group) securityChange.getOldData();
            return checkIfAdminPropertyHasChange(
                    data.getCustomData(),
                    oldData.getCustomData(),
                    securityChange.getChangeType());
        }
        return false;
    }

    private Set<String> extractEntityNames(List<SecurityChange> securityChanges) {
        // Uses pattern matching on the runtime type of the data. A change whose data is neither a
        // User nor a Group yields null, which the filter drops.
        return securityChanges.stream()
                .filter(change -> change.getEntityType() == SecurityEntityType.users
                        || change.getEntityType() == SecurityEntityType.groups)
                .map(change -> {
                    SecurityEntity data = change.getData();
                    if (data instanceof User user) {
                        return user.getUsername();
                    } else if (data instanceof Group group) {
                        return group.getName();
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    private boolean checkIfAdminPropertyHasChange(CustomData newCustomData, CustomData oldCustomData, SecurityChangeType changeType) {
        // On delete, a change counts when the old data had the admin key at all. Otherwise the two
        // values are compared, with a missing key read as empty. So adding the key with an empty
        // value is no change, while absent to "true" compares "" with "true" and counts.
        if (changeType == SecurityChangeType.delete) {
            return oldCustomData.containsKey(UsersUtil.BuiltInUserProperty.artifactory_admin.name());
        }
        String newValue = Optional.ofNullable(newCustomData.get(UsersUtil.BuiltInUserProperty.artifactory_admin.name()))
                .map(CustomDatum::getValue).orElse("");
        String oldValue = Optional.ofNullable(oldCustomData.get(UsersUtil.BuiltInUserProperty.artifactory_admin.name()))
                .map(CustomDatum::getValue).orElse("");
        return !newValue.equals(oldValue);
    }

    @Override
    public void deleteProject(String projectKey) {
        assertNotCustomProjectOnEdgeNode(projectKey);
        repository.findProjectByKey(projectKey)
                .map(ProjectEntity::getName)
                .ifPresent(name -> ProjectUtils.validateProjectName(ProjectUtils.sanitizeProjectName(name)));
        ProjectEntity projectEntity = repository.findProjectByKey(projectKey).orElseThrow(() -> new ProjectNotFoundException(
                String.format("Could not find project `%s` configuration", projectKey)));
        // The name is read while the project is still stored. After the deletion,
        // convertKeyToProjectName would fall back to the key.
        String projectName = convertKeyToProjectName(projectKey);
        assertNoResources(projectEntity);
        deleteProjectFromSharedResources(projectKey);
        repository.deleteProject(projectKey);
        // The separate store is touched only when it holds this key.
        projectsStorageService.findByKey(projectKey).ifPresent(p -> projectsStorageService.deleteByKey(projectKey));
        log.debug("Removed project - key `{}`", projectKey);

        if (!isEntityV2Enabled()) {
            publishConfigurationChange(projectKey, ProjectConfigChangeType.REMOVE, ProjectEntityType.PROJECT, Collections.singleton(projectKey));
            publishSecurityConfigurationChanges(projectKey, projectName, ProjectEntityType.USER, ProjectConfigChangeType.REMOVE, projectEntity.getUsers());
            publishSecurityConfigurationChanges(projectKey, projectName, ProjectEntityType.GROUP, ProjectConfigChangeType.REMOVE, projectEntity.getGroups());
        }
    }

    @Override
    public void attachEnvironmentOnResource(ResourceType resourceType, String resourceName, String envName) {
        Optional<ProjectEntity> projectEntity = getProjectForResource(resourceType.getKey(), resourceName, false);
        String projectKey = projectEntity.map(ProjectEntity::getProjectKey).orElse("default");
        assertNotCustomProjectOnEdgeNode(projectKey);
        ProjectUtils.validateRepository(projectKey, resourceType, resourceName,
                artifactoryProjectsClient::verifyRepoExists);
        Map<String, String> envIdMap = environmentMapping.getAllowedEnvNameMapForProjectKeys(projectKey);
        if (!envIdMap.containsKey(envName)) {
            throw new IllegalArgumentException(String.format("Environment `%s` is not allowed in project `%s`", envName, projectKey));
        }

        ProjectResourceEntity projectResourceEntity = ProjectResourceEntity.builder().build();
        if (projectEntity.isPresent()) {
            projectResourceEntity = projectEntity.get().getResources()
                    .get(resourceType.getKey())
                    .getResources()
                    .values()
                    .stream()
                    .filter(resource -> resource.getResourceName().equals(resourceName))
                    .findFirst()
                    .orElseThrow(() -> new NotFoundException(String.format("Could not find resource `%s`; type `%s` in Projects configuration",
                            resourceName, resourceType.getKey())));
        }
        // Attaching an environment the resource already has raises AlreadyExistsException rather
        // than doing nothing.
        if (projectResourceEntity.getEnvironments() != null && projectResourceEntity.getEnvironments().contains(envIdMap.get(envName))) {
            log.debug("Resource '{}' of type '{}' in project '{}' is already attached to environment '{}', skipping",
                    resourceName, resourceType.getKey(), projectKey, envName);
            throw new AlreadyExistsException(String.format(
                    "Resource '%s' of type '%s' in project '%s' is already attached to environment '%s'",
                    resourceName, resourceType.getKey(), projectKey, envName));
        }

        upsertProjectResources(projectKey, Map.of(resourceType.getKey(), ProjectResourcesEntity.builder()
                .resource(resourceName, projectResourceEntity.toBuilder()
                        .resourceName(resourceName)
                        .environment(envIdMap.get(envName))
                        .build())
                .build()), true);
    }

    /**
     * For each resource shared into the project, builds a removal request that drops projectKey
     * from its shared list. All of them go through a single shareProjectResources call, so the
     * sharing events are published together.
     */
    private void deleteProjectFromSharedResources(String projectKey) {
        Map<String, ProjectResourcesEntity> sharedResources = repository.getSharedResources(projectKey);
        log.debug("Cleanup shared resources for project `{}` before removal", sharedResources);

        List<ShareResourcesRequest> shareResourcesRequests = sharedResources.entrySet()
                .stream()
                .flatMap(entry -> {
                    String resourceType = entry.getKey();
                    ProjectResourcesEntity projectResourcesEntity = entry.getValue();
                    return projectResourcesEntity.getResources()
                            .keySet()
                            .stream()
                            .map(resourceName -> buildShareResourceRequest(resourceName, ResourceType.fromKey(resourceType), projectKey, false, true));
                }).toList();
        shareProjectResources(shareResourcesRequests);
    }

    /**
     * Resources that noResourcePredicate accepts do not block deletion. Any other resource, or any
     * identity mapping configured for the project, throws IllegalArgumentException.
     */
    private void assertNoResources(ProjectEntity projectEntity) {
        if (!CollectionUtils.isEmpty(projectEntity.getResources())) {
            Map<String, ProjectResourcesEntity> allResources = Maps.filterEntries(projectEntity.getResources(), entry -> !noResourcePredicate(projectEntity, entry));
            if (!CollectionUtils.isEmpty(allResources)) {
                throw new IllegalArgumentException("Project containing resources can't be removed");
            }
        }

        // check if project has identity mapping
        if (oidcService.hasIdentityMappingConfigure(projectEntity.getProjectKey())) {
            throw new IllegalArgumentException("Project containing identity mapping can't be removed");
        }
    }

    /**
     * Returns true for a missing entry or a null resource map. It returns false for any non-repo
     * type with a non-null map, even an empty one. For repos it returns true only when every name
     * is one of the five names ProjectUtils derives from the project key; one extra repo makes it
     * false and blocks the deletion.
     */
    private boolean noResourcePredicate(ProjectEntity projectEntity, Map.Entry<String, ProjectResourcesEntity> entry) {
        if (entry == null || entry.getValue().getResources() == null) {
            return true;
        }
        if (!ResourceType.REPO.getKey().equalsIgnoreCase(entry.getKey())) {
            return false;
        }
        return !org.apache.commons.collections.CollectionUtils.exists(
                entry.getValue().getResources().keySet(),
                repoName -> !repoName.equals(ProjectUtils.buildRepoName(projectEntity.getProjectKey()))
                            && !repoName.equals(ProjectUtils.pipeInfoRepoName(projectEntity.getProjectKey()))
                            && !repoName.equals(ProjectUtils.releaseBundleRepoName(projectEntity.getProjectKey()))
                            && !repoName.equals(ProjectUtils.applicationVersionsRepoName(projectEntity.getProjectKey()))
                            && !repoName.equals(ProjectUtils.releaseBundleV2RepoName(projectEntity.getProjectKey())));
    }

    /**
     * Listen to role service and handle add/remove role events.
     *
     * @param roleChange the role change event
     */
    @EventListener(value = RoleChangeEvent.class, condition = "#roleChange.v2Only == false")
    public void handleRoleChange(RoleChangeEvent roleChange) {
        // The condition skips events flagged v2Only. REMOVE goes to the private removeRole, and
        // every other type to upsertRole.
        log.debug("Role change event: {}", roleChange);
        if (roleChange.getType().equals(RoleChangeType.REMOVE)) {
            removeRole(roleChange.getRoleName());
        } else {
            upsertRole(roleChange.getRole(), roleChange.getType());
        }
    }

    private void removeRole(String role) {
        // Removes the role from every project, asserting member-management rights for each, then
        // publishes one event with a ROLE REMOVE per project. If a check fails partway, the
        // earlier projects are already changed and nothing is published.
        List<ProjectConfigChange> projectConfigChanges = repository.getAllProjectKeys()
                .stream()
                .map(projectKey -> {
                    removeRoleWithoutEventPublished(projectKey, role);
                    return ProjectConfigChange.builder()
                            .projectKey(projectKey)
                            .type(ProjectConfigChangeType.REMOVE)
                            .entityType(ProjectEntityType.ROLE)
                            .entityNames(Set.of(role))
                            .build();
                }).toList();
        publishConfigurationChanges(projectConfigChanges);
    }

    private void upsertRole(RoleEntity role, RoleChangeType type) {
        // ADD inserts the global role into every project; other types update it. Outside default,
        // a Project Admin update keeps the project's own mask and bit set and merges environment
        // actions. One event lists a ROLE UPSERT per project.
        List<ProjectConfigChange> projectConfigChanges = repository.getAll(p -> true)
                .stream()
                .map(project -> {
                    if (type.equals(RoleChangeType.ADD)) {
                        projectRoleService.insertGlobalRole(project.getProjectKey(), role);
                    } else {
                        if (!project.getProjectKey().equals("default") && role.getName().equals("Project Admin")) {
                            RoleEntity exitingProjectAdmin = project.getRoles().get("Project Admin");
                            // For example, if the stored admin has actions for env ids e1 and g1
                            // and the project's environments are {e1}, the e1 actions are kept, g1
                            // is dropped, and the incoming role's actions are appended.
                            Set<String> projectEnvIds = getEnvironmentIds(project);
                            // add updated global environment actions plus project specific
                            List<EnvironmentRoleEntity> projectEnvironmentRoleEntity = exitingProjectAdmin.getEnvironmentActions().stream()
                                    .filter(ere -> projectEnvIds.contains(ere.getId()))
                                    .collect(Collectors.toList());
                            projectEnvironmentRoleEntity.addAll(role.getEnvironmentActions());
                            // clearEnvironmentActions empties the list copied from the incoming
                            // role before the merged list is set, so the incoming actions are not
                            // added twice.
                            RoleEntity updatedRole = role.toBuilder()
                                    .clearEnvironmentActions()
                                    .environmentActions(projectEnvironmentRoleEntity)
                                    .mask(exitingProjectAdmin.getMask())
                                    .bitSetActions(exitingProjectAdmin.getBitSetActions())
                                    .build();
                            projectRoleService.updateGlobalRole(project.getProjectKey(), updatedRole);
                        } else {
                            projectRoleService.updateGlobalRole(project.getProjectKey(), role);
                        }
                    }
                    return ProjectConfigChange.builder()
                            .projectKey(project.getProjectKey())
                            .type(ProjectConfigChangeType.UPSERT)
                            .entityType(ProjectEntityType.ROLE)
                            .entityNames(Set.of(role.getName()))
                            .build();
                }).toList();
        publishConfigurationChanges(projectConfigChanges);
    }

    private Set<String> getEnvironmentIds(ProjectEntity entity) {
        // Null or empty environments give a new empty set, so the filter in upsertRole drops every
        // existing environment action.
        return !CollectionUtils.isEmpty(entity.getEnvironments())
                ? entity.getEnvironments().values().stream()
                .map(EnvironmentEntity::getId).collect(Collectors.toSet())
                : new HashSet<>();
    }

    /**
     * Wraps one change in a single event. publishEventNoThrow logs an IllegalStateException
     * instead of failing a call whose write has already been done.
     */
    private void publishConfigurationChange(String projectKey, ProjectConfigChangeType changeType, ProjectEntityType entityType, Set<String> data) {
        publishEventNoThrow(
                ProjectConfigChange.builder()
                .projectKey(projectKey).type(changeType).entityType(entityType).entityNames(data)
                .build()
        );
    }

    private void publishConfigurationChanges(List<ProjectConfigChange> changes) {
        publishEventNoThrow(
                ProjectConfigChanges.builder()
                .changes(changes)
                .build()
        );
    }

    /**
     * Each membership becomes one change carrying that member's roles. An empty map still
     * publishes an event with an empty list.
     */
    private void publishSecurityConfigurationChanges(String projectKey, String projectName, ProjectEntityType entityType, ProjectConfigChangeType type, Map<String, ProjectMembership> members) {
        List<ProjectSecurityConfigChange> projectChanges = members.entrySet()
                .stream()
                .map(entry -> ProjectSecurityConfigChange.builder()
                        .projectKey(projectKey)
                        .projectName(projectName)
                        .type(type)
                        .entityType(entityType)
                        .memberName(entry.getKey())
                        .roles(entry.getValue().getRoles())
                        .build())
                .toList();
        publishEventNoThrow(ProjectSecurityConfigChanges.builder().changes(projectChanges).build());
    }

    /**
     * The removal variant: every change is a REMOVE with null roles, one per name.
     */
    private void publishSecurityConfigurationChanges(String projectKey, String projectName, ProjectEntityType entityType, Set<String> members) {
        List<ProjectSecurityConfigChange> projectChanges = members
                .stream()
                .map(entry -> ProjectSecurityConfigChange.builder()
                        .projectKey(projectKey)
                        .projectName(projectName)
                        .type(ProjectConfigChangeType.REMOVE)
                        .entityType(entityType)
                        .memberName(entry)
                        .roles(null)
                        .build())
                .toList();
        publishEventNoThrow(ProjectSecurityConfigChanges.builder().changes(projectChanges).build());
    }

    /**
     * Publishes the event, logging instead of throwing on an IllegalStateException.
     */
    private void publishEventNoThrow(Object changes) {
        try {
            // Only IllegalStateException is caught. Any other exception from a listener still
            // reaches the caller.
            publisher.publishEvent(changes);
        } catch (IllegalStateException e) {
            log.warn("Project service publish event exception", e);
        }
    }

    @Override
    public List<String> getAllProjectKeys() {
        return repository.getAllProjectKeys();
    }

    @Nonnull
    @Override
    public Boolean isRolesV2Enabled(String projectKey) {
        return enabledEntitiesUtils.isRolesV2Enabled(projectKey);
    }

    private boolean isResourceV2Enabled() {
        return enabledEntitiesUtils.isResourceV2Enabled();
    }

    @Override
    public boolean isGroupsV2Enabled() {
        return enabledEntitiesUtils.isGroupsV2Enabled();
    }

    @Override
    public boolean isUsersV2Enabled() {
        return enabledEntitiesUtils.isUsersV2Enabled();
    }

    @Override
    public boolean isEntityV2Enabled() {
        return enabledEntitiesUtils.isProjectV2Enabled();
    }

    @Override
    public Optional<ProjectEntity> findProjectByName(String name) {
        // A blank name returns empty without a lookup. Other names are sanitized the same way as
        // in validateDuplicateProjectName, so lookups and the uniqueness check agree.
        if (StringUtils.isBlank(name)) {
            return Optional.empty();
        }
        return repository.findProjectByName(ProjectUtils.sanitizeProjectName(name));
    }
}
