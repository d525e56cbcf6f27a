/*
 * Turns the role assignments of users or groups into RolePermissionDataV2 entries, each keyed by
 * resource type, action mask and project key. The storage lookups return each member's
 * environment, project and action bits, plus the resources of each environment. The resource map
 * is then extended in place with synthetic build, release bundle and application version
 * resources. Each member's resources of a type are split into regular, shared and shared-read-only
 * entries, whose masks are the member's actions ANDed with that type's mapper mask;
 * shared-read-only uses the Viewer mask instead. Entries with equal keys are merged, and two
 * loading caches hold the Viewer mask and project keys by id.
 */
package org.jalrenor.access.server.service.db;

import com.google.common.cache.LoadingCache;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.access.server.db.dao.ProjectsDao;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.cache.MTCacheFactory;
import org.jalrenor.access.server.service.projects.ProjectUtils;
import org.jalrenor.access.server.service.projects.RolePermissionDataV2;
import org.jalrenor.access.server.service.projects.RolesService;
import org.jalrenor.access.server.service.projects.permissions.mapper.RolePermissionMapper;
import org.jalrenor.access.server.utils.BitSetUtils;
import org.jalrenor.common.cache.models.CacheConverters;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ProjectsV2PermissionsStorageServiceImpl implements ProjectsV2PermissionsStorageService {

    private static final String GLOBAL_ROLE_MASK = "global-role-mask";
    /**
     * Both entry methods pass these resource type keys to findByEnvIds alongside the env and
     * project ids.
     */
    private static final Set<String> projectUnsupportedResourceTypes = Set.of(ResourceType.CLEANUP_POLICY.getKey(), ResourceType.ARCHIVE_POLICY.getKey(), ResourceType.RESTORE_POLICY.getKey());
    private final ProjectResourcesStorage projectResourcesStorage;
    private final RolesStorageService rolesStorageService;
    private final Map<ResourceType, RolePermissionMapper> rolePermissionMappers;
    private final RolesService rolesServiceV2;
    private final LoadingCache<String, BitSet> roleMaskCache;
    private final LoadingCache<Long, String> projectKeyCache;

    public ProjectsV2PermissionsStorageServiceImpl(ProjectResourcesStorage projectResourcesStorage,
                                                   MTCacheFactory mtCacheFactory,
                                                   RolesStorageService rolesStorageService,
                                                   List<RolePermissionMapper> rolePermissionMappers,
                                                   RolesService rolesServiceV2,
                                                   ProjectsDao projectsDao) {
        this.projectResourcesStorage = projectResourcesStorage;
        this.rolesStorageService = rolesStorageService;
        // Collectors.toMap throws IllegalStateException if two mappers report the same resource
        // type, so each type can have only one mapper bean; a type with no mapper yields null on
        // lookup.
        this.rolePermissionMappers = rolePermissionMappers.stream().collect(Collectors.toMap(RolePermissionMapper::getResourceType, Function.identity()));
        this.rolesServiceV2 = rolesServiceV2;
        // Values are written as Base64 text through BitSetUtils; both the string-to-value
        // converter and the loader call loadRoleActionMask.
        this.roleMaskCache = mtCacheFactory.createLoadingCache(CacheConverters.builder()
                .keyToStringConverter(Object::toString)
                .stringToValueConverter(this::loadRoleActionMask)
                .valueToStringConverter(BitSetUtils::toBase64String)
                .build(), t -> 3600L, GLOBAL_ROLE_MASK, this::loadRoleActionMask);
        // In the loader, a missing project raises ProjectNotFoundException and an SQLException is
        // wrapped in AccessStorageException; getProjectKey catches either and turns it into null.
        this.projectKeyCache = mtCacheFactory.createLoadingCache(CacheConverters.builder()
                .keyToStringConverter(String::valueOf)
                .stringToValueConverter(Function.identity())
                .valueToStringConverter(Object::toString)
                .build(), t -> 3600L, "project-key-cache", id -> {
            try {
                return projectsDao.findById(id)
                        .orElseThrow(() -> new ProjectNotFoundException("Could not find project with id: " + id))
                        .projectKey();
            } catch (SQLException e) {
                throw new AccessStorageException("Could not fetch project key for id: " + id, e);
            }
        });
    }

    /**
     * If the anonymous Viewer lookup comes back empty, CannedRoles.DEFAULT_VIEWER is used. The
     * mask is taken from the first environment action, so the role must have at least one.
     */
    private BitSet loadRoleActionMask(String roleName) {
        RoleEntity roleEntity = rolesServiceV2.getRoleAnonymous("Viewer", false)
                .orElse(CannedRoles.DEFAULT_VIEWER);
        return roleEntity.getEnvironmentActions().getFirst().getBitSetActions();
    }

    @Override
    public List<RolePermissionDataV2> createRolePermissionDataUsers(List<String> usernames) {
        log.debug("Creating role permission data for user: {}", usernames);
        List<PermissionEnvironmentActions> byUserName = rolesStorageService.findByUserNames(usernames);
        log.debug("Found {} role permission data for user: {}", byUserName, usernames);
        // Env ids and project ids are taken position by position from the same assignments. Both
        // lists go to storage in one call, which returns resources grouped by environment and then
        // by type.
        Map<Long, Map<ResourceType, List<ProjectResourceEntity>>> byEnvIds = projectResourcesStorage.findByEnvIds(
                byUserName.stream().map(PermissionEnvironmentActions::getEnvId).toList(),
                projectUnsupportedResourceTypes,
                byUserName.stream().map(PermissionEnvironmentActions::getProjectId).toList());
        log.debug("found resources for groups: {}", byEnvIds);
        return buildRolePermissionData(byUserName, byEnvIds, false);
    }

    @Override
    public List<RolePermissionDataV2> createRolePermissionData(List<String> groupNames) {
        log.debug("Building role permission data for groups: {}", groupNames);
        List<PermissionEnvironmentActions> byGroupNames = rolesStorageService.findByGroupNames(groupNames);
        log.debug("Found {} role permission data for groups: {}", byGroupNames, groupNames);
        // Same flow as for users, but with isGroup true, so the built entries carry group names
        // instead of user names.
        Map<Long, Map<ResourceType, List<ProjectResourceEntity>>> byEnvIds = projectResourcesStorage.findByEnvIds(
                byGroupNames.stream().map(PermissionEnvironmentActions::getEnvId).toList(),
                projectUnsupportedResourceTypes,
                byGroupNames.stream().map(PermissionEnvironmentActions::getProjectId).toList());
        log.debug("found resources for groups: {}", byEnvIds);
        return buildRolePermissionData(byGroupNames, byEnvIds, true);
    }


    /**
     * Builds the role permission data from the fetched data.
     *
     * @param isGroup The flag to determine if the data is for a group or user.
     * @return The list of role permission data.
     */
    private List<RolePermissionDataV2> buildRolePermissionData(
            List<PermissionEnvironmentActions> byMemberName,
            Map<Long, Map<ResourceType, List<ProjectResourceEntity>>> byEnvIds,
            boolean isGroup) {
        // Fetched once and shared by the shared-read-only entry of every member and resource type.
        BitSet viewerActionMask = getViewerActionMask();
        // Both steps change byEnvIds in place, so the map from findByEnvIds must be mutable. They
        // run before the stream so that every member sees the added resources.
        ensureBuildAndReleaseBundleResourcesExist(byEnvIds, byMemberName);
        addApplicationVersionResources(byEnvIds);

        // Stream processing for each member
        return byMemberName.stream()
                .flatMap(user -> buildRolePermissionDataForMember(user, byEnvIds, viewerActionMask, isGroup))
                .filter(Objects::nonNull)
                .filter(res -> res.getResources() != null && !res.getResources().isEmpty())
                .collect(Collectors.toMap(
                        roleData -> roleData.getResourceType() + "_" + BitSetUtils.toBase64String(roleData.getBitSetActions()) + "_" + roleData.getProjectKey(),
                        Function.identity(),
                        (existingRoleData, newRoleData) -> mergeRolePermissionData(existingRoleData, newRoleData, isGroup)))
                .values()
                .stream().toList();

    }

    /**
     * Merge function for the toMap in buildRolePermissionData. It is called when two entries share
     * a key made of resource type, Base64 mask text and project key joined by "_". Entries with
     * null or empty resources have already been filtered out.
     */
    private RolePermissionDataV2 mergeRolePermissionData(RolePermissionDataV2 existingRoleData, RolePermissionDataV2 newRoleData, boolean isGroup) {
        // Starting from the existing entry keeps its type, mask, project key and flags; only the
        // member list and the resources change.
        RolePermissionDataV2.RolePermissionDataV2Builder builder = existingRoleData.toBuilder();
        if (isGroup) {
            // Member names are concatenated as lists, so repeated names stay. Resources, by
            // contrast, are deduplicated through a HashSet, and their order is not preserved.
            List<String> existingGroups = new ArrayList<>(existingRoleData.getGroups());
            existingGroups.addAll(newRoleData.getGroups());
            builder.groups(existingGroups);
        } else {
            List<String> existingUsers = new ArrayList<>(existingRoleData.getUsers());
            existingUsers.addAll(newRoleData.getUsers());
            builder.users(existingUsers);
        }
        Set<String> existingResources = new HashSet<>(existingRoleData.getResources());
        existingResources.addAll(newRoleData.getResources());
        builder.resources(new ArrayList<>(existingResources));
        return builder.build();
    }

    /**
     * Any ExecutionException from the cache falls back to the canned default viewer's first
     * environment mask, so this method always returns a mask.
     */
    private BitSet getViewerActionMask() {
        BitSet actionMask;
        try {
            actionMask = roleMaskCache.get("Viewer");
        } catch (ExecutionException e) {
            log.warn("Failed to get viewer role", e);
            actionMask = CannedRoles.DEFAULT_VIEWER.getEnvironmentActions().getFirst().getBitSetActions();
        }
        return actionMask;
    }

    /**
     * Any exception, including a missing project, is logged and becomes null. The null then flows
     * into the builder's projectKey or into the ProjectUtils name calls.
     */
    private String getProjectKey(Long projectId) {
        try {
            return projectKeyCache.get(projectId);
        } catch (Exception e) {
            log.error("Could not fetch project key for id: " + projectId);
            return null;
        }
    }

    /**
     * Builds the role permission data for a single member.
     *
     * @param userEnvironmentActions The member's environment actions for which the data is built.
     * @return Stream of role permission data.
     */
    private Stream<RolePermissionDataV2> buildRolePermissionDataForMember(
            PermissionEnvironmentActions userEnvironmentActions,
            Map<Long, Map<ResourceType, List<ProjectResourceEntity>>> byEnvIds,
            BitSet viewerActionMask,
            boolean isGroup) {
        // ensureBuildAndReleaseBundleResourcesExist has already created an entry for every
        // member's environment, so this null branch is only a guard.
        Map<ResourceType, List<ProjectResourceEntity>> projectResourcesEntity = byEnvIds.get(userEnvironmentActions.getEnvId());
        if (projectResourcesEntity == null) {
            projectResourcesEntity = new HashMap<>();
        }
        // Each resource type in the environment contributes three entries to the member's stream.
        return projectResourcesEntity.entrySet().stream()
                .flatMap(rscs -> buildRolePermissionDataForResource(rscs, userEnvironmentActions,
                        viewerActionMask, isGroup));
    }

    /**
     * Synthetic build and release bundle resources go under each member's environment, for the
     * projects of the members in that environment. An empty member list returns early.
     */
    private void ensureBuildAndReleaseBundleResourcesExist(
            Map<Long, Map<ResourceType, List<ProjectResourceEntity>>> byEnvIds,
            List<PermissionEnvironmentActions> byMemberName) {
        // With no members there is nothing to add, and byEnvIds stays as loaded.
        if (byMemberName.isEmpty()) {
            return;
        }
        // Groups project ids by environment. For example, members (env 1, proj 10), (env 1, proj
        // 11) and (env 2, proj 10) give {1: {10, 11}, 2: {10}}. Missing environment entries are
        // created in byEnvIds.
        byMemberName.stream()
                .collect(Collectors.groupingBy(PermissionEnvironmentActions::getEnvId,
                        Collectors.mapping(PermissionEnvironmentActions::getProjectId, Collectors.toSet())))
                .forEach((envId, projIds) -> addBuildAndReleaseBundleResources(
                        byEnvIds.computeIfAbsent(envId, k -> new HashMap<>()), projIds));

    }

    private void addBuildAndReleaseBundleResources(Map<ResourceType, List<ProjectResourceEntity>> projectResourcesEntity, Set<Long> projIds) {
        // Each project appends one BUILD and three RELEASE_BUNDLE resource names to the
        // environment's existing lists, all named from the project key.
        projIds.forEach(projId -> {
            String projectKey = getProjectKey(projId);
            List<ProjectResourceEntity> buildResources = projectResourcesEntity.computeIfAbsent(ResourceType.BUILD, k -> new ArrayList<>());
            buildResources.add(ProjectResourceEntity.builder()
                    .resourceName(ProjectUtils.buildRepoName(projectKey)).build());

            List<ProjectResourceEntity> releaseBundles = projectResourcesEntity.computeIfAbsent(ResourceType.RELEASE_BUNDLE, k -> new ArrayList<>());
            releaseBundles.add(ProjectResourceEntity.builder()
                    .resourceName(ProjectUtils.releaseBundleRepoName(projectKey)).build());
            releaseBundles.add(ProjectResourceEntity.builder()
                    .resourceName(ProjectUtils.releaseBundleV2RepoName(projectKey)).build());
            releaseBundles.add(ProjectResourceEntity.builder()
                    .resourceName(ProjectUtils.applicationVersionsRepoName(projectKey)).build());
        });
    }

    /**
     * Every APPLICATION resource, share flags included, is mirrored as an APPLICATION_VERSION
     * resource in the same environment.
     */
    private void addApplicationVersionResources(Map<Long, Map<ResourceType, List<ProjectResourceEntity>>> byEnvIds) {
        byEnvIds.keySet().forEach(envId -> {
            // The key comes from the map's own key set, so computeIfAbsent always finds the
            // existing entry here.
            Map<ResourceType, List<ProjectResourceEntity>> projectResourcesEntity = byEnvIds.computeIfAbsent(envId, k -> new HashMap<>());
            List<ProjectResourceEntity> applicationResources = projectResourcesEntity.get(ResourceType.APPLICATION);
            // Environments without APPLICATION resources are skipped and get no
            // APPLICATION_VERSION list.
            if (applicationResources == null || applicationResources.isEmpty()) {
                return;
            }
            List<ProjectResourceEntity> applicationVersionResources = projectResourcesEntity.computeIfAbsent(ResourceType.APPLICATION_VERSION, k -> new ArrayList<>());
            applicationResources.forEach(appResource -> applicationVersionResources.add(appResource));
        });
    }

    private Stream<RolePermissionDataV2> buildRolePermissionDataForResource(
            Map.Entry<ResourceType, List<ProjectResourceEntity>> rscs,
            PermissionEnvironmentActions userEnvironmentActions,
            BitSet viewerActionMask,
            boolean isGroup) {

        // The three builders differ only in their shared and readOnly flags. The third receives a
        // copy of the member's actions with the bits replaced by the Viewer mask, so its mask is
        // the mapper mask AND the Viewer mask.
        RolePermissionDataV2.RolePermissionDataV2Builder regular = createRolePermissionDataBuilder(rscs, userEnvironmentActions, false, false, isGroup);
        RolePermissionDataV2.RolePermissionDataV2Builder shared = createRolePermissionDataBuilder(rscs, userEnvironmentActions, true, false, isGroup);
        RolePermissionDataV2.RolePermissionDataV2Builder sharedAndRead = createRolePermissionDataBuilder(rscs, userEnvironmentActions.toBuilder().bitSetActions(viewerActionMask).build(), true, true, isGroup);

        rscs.getValue().forEach(projectResourceEntity -> {
            // The check depends only on the resource type and the member's bits, not on the
            // entity. When it fails, no builder gets a resource, so all three entries come out
            // empty and are dropped by the filter in buildRolePermissionData.
            if (!isActionAppropriate(rscs.getKey().toString().toLowerCase(), userEnvironmentActions.getBitSetActions())) {
                return;
            }
            String resourceName = projectResourceEntity.getResourceName();
            assignResourceToBuilder(projectResourceEntity, sharedAndRead, shared, regular, resourceName);
        });

        // Always three entries, any of which may have no resources.
        return Stream.of(regular.build(), shared.build(), sharedAndRead.build());
    }

    private RolePermissionDataV2.RolePermissionDataV2Builder createRolePermissionDataBuilder(
            Map.Entry<ResourceType, List<ProjectResourceEntity>> rscs,
            PermissionEnvironmentActions environmentActions,
            boolean shared,
            boolean readOnly,
            boolean isGroup) {
        // The lookup result is dereferenced directly, so every resource type that reaches here
        // needs a registered mapper.
        RolePermissionMapper mapper = rolePermissionMappers.get(rscs.getKey());
        // Both masks are cloned because BitSet.and changes its receiver, and without the clones
        // the mapper's mask or the member's bits would be altered for later calls. For example, a
        // mapper mask of {0,1,2} and actions of {1,3} give {1}.
        BitSet applicableMask = (BitSet) mapper.getApplicableMask().clone();
        BitSet actionsBitSet = (BitSet) environmentActions.getBitSetActions().clone();
        applicableMask.and(actionsBitSet);
        RolePermissionDataV2.RolePermissionDataV2Builder builder = RolePermissionDataV2.builder()
                .resourceType((rscs.getKey()))
                .projectKey(getProjectKey(environmentActions.getProjectId()))
                .readOnly(readOnly)
                .shared(shared)
                .bitSetActions(applicableMask);

        // Only one of groups or users is set, matching the isGroup flag that
        // mergeRolePermissionData also uses.
        if (isGroup) {
            builder.groups(environmentActions.getGroups());
        } else {
            builder.users(environmentActions.getUsers());
        }

        log.debug("Creating role permission data for resource type: {} with actions: {} for resources: {}",
                rscs.getKey(), applicableMask, rscs.getValue().stream()
                        .map(ProjectResourceEntity::getResourceName).collect(Collectors.joining(", ")));
        return builder;
    }

    private void assignResourceToBuilder(ProjectResourceEntity projectResourceEntity,
                                         RolePermissionDataV2.RolePermissionDataV2Builder sharedAndRead,
                                         RolePermissionDataV2.RolePermissionDataV2Builder shared,
                                         RolePermissionDataV2.RolePermissionDataV2Builder regular,
                                         String resourceName) {
        // Checks are ordered, so a resource marked shared-read-only goes to sharedAndRead even if
        // it is also a share target or shared with all projects.
        if (projectResourceEntity.isSharedReadOnly()) {
            sharedAndRead.resource(resourceName);
        } else if (projectResourceEntity.isShareTarget() || projectResourceEntity.isSharedWithAllProjects()) {
            shared.resource(resourceName);
        } else {
            regular.resource(resourceName);
        }
    }

    /**
     * Checks if the action is applicable to the resource type.
     */
    private boolean isActionAppropriate(String resourceTypeKey, BitSet actionMask) {
        // The type name is lower-cased and resolved back through ResourceType.fromKey, and the
        // mapper found for it decides whether the actions apply.
        return rolePermissionMappers.get(ResourceType.fromKey(resourceTypeKey)).isRoleActionAppropriate(actionMask);
    }
}
