/*
 * Assembles fully populated ProjectEntity objects: it reads the base project records, then the
 * environments, users, groups, roles and resources from separate storage services, and converts
 * each through a mapper. getProject loads one project with one query per kind of data. The list
 * form of getAll loads each kind for all requested project ids in one batch call and hands each
 * project its slice. Both paths deduplicate roles by name and finish by deriving admin flags from
 * the project-admin role's action bits. The class holds no state beyond its injected
 * collaborators.
 */
package org.jalrenor.access.server.service.projects;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.db.EnvironmentsStorage;
import org.jalrenor.access.server.service.db.ProjectGroupsStorageService;
import org.jalrenor.access.server.service.db.ProjectResourcesStorage;
import org.jalrenor.access.server.service.db.ProjectUsersStorageService;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.db.RolesStorageService;
import org.jalrenor.access.server.service.db.mappers.EnvironmentsMapper;
import org.jalrenor.access.server.service.db.mappers.ProjectV2Mapper;
import org.jalrenor.access.server.service.db.mappers.ProjectV2MembersMapper;
import org.jalrenor.access.server.service.db.mappers.RolesMapper;
import org.jalrenor.access.server.service.environments.EnvironmentModel;
import org.springframework.stereotype.Service;

/**
 * Spring bean wired through the constructor; it caches nothing, so every call reads storage again.
 */
@Service
@Slf4j
public class ProjectRepositoryV2 {
    /**
     * Source of base project records and of the key-to-id lookup the batch path needs.
     */
    private final ProjectsStorageService projectsStorageService;
    private final EnvironmentsStorage environmentsStorage;
    private final RolesStorageService rolesStorageService;

    private final ProjectUsersStorageService projectUsersStorageService;

    private final ProjectGroupsStorageService projectGroupsStorageService;

    private final ProjectResourcesStorage projectResourcesStorage;
    /**
     * Converts ProjectModel to ProjectEntity; the other mappers convert roles, memberships and
     * environments.
     */
    private final ProjectV2Mapper mapper;
    private final RolesMapper roleMapper;
    private final ProjectV2MembersMapper membersMapper;
    private final EnvironmentsMapper environmentsMapper;

    public ProjectRepositoryV2(ProjectsStorageService projectsStorageService, EnvironmentsStorage environmentsStorage,
                               RolesStorageService rolesStorageService, ProjectUsersStorageService projectUsersStorageService,
                               ProjectGroupsStorageService projectGroupsStorageService, ProjectResourcesStorage projectResourcesStorage,
                               ProjectV2Mapper mapper, RolesMapper roleMapper, ProjectV2MembersMapper membersMapper,
                               EnvironmentsMapper environmentsMapper) {
        this.projectsStorageService = projectsStorageService;
        this.environmentsStorage = environmentsStorage;
        this.rolesStorageService = rolesStorageService;
        this.projectUsersStorageService = projectUsersStorageService;
        this.projectGroupsStorageService = projectGroupsStorageService;
        this.projectResourcesStorage = projectResourcesStorage;
        this.mapper = mapper;
        this.roleMapper = roleMapper;
        this.membersMapper = membersMapper;
        this.environmentsMapper = environmentsMapper;
    }

    /**
     * Passes straight through to storage with no filtering or population.
     */
    public List<String> getAllProjectKeys() {
        return projectsStorageService.getAllProjectKeys();
    }

    /**
     * Get all projects from the database and filter them by the given predicate
     * also populate the project's environments, users, groups, roles and resources
     *
     * @param predicate the predicate to filter the projects
     * @return a list of all projects
     */
    public List<ProjectEntity> getAll(Predicate<ProjectEntity> predicate) {
        // Delegates to the batch form over every stored project, without shared resources.
        return getAll(projectsStorageService.getAll(), predicate, false);
    }

    /**
     * Get projects from the database and filter them by the given predicate,
     * also populate the project's environments, users, groups, roles and resources
     * using batch queries instead of individual queries per project.
     *
     * @param projects  list of project models to enrich
     * @param predicate the predicate to filter the projects
     * @param enriched  whether to include shared resources
     * @return a list of enriched projects matching the predicate
     */
    public List<ProjectEntity> getAll(List<ProjectModel> projects, Predicate<ProjectEntity> predicate, boolean enriched) {
        // Filter by predicate first
        List<ProjectEntity> projectEntities = projects.stream()
                .map(mapper::toEntity)
                .filter(predicate)
                .toList();

        // Returning here skips every batch query when the predicate rejects all projects.
        if (projectEntities.isEmpty()) {
            return List.of();
        }

        // Get project IDs for batch operations
        List<String> projectKeys = projects.stream()
                .map(ProjectModel::projectKey)
                .toList();
        // The storage layer keys related rows by numeric id, so project keys are translated once
        // here and looked up again per entity below.
        Map<String, Long> projectKeyToId = projectsStorageService.getProjectIdsForKeys(projectKeys);
        List<Long> projectIds = projectKeyToId.values().stream().toList();

        // Batch load all related data
        Map<Long, List<EnvironmentModel>> environmentsByProject = environmentsStorage.listByProjectIds(projectIds);
        // Each related kind is loaded with one call for all ids, so the query count stays fixed no
        // matter how many projects match.
        Map<Long, List<RoleModel>> rolesByProject = rolesStorageService.findAllByProjectIds(projectIds);
        Map<Long, List<ProjectMembershipModel>> usersByProject = projectUsersStorageService.getAllByProjectIds(projectIds);
        Map<Long, List<ProjectMembershipModel>> groupsByProject = projectGroupsStorageService.getAllByProjectIds(projectIds);
        Map<Long, Map<String, ProjectResourcesEntity>> resourcesByProject = projectResourcesStorage.getResourcesByProjectIds(projectIds);
        // Shared resources are queried only when enriched is true; otherwise an empty map makes
        // every project get no shared entries.
        Map<Long, Map<String, List<ProjectResourceEntity>>> sharedResourcesByProject = enriched ? projectResourcesStorage.getSharedResourcesByProjectIds(projectIds) : Map.of();

        // Populate each entity with batch-loaded data
        return projectEntities.stream()
                .map(projectEntity -> {
                    // Projects with no related rows fall back to empty lists and maps through
                    // getOrDefault.
                    Long projectId = projectKeyToId.get(projectEntity.getProjectKey());
                    // populateProjectFromBatchData always returns a present Optional, so the
                    // filter below keeps every entity.
                    return populateProjectFromBatchData(
                            projectEntity,
                            environmentsByProject.getOrDefault(projectId, List.of()),
                            usersByProject.getOrDefault(projectId, List.of()),
                            groupsByProject.getOrDefault(projectId, List.of()),
                            rolesByProject.getOrDefault(projectId, List.of()),
                            resourcesByProject.getOrDefault(projectId, Map.of()),
                            sharedResourcesByProject.getOrDefault(projectId, Map.of())
                    );
                })
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();
    }

    /**
     * Populate a project entity from batch-loaded data instead of individual queries
     */
    private Optional<ProjectEntity> populateProjectFromBatchData(
            ProjectEntity projectEntity,
            List<EnvironmentModel> environments,
            List<ProjectMembershipModel> users,
            List<ProjectMembershipModel> groups,
            List<RoleModel> roles,
            Map<String, ProjectResourcesEntity> resources,
            Map<String, List<ProjectResourceEntity>> sharedResources) {

        // Collectors.toMap has no merge function here, so two environments, users or groups with
        // the same name make it throw IllegalStateException.
        projectEntity.setEnvironments(environments.stream()
                .collect(Collectors.toMap(EnvironmentModel::getName, environmentsMapper::toEntity)));

        projectEntity.setUsers(users.stream()
                .collect(Collectors.toMap(ProjectMembershipModel::getName, membersMapper::toProjectMembership)));

        projectEntity.setGroups(groups.stream()
                .collect(Collectors.toMap(ProjectMembershipModel::getName, membersMapper::toProjectMembership)));

        // Roles go through the deduplicating collector because duplicate role names are tolerated
        // there rather than thrown.
        projectEntity.setRoles(deduplicateAndConvertToEntitiesMap(roles.stream()));

        // The incoming map may be the immutable Map.of() default, so it is copied into a HashMap
        // before merging; merging into it directly would throw UnsupportedOperationException.
        if (!sharedResources.isEmpty()) {
            resources = new HashMap<>(resources);
            populateSharedResources(sharedResources, resources);
        }
        projectEntity.setResources(resources);

        // Takes the action bits of the first role named after the canned project-admin role; with
        // no such role an empty BitSet is used, so no admin bit is set.
        BitSet adminMask = roles.stream()
                .filter(role -> CannedRoles.PROJECT_ADMIN.getName().equals(role.getName()))
                .map(RoleModel::getBitSetActions)
                .findFirst()
                .orElse(new BitSet());

        ProjectUtils.populateAdminFlagsBasedOnMask(projectEntity, adminMask);
        return Optional.of(projectEntity);
    }

    /**
     * Merges shared resources into the given mutable map per resource type; a shared resource
     * replaces the project's own one with the same name. For example, own {a→X, b→Y} and shared
     * {b→Z} give {a→X, b→Z}.
     */
    private static void populateSharedResources(Map<String, List<ProjectResourceEntity>> sharedResources, Map<String, ProjectResourcesEntity> resources) {
        for (Map.Entry<String, List<ProjectResourceEntity>> entry : sharedResources.entrySet()) {
            String resourceType = entry.getKey();
            List<ProjectResourceEntity> sharedResourcesList = entry.getValue();

            // Convert shared resources to ProjectResourcesEntity and merge with existing resources
            ProjectResourcesEntity sharedResourcesEntity = ProjectResourcesEntity.builder()
                    .resources(sharedResourcesList.stream()
                            .collect(Collectors.toMap(ProjectResourceEntity::getResourceName, Function.identity())))
                    .build();

            // If the type is absent the shared entity is inserted as is; otherwise both maps are
            // combined into a new entity and the stored ones are left untouched.
            resources.merge(resourceType, sharedResourcesEntity, (existing, shared) -> {
                Map<String, ProjectResourceEntity> merged = new HashMap<>(existing.getResources());
                merged.putAll(shared.getResources());
                return ProjectResourcesEntity.builder().resources(merged).build();
            });
        }
    }

    /**
     * Get a project by its project key, also set the project's environments, users, groups, roles and resources
     *
     * @param projectKey the project key
     * @return the project or empty if not found
     */
    public Optional<ProjectEntity> getProject(@NonNull String projectKey) {
        // Empty when no project has this key, and then no further queries run.
        Optional<ProjectEntity> project = projectsStorageService.findByKey(projectKey)
                .map(mapper::toEntity);
        return project.flatMap(this::populateProject);
    }

    /**
     * Unlike the batch path, this issues a separate query for each kind of data plus one for the
     * project-admin role.
     */
    private Optional<ProjectEntity> populateProject(ProjectEntity projectEntity) {
        projectEntity.setEnvironments(getProjectEnvironments(projectEntity.getProjectKey()));
        projectEntity.setUsers(getProjectUsers(projectEntity.getProjectKey()));
        projectEntity.setGroups(getProjectGroups(projectEntity.getProjectKey()));
        projectEntity.setRoles(getProjectRoles(projectEntity.getProjectKey()));
        projectEntity.setResources(getProjectResources(projectEntity.getProjectKey()));

        // The admin role is looked up by name in storage rather than picked from the loaded roles;
        // a missing role yields an empty mask.
        BitSet adminMask = rolesStorageService.findByNameAndProjectKey(CannedRoles.PROJECT_ADMIN.getName(), projectEntity.getProjectKey())
                .map(RoleModel::getBitSetActions).orElse(new BitSet());
        ProjectUtils.populateAdminFlagsBasedOnMask(projectEntity, adminMask);

        return Optional.of(projectEntity);
    }

    private Map<String, ProjectResourcesEntity> getProjectResources(String projectKey) {
        return projectResourcesStorage.getResources(projectKey);
    }

    /**
     * Passes true to findAllByProjectKey and then deduplicates by role name.
     */
    private Map<String, RoleEntity> getProjectRoles(String projectKey) {
        return deduplicateAndConvertToEntitiesMap(
                rolesStorageService.findAllByProjectKey(projectKey, true).stream());
    }

    /**
     * Collapses roles that share a name, then converts each survivor to a RoleEntity keyed by
     * name. When two clash, a role from the project keyed "default" wins; otherwise the later one
     * wins. For example, existing from "default" against one from "p1" keeps the "default" role,
     * and existing "p1" against later "p2" keeps "p2".
     */
    private Map<String, RoleEntity> deduplicateAndConvertToEntitiesMap(Stream<RoleModel> roles) {
        return roles.collect(Collectors.toMap(
                        RoleModel::getName,
                        Function.identity(),
                        (existing, replacement) -> {
                            // On duplicate role names, prefer the role of the default project
                            log.warn("Duplicate role '{}' found. Using default role " +
                                            "(created: {} vs {} and project {} vs {}). This indicates database inconsistency that should be investigated.",
                                    existing.getName(), existing.getCreated(), replacement.getCreated(),
                                    existing.getProjectKey(), replacement.getProjectKey());
                            // The check runs only on the existing role, so a replacement from
                            // "default" is taken through the final return.
                            if ("default".equals(existing.getProjectKey())) {
                                return existing;
                            }
                            return replacement;
                        }))
                .values()
                .stream()
                .map(roleMapper::toEntity)
                .collect(Collectors.toMap(RoleEntity::getName, Function.identity()));
    }

    /**
     * Same name-keyed conversion as the batch path; a duplicate member name throws.
     */
    private Map<String, ProjectMembership> getProjectGroups(String projectKey) {
        return projectGroupsStorageService.getAll(projectKey).stream()
                .collect(Collectors.toMap(ProjectMembershipModel::getName, membersMapper::toProjectMembership));
    }

    private Map<String, ProjectMembership> getProjectUsers(String projectKey) {
        return projectUsersStorageService.getAll(projectKey).stream()
                .collect(Collectors.toMap(ProjectMembershipModel::getName, membersMapper::toProjectMembership));
    }

    private Map<String, EnvironmentEntity> getProjectEnvironments(String projectKey) {
        return environmentsStorage.list(projectKey).stream()
                .collect(Collectors.toMap(EnvironmentModel::getName, environmentsMapper::toEntity));
    }

    /**
     * Get the shared resources for the given project, grouped by resource type
     *
     * @param projectKey the project key
     * @return a map of shared resources
     */
    public Map<String, ProjectResourcesEntity> getSharedResources(String projectKey) {
        // Regroups the per-type lists into entities keyed by resource name; a duplicate name
        // within one type makes toMap throw IllegalStateException.
        return projectResourcesStorage.getSharedResources(projectKey).entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> ProjectResourcesEntity.builder()
                        .resources(e.getValue().stream()
                                .collect(Collectors.toMap(ProjectResourceEntity::getResourceName, Function.identity()))).build()));
    }
}
