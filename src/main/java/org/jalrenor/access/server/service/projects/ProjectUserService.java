/*
 * Answers project membership and admin questions by loading a project entity through getProject,
 * then either looking up the lowercased username in the project's users map or resolving the
 * project's group names to IDs and checking the user's ID against them in user storage. Platform
 * admin names come from user storage. When multi-tenancy is disabled they pass through a
 * per-tenant expiring cache, and with multi-tenancy enabled they are read directly. Import-end and
 * stale-recovery events evict the current tenant's cache entry.
 */
package org.jalrenor.access.server.service.projects;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.model.mapping.cache.GroupCachingRepo;
import org.jalrenor.access.server.model.mapping.cache.UserCachingRepo;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ProjectUserService {

    private final UserStorageService userStorageService;
    private final GroupCachingRepo groupCachingRepo;
    private final UserCachingRepo userCachingRepo;
    private final ProjectRepository repository;
    private final AccessInternalConfigurationService configurationService;
    private final MultiTenantService multiTenantService;

    /**
     * Stays null when multi-tenancy is enabled, because the constructor returns before building
     * it; getPlatformAdmins and invalidatePlatformAdmins test the same flag before touching it.
     */
    private LoadingCache<String, Set<String>> platformAdminCache;

    public ProjectUserService(
            UserStorageService userStorageService,
            GroupCachingRepo groupCachingRepo,
            UserCachingRepo userCachingRepo,
            ProjectRepository repository,
            AccessInternalConfigurationService configurationService,
            MultiTenantService multiTenantService
    ) {
        this.userStorageService = userStorageService;
        this.groupCachingRepo = groupCachingRepo;
        this.userCachingRepo = userCachingRepo;
        this.repository = repository;
        this.configurationService = configurationService;
        this.multiTenantService = multiTenantService;

        if (multiTenantService.isEnabled()) {
            return;
        }

        // Runs only after the field assignments because building the cache reads
        // configurationService and its loader calls userStorageService.
        initPlatformAdminCache();
    }

    private void initPlatformAdminCache() {
        // Entries expire the configured number of seconds after being loaded, and the entry count
        // is capped by the multi-tenant cache size setting. CacheLoader.from wraps a no-argument
        // method here, so the tenant key is ignored and every tenant loads the same
        // findAdminsNames result.
        platformAdminCache = CacheBuilder.newBuilder()
                .expireAfterWrite(
                        configurationService.getConfiguration().getProject().getCache().getExpireAfterWriteSeconds(),
                        TimeUnit.SECONDS
                )
                .maximumSize(configurationService.getConfiguration().getMultiTenant().getMaximumCacheSize())
                .build(
                        CacheLoader.from(this::retrievePlatformAdmins)
                );
    }

    /**
     * Lowercases with the JVM default locale, the same transformation the membership checks below
     * apply inline with toLowerCase.
     */
    static String fixProjectUsername(String username) {
        return username.toLowerCase();
    }

    public boolean isProjectAdmin(String projectKey, String username) {
        return isProjectAdmin(projectKey, username, false);
    }

    public boolean isProjectAdmin(String projectKey, String username, boolean ignoreCache) {
        log.debug("Could not find user `{}` in project `{}` cache, verifying against project configuration", username, projectKey);
        // A missing member maps to an empty Optional and yields false. The role test is an exact,
        // case-sensitive match on "Project Admin", unlike isProjectRoleMember, which ignores case.
        return getProject(projectKey, ignoreCache)
                .map(ProjectEntity::getUsers)
                .map(usersMap -> usersMap.get(username.toLowerCase()))
                .filter(projectMember -> projectMember.getRoles().contains("Project Admin"))
                .isPresent();
    }

    public boolean isProjectAdminByGroup(String project, String username, boolean ignoreCache) {
        return isUserContained(project, username, this::getAdminGroupsIds, ignoreCache);
    }

    @Nonnull
    private Optional<ProjectEntity> getProject(String projectKey) {
        return getProject(projectKey, false);
    }

    @Nonnull
    private Optional<ProjectEntity> getProject(String projectKey, boolean ignoreCache) {
        // An empty result becomes ProjectNotFoundException, so any check that reaches this call
        // throws for an unknown key instead of answering false. The orElse fallbacks in callers
        // only cover a null value produced by their own map step.
        Optional<ProjectEntity> projectEntity = repository.findProjectByKey(projectKey, ignoreCache);
        if (projectEntity.isEmpty()) {
            throw new ProjectNotFoundException(String.format("Could not find project `%s`", projectKey));
        }

        return projectEntity;
    }

    @Nonnull
    private Set<Long> getAdminGroupsIds(ProjectEntity projectEntity) {
        // A null groups map counts as empty, giving an empty name list and so no admin group IDs.
        Map<String, ProjectMembership> groupsMembership = Optional.ofNullable(projectEntity.getGroups())
                .orElse(Collections.emptyMap());
        List<String> groupNames = groupsMembership.entrySet().stream()
                .filter(member -> member.getValue().getRoles().contains("Project Admin"))
                .map(Map.Entry::getKey)
                .toList();

        // Names the group repo cannot resolve come back as empty Optionals and are dropped, so an
        // unknown group name just contributes no ID.
        return groupCachingRepo.getGroupIdsByNames(groupNames)
                .values()
                .stream()
                .flatMap(Optional::stream)
                .collect(Collectors.toSet());
    }

    public boolean canManageMembers(String project) {
        return getProject(project)
                .map(ProjectEntity::isProjectAdminCanManageMembers)
                .orElse(false);
    }

    public boolean canManageResources(String project) {
        return getProject(project)
                .map(ProjectEntity::isProjectAdminCanManageResources)
                .orElse(false);
    }

    /**
     * A project whose users map is null yields an empty map here.
     */
    public Map<String, ProjectMembership> getProjectUsers(String project) {
        return getProject(project)
                .map(ProjectEntity::getUsers)
                .orElse(Collections.emptyMap());
    }

    public Optional<ProjectMembership> getProjectUser(String project, String user) {
        // The name is used exactly as given, while isProjectMember and isProjectAdmin lowercase it
        // first.
        return Optional.ofNullable(getProjectUsers(project).get(user));
    }

    public Set<String> validateMembers(Set<String> users) {
        // Lowercasing before collecting into a set collapses case variants, e.g. {"Bob", "bob"}
        // becomes {"bob"}. The names reported as unknown are therefore the lowercased forms.
        Set<String> fixedUsers = users
                .stream()
                .map(ProjectUserService::fixProjectUsername)
                .collect(Collectors.toSet());

        // return any project member user that does not exist
        return userCachingRepo.getUserIdsByNames(fixedUsers).entrySet().stream()
                .filter(e -> e.getValue().isEmpty())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    private boolean isUserContained(
            String project,
            String username,
            Function<ProjectEntity, Set<Long>> getGroupIdsFunc,
            boolean ignoreCache
    ) {
        // The user ID is resolved before the project, so an unknown user yields false even for an
        // unknown project key, without reaching ProjectNotFoundException.
        Optional<Long> userIdByName = userCachingRepo.getUserIdByName(username);
        if (userIdByName.isEmpty()) {
            // May happen for transient users
            log.debug("Could not find user id for user: {}; is transient user?", username);
            return false;
        }
        // getGroupIdsFunc decides which of the project's groups count (admin groups, all groups or
        // groups holding a role); userStorageService then checks the user ID against that ID set.
        return getProject(project, ignoreCache)
                .map(getGroupIdsFunc)
                .map(groupsIds -> userStorageService.isUserMemberOf(userIdByName.get(), groupsIds))
                .orElse(false);
    }

    public boolean isProjectMember(String projectKey, String username) {
        // Membership here means only that the lowercased name is a key of the users map; roles are
        // not inspected.
        return getProject(projectKey)
                .map(ProjectEntity::getUsers)
                .filter(usersMap -> usersMap.containsKey(username.toLowerCase()))
                .isPresent();
    }

    public boolean isProjectRoleMember(String projectKey, String username, String role) {
        // Roles compare ignoring case, so "project admin" matches a stored "Project Admin". A
        // non-member gives an empty stream and therefore false.
        return getProject(projectKey)
                .map(ProjectEntity::getUsers)
                .flatMap(usersMap -> Optional.ofNullable(usersMap.get(username.toLowerCase())))
                .stream()
                .map(ProjectMembership::getRoles)
                .flatMap(Collection::stream)
                .anyMatch(role::equalsIgnoreCase);
    }

    public boolean isProjectMemberByGroup(String projectKey, String username) {
        // Group-based membership and role checks always pass ignoreCache as false.
        return isUserContained(projectKey, username, this::getAllGroupsIds, false);
    }

    public boolean isProjectRoleMemberByGroup(String projectKey, String username, String role) {
        return isUserContained(projectKey, username, projectEntity -> getAllRoleGroupsIds(projectEntity, role), false);
    }

    /**
     * Every group listed in the project counts, whatever its roles.
     */
    private Set<Long> getAllGroupsIds(ProjectEntity projectEntity) {
        Set<String> groupNames = Optional.ofNullable(projectEntity.getGroups())
                .orElse(Collections.emptyMap())
                .keySet();

        return groupCachingRepo.getGroupIdsByNames(groupNames)
                .values()
                .stream()
                .flatMap(Optional::stream)
                .collect(Collectors.toSet());
    }

    private Set<Long> getAllRoleGroupsIds(ProjectEntity projectEntity, String role) {
        // A null role list counts as empty and role names match ignoring case. The peek logs each
        // matching group name at debug level before collection.
        Set<String> groupNames = Optional.ofNullable(projectEntity.getGroups())
                .orElse(Collections.emptyMap())
                .entrySet()
                .stream()
                .filter(groupEntry ->
                        Optional.ofNullable(groupEntry.getValue().getRoles()).orElse(Collections.emptyList())
                                .stream()
                                .anyMatch(role::equalsIgnoreCase)
                )
                .map(Map.Entry::getKey)
                .peek(groupName -> log.debug(
                        "Group `{}` has role `{}` in project `{}`",
                        groupName,
                        role,
                        projectEntity.getName()
                ))
                .collect(Collectors.toSet());

        return groupCachingRepo.getGroupIdsByNames(groupNames)
                .values()
                .stream()
                .flatMap(Optional::stream)
                .collect(Collectors.toSet());
    }

    /**
     * Returns the names of all platform admins.
     */
    private Set<String> retrievePlatformAdmins() {
        return userStorageService.findAdminsNames();
    }

    public Set<String> getPlatformAdmins() {
        // With multi-tenancy enabled no cache exists, so each call queries user storage.
        if (multiTenantService.isEnabled()) {
            return retrievePlatformAdmins();
        }

        String tenantId = multiTenantService.getTenantId();
        try {
            // Loads on a miss or after expiry. A load failure is logged and turned into an empty
            // set, so callers see no platform admins rather than an exception.
            return platformAdminCache.get(tenantId);
        } catch (ExecutionException | UncheckedExecutionException e) {
            log.warn("could not retrieve platform admins for tenant {}: ", tenantId, e);
            return Collections.emptySet();
        }
    }

    /**
     * Spring calls this when an ImportEndEvent or RecoverFromStaleStatusEvent is published.
     * Dropping the current tenant's entry makes the next getPlatformAdmins call reload from
     * storage.
     */
    @EventListener({ImportEndEvent.class, RecoverFromStaleStatusEvent.class})
    public void invalidatePlatformAdmins() {
        if (multiTenantService.isEnabled()) {
            return;
        }

        String tenantId = multiTenantService.getTenantId();
        platformAdminCache.invalidate(tenantId);
    }
}
