/*
 * Keeps the in-memory project permission repository in step with project changes and answers
 * permission queries. Each mutation follows one order: delete the affected permissions from the
 * repository, generate replacements with ProjectPermissionsGenerator where needed, save them,
 * stamp a per-tenant last-updated time, then pass the removed and created permissions to
 * PermissionChangeNotifier. Creating or deleting a project during an access reload skips
 * notification, and creation then also skips refreshing shared permissions in other projects.
 * Lookups by user or group go to the V2 permissions service, converted to legacy permissions, when
 * that feature is on, otherwise to the repository.
 */
package org.jalrenor.access.server.service.projects.permissions;

import com.google.common.annotations.VisibleForTesting;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.jalrenor.access.common.Action;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.PermissionAction;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.model.converter.LegacyPermissionConverter;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.permission.PermissionChangeNotifier;
import org.jalrenor.access.server.service.projects.ProjectPermissionService;
import org.jalrenor.access.server.service.projects.ProjectRepository;
import org.jalrenor.access.server.service.projects.ProjectRepositoryV2;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.jalrenor.access.server.service.projects.ProjectsPermissionsV2Service;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.common.ClockUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ProjectPermissionServiceImpl implements ProjectPermissionService {
    /**
     * Log templates shared by the mutation methods: the first placeholder takes the count, the
     * second the project key.
     */
    public static final String REMOVED_PERMISSIONS_FOR_PROJECT_MSG = "Removed {} permissions for project `{}`";
    public static final String CREATED_PERMISSIONS_FOR_PROJECT_MSG = "Created {} permissions for project `{}`";
    private final ProjectPermissionsGenerator projectPermissionsGenerator;
    private final ProjectPermissionRepository repository;
    private final PermissionChangeNotifier permissionChangeNotifier;
    private final ProjectRepository projectRepository;
    private final ProjectRepositoryV2 projectRepositoryV2;
    private final MultiTenantService multiTenantService;
    /**
     * Last-change time in epoch milliseconds per tenant id, written by setLastUpdated after each
     * repository change and read by getLastUpdated.
     */
    private final ConcurrentMap<String, Long> lastUpdated = new ConcurrentHashMap<>();
    // the timestamp is not 0 at initialization
    private final long defaultLastUpdated = ClockUtils.epochMillis();
    private final ProjectV2EnabledEntitiesUtils enabledEntities;
    private final ProjectsPermissionsV2Service projectsPermissionsV2Service;
    private final LegacyPermissionConverter legacyPermissionConverter;

    public ProjectPermissionServiceImpl(
            ProjectPermissionsGenerator projectPermissionsGenerator,
            ProjectPermissionRepository repository, PermissionChangeNotifier permissionChangeNotifier,
            ProjectRepository projectRepository, MultiTenantService multiTenantService,
            ProjectRepositoryV2 projectRepositoryV2, ProjectV2EnabledEntitiesUtils enabledEntities,
            ProjectsPermissionsV2Service projectsPermissionsV2Service, LegacyPermissionConverter legacyPermissionConverter
    ) {
        this.projectPermissionsGenerator = projectPermissionsGenerator;
        this.repository = repository;
        this.permissionChangeNotifier = permissionChangeNotifier;
        this.projectRepository = projectRepository;
        this.multiTenantService = multiTenantService;
        this.projectRepositoryV2 = projectRepositoryV2;
        this.enabledEntities = enabledEntities;
        this.projectsPermissionsV2Service = projectsPermissionsV2Service;
        this.legacyPermissionConverter = legacyPermissionConverter;
    }

    /**
     * The new project's role permissions are saved before shared projects are refreshed and before
     * listeners are told. With accessReload true only the save and the timestamp happen.
     */
    @Override
    public void createPermissions(ProjectEntity newProject, boolean accessReload) {
        log.debug("Generate permissions for project `{}`", newProject.getProjectKey());
        List<Permission> permissions = projectPermissionsGenerator.getRolePermissions(newProject);
        repository.save(newProject.getProjectKey(), permissions);
        setLastUpdated();

        if (!accessReload) {
            // refresh shared permissions
            refreshSharedPermission(newProject);

            // Each new permission is reported as an add change from an empty permission to the new
            // one.
            List<PermissionChangeNotifier.PermissionChange> addChanges = permissions.stream()
                    .map(p -> new PermissionChangeNotifier.PermissionChange(
                            PermissionImpl.emptyPermission(),
                            p,
                            SecurityChangeType.add)
                    ).toList();
            permissionChangeNotifier.notifyOnChangesOnce(addChanges, true);
        }
    }

    /**
     * Walks the new project's resources by resource-type key; a project with no resources map
     * refreshes nothing. For each type, every project its resources are shared with gets its
     * shared permissions of that type deleted and regenerated through refreshPermissions with
     * isShared true.
     */
    private void refreshSharedPermission(ProjectEntity newProject) {
        Optional.ofNullable(newProject.getResources())
                .orElseGet(Collections::emptyMap)
                .forEach((resourceType, projectResourcesEntity) -> {
                    List<ProjectEntity> requiredRefreshProjects =
                            getRequiredRefreshProjects(newProject.getProjectKey(), projectResourcesEntity);
                    requiredRefreshProjects.forEach(projectEntity ->
                            refreshPermissions(projectEntity, ResourceType.fromKey(resourceType), true)
                    );
                });
    }

    /**
     * If any resource of the type is shared with all projects, every other project is returned;
     * otherwise the sharedWithProjects keys are looked up and keys with no project are dropped.
     * Keys are not deduplicated: resources shared with [p2] and [p2, p3] give p2, p2, p3, so p2 is
     * refreshed twice.
     */
    private List<ProjectEntity> getRequiredRefreshProjects(
            String projectKey,
            ProjectResourcesEntity projectResourcesEntity
    ) {
        if (projectResourcesEntity.getResources().values().stream()
                .anyMatch(ProjectResourceEntity::isSharedWithAllProjects)) {
            return getAll(projectKey);
        }
        return projectResourcesEntity.getResources().values().stream()
                .map(ProjectResourceEntity::getSharedWithProjects)
                .filter(CollectionUtils::isNotEmpty)
                .flatMap(Collection::stream)
                .map(this::findProjectByKey)
                .flatMap(Optional::stream)
                .toList();
    }

    /**
     * Excludes the project itself by key, reading from the V2 repository when project V2 is
     * enabled.
     */
    private List<ProjectEntity> getAll(String projectKey) {
        if (enabledEntities.isProjectV2Enabled()) {
            return projectRepositoryV2.getAll(projectEntity -> !Objects.equals(projectEntity.getProjectKey(), projectKey));
        }
        return projectRepository.getAll(projectEntity -> !Objects.equals(projectEntity.getProjectKey(), projectKey));
    }

    /**
     * Uses the same V2 switch as getAll, so shared lookups and the full list come from the same
     * repository.
     */
    private Optional<ProjectEntity> findProjectByKey(String projectKey) {
        if (enabledEntities.isProjectV2Enabled()) {
            return projectRepositoryV2.getProject(projectKey);
        }
        return projectRepository.findProjectByKey(projectKey);
    }

    /**
     * Replaces one role's permissions: the old ones are deleted before the regenerated list is
     * saved, and both lists go to projectsNotifyOnChanges so listeners see the replacement.
     */
    @Override
    public void refreshPermissions(ProjectEntity projectEntity, RoleEntity role) {
        log.debug("Generate permissions for project `{}`; role `{}`", projectEntity.getProjectKey(), role.getName());
        List<Permission> removed = repository.deletePermissionsByRole(projectEntity.getProjectKey(), role.getName());
        log.debug(REMOVED_PERMISSIONS_FOR_PROJECT_MSG, removed.size(), projectEntity.getProjectKey());
        List<Permission> upsert = projectPermissionsGenerator.getRolePermissions(projectEntity, role);
        repository.save(projectEntity.getProjectKey(), upsert);
        log.debug(CREATED_PERMISSIONS_FOR_PROJECT_MSG, upsert.size(), projectEntity.getProjectKey());
        setLastUpdated();
        permissionChangeNotifier.projectsNotifyOnChanges(removed, upsert);
    }

    @Override
    public void refreshPermissions(ProjectEntity newProject, Map<String, ProjectMembership> members, boolean isGroup) {
        // Deletes the permissions tied to these members directly and every permission of any role
        // they hold, merging both results into a set so a permission returned by both deletes
        // counts once. Members whose role list is null add no roles.
        var removed = Stream.of(repository.deletePermissionsByMembers(newProject.getProjectKey(), members.keySet(), isGroup),
                repository.deletePermissionsByRoles(newProject.getProjectKey(), members.values().stream()
                        .map(ProjectMembership::getRoles)
                        .filter(Objects::nonNull)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toSet())))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        log.debug(REMOVED_PERMISSIONS_FOR_PROJECT_MSG, removed.size(), newProject.getProjectKey());
        // Roles to regenerate are those named in the removed permissions plus the members' current
        // roles. Example: removed "INTERNAL_p1:prod:qa:REPO" splits on colons into four parts and
        // yields qa, a member holds dev, so qa and dev are both rebuilt from the project entity.
        var roleNames = Stream.of(extractRoleNames(removed), collectMemberRoles(members))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        refreshPermissions(newProject, removed, roleNames);
    }
    /**
     * The same role gathering as the argument to deletePermissionsByRoles above; null role lists
     * contribute nothing.
     */
    @Nonnull
    private Set<String> collectMemberRoles(Map<String, ProjectMembership> members) {
        return members.values().stream()
                .map(ProjectMembership::getRoles)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * isShared goes unchanged to both the delete and the generator, so both act on the same kind
     * of permission of this resource type; refreshSharedPermission calls this with true.
     */
    @Override
    public void refreshPermissions(ProjectEntity newProject, ResourceType resourceType, boolean isShared) {
        log.debug("Refresh permissions for project `{}`; resource type `{}`; shared - {}", newProject.getProjectKey(), resourceType, isShared);
        List<Permission> removed = repository.deletePermissionsByResourceType(newProject.getProjectKey(), resourceType, isShared);
        log.debug(REMOVED_PERMISSIONS_FOR_PROJECT_MSG, removed.size(), newProject.getProjectKey());
        List<Permission> upsert = projectPermissionsGenerator.getRolePermissions(newProject, resourceType, isShared);
        repository.save(newProject.getProjectKey(), upsert);
        log.debug(CREATED_PERMISSIONS_FOR_PROJECT_MSG, upsert.size(), newProject.getProjectKey());
        setLastUpdated();
        permissionChangeNotifier.projectsNotifyOnChanges(removed, upsert);
    }

    /**
     * Runs the action directly on the calling thread with nothing preloaded; projects is used only
     * for its size in the log.
     */
    @Override
    public void runWithSharedResourcePreload(Collection<ProjectEntity> projects, Runnable action) {
        // Shared resources are read per project through the project repositories' own caches.
        log.debug("Running permission refresh over {} projects", projects.size());
        action.run();
    }

    /**
     * One repository scan per ResourceType constant, each over all project caches, merged into one
     * set.
     */
    @Override
    public Set<Permission> findAllPermissions() {
        return Arrays.stream(ResourceType.values())
                .map(this::findAllPermissionsByResourceType)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    @Override
    public Set<Permission> findAllPermissionsByResourceType(ResourceType resourceType) {
        return repository.findAllPermissionsByResourceType(resourceType);
    }

    @Override
    public Optional<Permission> findPermissionByName(String name) {
        return repository.findPermissionByName(name);
    }

    /**
     * An empty collection returns an empty set without scanning the repository.
     */
    @Override
    public Set<Permission> findPermissionByNames(Collection<String> names) {
        if (names.isEmpty()) {
            return Collections.emptySet();
        }
        return repository.findPermissionByNames(names);
    }

    /**
     * Empty input returns before the V2 check. With permissions V2 on, toLegacy may turn one V2
     * permission into several legacy ones, all flattened into one set, and the in-memory
     * repository is not consulted.
     */
    @Override
    public Set<Permission> findPermissionsByUserNames(Collection<String> userNames) {
        if (userNames.isEmpty()) {
            return Collections.emptySet();
        }
        if (enabledEntities.isPermissionsV2Enabled()) {
            return projectsPermissionsV2Service.getPermissionsForUsers(userNames).stream()
                    .map(legacyPermissionConverter::toLegacy)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
        }
        return repository.findPermissionsByUserNames(userNames);
    }

    /**
     * Fetches candidates for users and for groups separately, then keeps a permission only if one
     * of its actions names a principal of the matching type from the given names with this exact
     * action. Example: actions (USER bob READ) and (GROUP devs WRITE), action WRITE, users {bob},
     * groups {devs}: the user pass drops it, the group pass keeps it, and the result holds it
     * once.
     */
    @Override
    public Set<Permission> findPermissionsByUsersAndGroupsForAction(Action action,
            Set<String> usersNames, Set<String> groupsNames) {
        Set<Permission> usersPermissions = filterPermissionsByPrincipalsAndAction(
                findPermissionsByUserNames(usersNames),
                usersNames,
                PermissionPrincipalType.USER,
                action
        );

        Set<Permission> groupsPermissions = filterPermissionsByPrincipalsAndAction(
                findPermissionsByGroupNames(groupsNames),
                groupsNames,
                PermissionPrincipalType.GROUP,
                action
        );

        return Stream.concat(usersPermissions.stream(), groupsPermissions.stream())
                .collect(Collectors.toSet());
    }

    private Set<Permission> filterPermissionsByPrincipalsAndAction(Set<Permission> permissions,
                                                                   Set<String> principalsNames,
                                                                   PermissionPrincipalType type,
                                                                   Action action) {
        return permissions.stream()
                .filter(permission -> permission.getActions().stream().anyMatch(
                        permissionAction -> principalActionCompare(principalsNames, type, permissionAction, action)))
                .collect(Collectors.toSet());
    }

    /**
     * All three must hold: same principal type, principal in the names set, same action; a USER
     * principal named devs does not satisfy a GROUP check for devs.
     */
    private static boolean principalActionCompare(
            Set<String> principalsNames,
            PermissionPrincipalType type, PermissionAction permissionAction, Action toCompare) {
        return (permissionAction.getPrincipalType().equals(type) && principalsNames.contains(permissionAction.getPrincipal())
                && permissionAction.getAction().equals(toCompare));
    }

    /**
     * Group counterpart of findPermissionsByUserNames, with the same empty-input shortcut and V2
     * switch.
     */
    @Override
    public Set<Permission> findPermissionsByGroupNames(Collection<String> groupNames) {
        if (groupNames.isEmpty()) {
            return Collections.emptySet();
        }
        if (enabledEntities.isPermissionsV2Enabled()) {
            return projectsPermissionsV2Service.getPermissionsForGroups(groupNames).stream()
                    .map(legacyPermissionConverter::toLegacy)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
        }
        return repository.findPermissionsByGroupNames(groupNames);
    }

    /**
     * Regenerates the given roles from the project entity, saves, stamps, then reports the
     * caller's earlier deletions against the new list.
     */
    private void refreshPermissions(ProjectEntity newProject, Collection<Permission> removed, Collection<String> roleNames) {
        List<Permission> upsert = projectPermissionsGenerator.getRolesPermissions(newProject, roleNames);
        repository.save(newProject.getProjectKey(), upsert);
        log.debug(CREATED_PERMISSIONS_FOR_PROJECT_MSG, upsert.size(), newProject.getProjectKey());
        setLastUpdated();
        permissionChangeNotifier.projectsNotifyOnChanges(removed, upsert);
    }

    /**
     * Role names come from permission names via ProjectPermissionUtils.extractRoleName; names
     * without the expected number of colon-separated parts contribute nothing, and duplicates
     * collapse in the set.
     */
    @Nonnull
    private Set<String> extractRoleNames(Collection<Permission> removed) {
        return removed.stream()
                .flatMap(permission -> ProjectPermissionUtils.extractRoleName(permission).stream())
                .collect(Collectors.toSet());
    }

    /**
     * This method is used for the removal of the roles.
     *
     * @param projectKey - project key in which role was removed
     * @param role       - name of the role that was removed
     */
    @Override
    public void removePermissions(String projectKey, String role) {
        // Nothing is regenerated here: the role's permissions are deleted and reported only as
        // deletes.
        log.debug("Remove permissions for project `{}`; role `{}`", projectKey, role);
        List<Permission> removed = repository.deletePermissionsByRole(projectKey, role);
        log.debug(REMOVED_PERMISSIONS_FOR_PROJECT_MSG, removed.size(), projectKey);
        setLastUpdated();

        notifyDelete(removed);
    }

    /**
     * Each removed permission becomes a delete change from itself to an empty permission, the
     * mirror of the add changes in createPermissions.
     */
    private void notifyDelete(List<Permission> removed) {
        List<PermissionChangeNotifier.PermissionChange> removeChanges = removed.stream()
                .map(p -> new PermissionChangeNotifier.PermissionChange(
                        p,
                        PermissionImpl.emptyPermission(),
                        SecurityChangeType.delete)
                ).toList();
        permissionChangeNotifier.notifyOnChangesOnce(removeChanges, true);
    }


    @Override
    public void removePermissions(ProjectEntity newProject, Collection<String> members, boolean isGroup) {
        // After the members' permissions are deleted, every role found in the removed names is
        // regenerated from the given project entity, so what the project still grants under those
        // roles is saved again, and the notifier gets the removed and regenerated lists together.
        List<Permission> removed = repository.deletePermissionsByMembers(newProject.getProjectKey(), members, isGroup);
        log.debug(REMOVED_PERMISSIONS_FOR_PROJECT_MSG, removed.size(), newProject.getProjectKey());
        Set<String> roles = extractRoleNames(removed);
        refreshPermissions(newProject, removed, roles);
    }

    @Override
    public void removePermissions(String removedProject, boolean accessReload) {
        // The timestamp is stamped even during an access reload, but delete notifications go out
        // only outside one.
        List<Permission> permissions = repository.deletePermissionsByProject(removedProject);
        log.debug(REMOVED_PERMISSIONS_FOR_PROJECT_MSG, permissions.size(), removedProject);
        setLastUpdated();
        if (!accessReload) {
            notifyDelete(permissions);
        }
    }

    /**
     * Only moves the timestamp; the repository is not touched.
     */
    @Override
    public void onProjectPermissionChange() {
        setLastUpdated();
    }

    @Override
    public long getLastUpdated() {
        // A tenant that was never stamped gets defaultLastUpdated, the service's construction
        // time.
        return lastUpdated.getOrDefault(getTenantId(), defaultLastUpdated);
    }

    @VisibleForTesting
    void setLastUpdated() {
        // Keyed by tenant, so a change in one tenant leaves the other tenants' timestamps as they
        // were.
        lastUpdated.put(getTenantId(), ClockUtils.epochMillis());
    }

    @Nonnull
    private String getTenantId() {
        // Without a tenant context every call shares the "single_tenant" key.
        return multiTenantService.getOptionalTenantContext().map(TenantContext::getId).orElse("single_tenant");
    }
}
