/*
 * Answers read-only questions about a project's groups and roles, and keeps a per-tenant cache of
 * platform admin group names. Every project lookup goes through getProject, which throws
 * ProjectNotFoundException for an unknown key. The admin cache is built only when multi-tenancy is
 * disabled. It loads from group storage by a custom-data flag and is dropped when an import ends
 * or the service recovers from a stale status.
 */
package org.jalrenor.access.server.service.projects;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.model.mapping.cache.GroupCachingRepo;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.GroupStorageService;
import org.jalrenor.access.user.UsersUtil;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * This service provides read access to project groups and roles
 */
@Service
@Slf4j
public class ProjectGroupService {

    private ProjectRepository repository;
    private GroupCachingRepo groupCachingRepo;
    private GroupStorageService groupStorageService;
    private AccessInternalConfigurationService configurationService;
    private final MultiTenantService multiTenantService;

    /**
     * Keyed by tenant id, but the loader takes no key, so every tenant id loads the same admin
     * set. Stays null when multi-tenancy is enabled.
     */
    private LoadingCache<String, Set<String>> platformAdminCache;

    public ProjectGroupService(ProjectRepository repository, GroupCachingRepo groupCachingRepo,
                               GroupStorageService groupStorageService,
                               AccessInternalConfigurationService configurationService,
                               MultiTenantService multiTenantService) {
        this.repository = repository;
        this.groupCachingRepo = groupCachingRepo;
        this.groupStorageService = groupStorageService;
        this.configurationService = configurationService;
        this.multiTenantService = multiTenantService;
        // the platform admin cache is only used when multi-tenancy is disabled
        if (multiTenantService.isEnabled()) {
            return;
        }
        initPlatformAdminCache();
    }

    private void initPlatformAdminCache() {
        // Entries expire after the project cache's expire-after-write seconds, and their count is
        // capped by the multi-tenant maximum cache size.
        platformAdminCache = CacheBuilder.newBuilder().expireAfterWrite(
                configurationService.getConfiguration().getProject().getCache().getExpireAfterWriteSeconds(),
                TimeUnit.SECONDS).maximumSize(configurationService.getConfiguration().getMultiTenant().getMaximumCacheSize()).build(
                CacheLoader.from(this::retrievePlatformAdmins)
        );
    }

    /**
     * The role check is an exact, case-sensitive contains on "Project Admin". A group missing from
     * the project gives false, while a missing project throws.
     */
    public boolean isProjectAdmin(String projectKey, String groupName, boolean ignoreCache) {
        log.debug("Could not find group `{}` in project `{}` cache, verifying against project configuration",
                groupName, projectKey);
        return getProject(projectKey, ignoreCache)
                .map(ProjectEntity::getGroups)
                .map(usersMap -> usersMap.get(groupName))
                .filter(projectMember -> projectMember.getRoles().contains("Project Admin"))
                .isPresent();
    }

    /**
     * The Optional is never empty here because a missing project throws instead, so callers'
     * orElse branches only cover null group maps.
     */
    @Nonnull
    private Optional<ProjectEntity> getProject(String projectKey, boolean ignoreCache) {
        Optional<ProjectEntity> projectEntity = repository.findProjectByKey(projectKey, ignoreCache);
        if (projectEntity.isEmpty()) {
            throw new ProjectNotFoundException(String.format("Could not find project `%s`", projectKey));
        }
        return projectEntity;
    }

    /**
     * If the project's groups map is null, map yields an empty Optional and this returns an empty
     * map.
     */
    public Map<String, ProjectMembership> getProjectGroups(String projectKey) {
        return getProject(projectKey, false)
                .map(ProjectEntity::getGroups)
                .orElse(Collections.emptyMap());
    }

    public Optional<ProjectMembership> getProjectGroup(String projectKey, String group) {
        return Optional.ofNullable(getProjectGroups(projectKey).get(group));
    }

    /**
     * Returns the names whose id lookup came back empty, that is the unknown groups; for example
     * {a, b} with only a known gives {b}.
     */
    public Set<String> validateMembers(Set<String> groups) {
        return groupCachingRepo.getGroupIdsByNames(groups).entrySet().stream()
                .filter(e -> e.getValue().isEmpty())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * Checks only that the group key is present, whatever roles it holds.
     */
    public boolean isProjectMember(String projectKey, String groupName) {
        return getProject(projectKey, false)
                .map(ProjectEntity::getGroups)
                .filter(groupMap -> groupMap.containsKey(groupName))
                .isPresent();
    }

    /**
     * Unlike isProjectAdmin, roles are compared ignoring case, so "project admin" matches "Project
     * Admin". A group absent from the map gives an empty stream and false.
     */
    public boolean isProjectRoleMember(String projectKey, String groupName, String role) {
        return getProject(projectKey, false)
                .map(ProjectEntity::getGroups)
                .flatMap(groupsMap -> Optional.ofNullable(groupsMap.get(groupName)))
                .stream()
                .map(ProjectMembership::getRoles)
                .flatMap(Collection::stream)
                .anyMatch(role::equalsIgnoreCase);
    }

    /**
     * Load failures are logged and turned into an empty set, so callers see an error as no
     * platform admins.
     */
    public Set<String> getPlatformAdmins() {
        String tenantId = multiTenantService.getTenantId();
        try {
            return platformAdminCache.get(tenantId);
        } catch (UncheckedExecutionException | ExecutionException e) {
            log.warn(String.format("could not retrieve platform admins for tenant %s: ", tenantId), e);
            return Collections.emptySet();
        }
    }

    /**
     * Looks up groups whose artifactory_admin custom data equals "true".
     */
    private Set<String> retrievePlatformAdmins() {
        return groupStorageService.findGroupNamesByCustomData(
                Map.of(UsersUtil.BuiltInUserProperty.artifactory_admin.name(), "true"),
                false
        );
    }

    /**
     * Invalidating only the current tenant's entry makes the next getPlatformAdmins call reload
     * from storage.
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
