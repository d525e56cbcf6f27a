package org.jalrenor.access.server.service.projects;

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
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.mapping.cache.GroupCachingRepo;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.auth.PlatformAdminsCache;
import org.jalrenor.access.server.service.db.ProjectGroupsStorageService;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.db.mappers.ProjectV2MembersMapper;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ProjectGroupServiceV2 {

    private final ProjectGroupsStorageService storage;
    private final ProjectV2MembersMapper mapper;
    private final ProjectsV2ConfigChangeDispatcher configChangeDispatcher;
    private final ProjectFeatureAdoption featureAdoption;
    private final ProjectsV2SecurityChangeDispatcher<ProjectMembershipModel> securityChangeDispatcher;
    private final GroupCachingRepo groupCachingRepo;
    private final ProjectRoleServiceV2 roleService;
    private final PlatformAdminsCache platformAdminsCache;
    private final ProjectsStorageService projectsStorageService;

    /**
     * Bit index used as a marker. A BitSet holding only this bit means the group has no project
     * admin actions for that project.
     */
    private static final int NO_ADMIN_FOUND_BIT = 1000;

    public ProjectGroupServiceV2(ProjectGroupsStorageService storage,
                                 ProjectV2MembersMapper mapper,
                                 ProjectsV2ConfigChangeDispatcher configChangeDispatcher,
                                 ProjectFeatureAdoption featureAdoption,
                                 GroupCachingRepo groupCachingRepo,
                                 ProjectsV2SecurityChangeDispatcher<ProjectMembershipModel> securityChangeDispatcher,
                                 ProjectRoleServiceV2 roleService, PlatformAdminsCache platformAdminsCache,
                                 ProjectsStorageService projectsStorageService) {
        this.storage = storage;
        this.mapper = mapper;
        this.configChangeDispatcher = configChangeDispatcher;
        this.featureAdoption = featureAdoption;
        this.securityChangeDispatcher = securityChangeDispatcher;
        this.groupCachingRepo = groupCachingRepo;
        this.roleService = roleService;
        this.platformAdminsCache = platformAdminsCache;
        this.projectsStorageService = projectsStorageService;
    }

    public Map<String, ProjectMembership> upsert(String projectKey, Map<String, ProjectMembership> groups) {
        // The previous state must be read before storage.set overwrites it, so the security
        // dispatcher can compare old and new entries. Groups that did not exist yet contribute
        // nothing here.
        List<ProjectMembershipModel> existingGroups = groups.keySet().stream()
                .flatMap(group -> storage.get(projectKey, group).stream())
                .toList();

        List<ProjectMembershipModel> newGroups = mapper.toProjectMembershipModelList(projectKey, groups);
        List<ProjectMembershipModel> upsertedGroupsList = storage.set(projectKey, newGroups);
        Map<String, ProjectMembership> upsertedGroups = mapper.toProjectMembershipMap(upsertedGroupsList);
        publishConfigurationChange(projectKey, ProjectConfigChangeType.UPSERT, upsertedGroups.keySet());
        securityChangeDispatcher.notifyOnUpsertedEntities(SecurityEntityType.projectGroups, existingGroups,
                upsertedGroupsList, ProjectMembershipModel::getName);
        featureAdoption.trackAdoptionIncrease(ProjectEntityType.GROUP, "project_groups", true, projectKey, "create");
        return upsertedGroups;
    }

    public Map<String, ProjectMembership> getAll(String projectKey) {
        return mapper.toProjectMembershipMap(storage.getAll(projectKey));
    }

    /**
     * A NotFoundException from storage is reported as "not in use" rather than propagated.
     */
    public boolean isRoleInUse(String projectKey, String role) {
        try {
            return !storage.getAllGroups(projectKey, role).isEmpty();
        } catch (NotFoundException e) {
            return false;
        }
    }

    public Optional<ProjectMembership> get(String projectKey, String group) {
        return storage.get(projectKey, group).map(mapper::toProjectMembership);
    }

    public void remove(String projectKey, Set<String> groups) {
        // Only groups that currently exist are removed and reported. Unknown names are dropped
        // silently.
        List<ProjectMembershipModel> groupsToDelete = groups.stream()
                .map(group -> storage.get(projectKey, group).orElse(null))
                .filter(Objects::nonNull)
                .toList();

        Set<String> existingGroupNames = groupsToDelete.stream()
                .map(ProjectMembershipModel::getName)
                .collect(Collectors.toSet());

        storage.remove(projectKey, existingGroupNames);
        // Events and the adoption decrease fire only when at least one group actually existed. An
        // all-unknown request changes nothing observable.
        if (!groupsToDelete.isEmpty()) {
            publishConfigurationChange(projectKey, ProjectConfigChangeType.REMOVE, existingGroupNames);
            securityChangeDispatcher.notifyOnRemovedEntities(SecurityEntityType.projectGroups, groupsToDelete);
            featureAdoption.trackAdoptionDecrease(ProjectEntityType.GROUP, "project_groups", true, projectKey, "delete");
        }
    }

    public boolean isProjectRoleMember(String projectKey, String groupName, String role) {
        // Any storage failure is reported as "not a member", so errors look the same as a negative
        // answer.
        try {
            return storage.isProjectRoleMember(projectKey, groupName, role);
        } catch (Exception e) {
            return false;
        }
    }

    private void publishConfigurationChange(String projectKey, ProjectConfigChangeType changeType, Set<String> data) {
        configChangeDispatcher.publishConfigurationChange(projectKey, changeType, ProjectEntityType.GROUP, data);
    }

    /**
     * Union of the project's own admin groups and the platform admin groups. A group in both
     * appears once.
     */
    public Set<String> getAllAdmins(String projectKey) {
        Set<String> projectAdmins = storage.getAllGroups(projectKey, "Project Admin");
        Set<String> adminGroups = platformAdminsCache.getAdminGroups();
        return Stream.concat(projectAdmins.stream(), adminGroups.stream()).collect(Collectors.toSet());
    }

    /**
     * Mutates the map and value sets returned by storage, so both must be mutable. Example: keys
     * {a, b}, storage returns {a: [g1]}, platform admins {adm}; the result is {a: [g1, adm], b:
     * [adm]}.
     */
    public Map<String, Set<String>> getAllAdminsInBatch(Set<String> projectKeys) {
        Map<String, Set<String>> projectAdmins = storage.getAllGroupsByProjectKey(projectKeys, "Project Admin");
        // Some projects may not have a project admin, thus the returned map does not have them as keys.
        // Add all other projects as keys to the map with empty set of project admins
        if (!projectAdmins.keySet().containsAll(projectKeys)) {
            projectKeys.stream()
                    .filter(k -> !projectAdmins.containsKey(k))
                    .forEach(k -> projectAdmins.put(k, new HashSet<>()));
        }

        Set<String> adminGroups = platformAdminsCache.getAdminGroups();
        projectAdmins.replaceAll((key, valueSet) -> {
            valueSet.addAll(adminGroups);
            return valueSet;
        });

        return projectAdmins;
    }

    /**
     * Returns false when the group is not a member of the project at all.
     */
    public boolean isProjectAdmin(String projectKey, String group) {
        return get(projectKey, group).map(ProjectMembership::getRoles)
                .orElse(List.of()).contains(CannedRoles.PROJECT_ADMIN.getName());
    }

    public boolean isProjectMember(String projectKey, String group) {
        return get(projectKey, group).isPresent();
    }

    /**
     * The role entity is returned only when the group holds "Project Admin" in that project.
     * Otherwise the result is empty, even though the role exists.
     */
    public Optional<RoleEntity> getProjectAdmin(String projectKey, String name) {
        if (!isProjectRoleMember(projectKey, name, "Project Admin")) {
            return Optional.empty();
        }
        return Optional.ofNullable(roleService.getProjectRole(projectKey, "Project Admin"));
    }

    /**
     * Keys are (projectKey, groupName) pairs. Names are unique per project because they come from
     * a map, so toMap sees no duplicate keys. One AtomicReference per project lets the admin role
     * be fetched once and reused for every admin group of that project.
     */
    public Map<Pair<String, String>, BitSet> getProjectAdmins(Map<String, List<String>> projectGroups) {
        return projectGroups.entrySet().stream()
                .flatMap(e -> {
                    List<String> groupNames = e.getValue();
                    Set<Long> groupIds = storage.getAllRoleGroupIds(e.getKey(), "Project Admin");
                    AtomicReference<RoleEntity> role = new AtomicReference<>();
                    return groupCachingRepo.getGroupIdsByNames(groupNames).entrySet().stream()
                            .map(entry -> mapProjectKeyGroupAdminMask(entry, groupIds, role, e.getKey()));
                }).collect(Collectors.toMap(Pair::getKey, Pair::getValue));
    }

    /**
     * A new BitSet is built per call, so no two pairs share the same marker instance.
     */
    private BitSet createNoAdminFoundBitSet() {
        BitSet noAdminBitSet = new BitSet();
        noAdminBitSet.set(NO_ADMIN_FOUND_BIT);
        return noAdminBitSet;
    }

    private Pair<Pair<String, String>, BitSet> mapProjectKeyGroupAdminMask(
            Map.Entry<String, Optional<Long>> groupNameToId, Set<Long> projectAdminGroupIds,
            AtomicReference<RoleEntity> projectAdminRole, String projectKey) {

        Pair<String, String> projectKeyGroup = Pair.of(projectKey, groupNameToId.getKey());
        // A group with no resolved id, or not in the project's admin id set, gets the marker
        // BitSet. If the role lookup yields null, the marker is used and null is not remembered,
        // so the lookup repeats for the next admin group.
        return groupNameToId.getValue()
                .filter(projectAdminGroupIds::contains)
                .map(ignored -> {
                    if (projectAdminRole.get() == null) {
                        projectAdminRole.set(
                                getProjectAdmin(projectKey, groupNameToId.getKey()).orElse(null)
                        );
                    }
                    return Pair.of(
                            projectKeyGroup,
                            Optional.ofNullable(projectAdminRole.get())
                                    .map(RoleEntity::getBitSetActions)
                                    .orElse(createNoAdminFoundBitSet())
                    );
                }).orElseGet(() -> Pair.of(projectKeyGroup, createNoAdminFoundBitSet()));
    }

    /**
     * Lists all projects that the provided list of groups is associated with.
     * The intent for this method is to be used to find out the projects that the group, user is associated to.
     * Will not return the projects for no additional group
     *
     * @param groups          The list of group names to find projects for
     * @return The list of project keys (may be empty)
     */
    public List<String> getAllProjectsByGroups(Collection<String> groups) {
        if (groups == null || groups.isEmpty()) {
            // no groups
            return Collections.emptyList();
        } else {
            // Check if user is a platform admin and return all projects if so
            Set<String> adminGroups = platformAdminsCache.getAdminGroups();
            // A single platform admin group in the request is enough to return every project key,
            // skipping the membership query.
            if (groups.stream().anyMatch(adminGroups::contains)) {
                return projectsStorageService.getAllProjectKeys();
            }
            return storage.getAllProjectsByGroups(groups);
        }
    }

    /**
     * Lists all projects and affiliated groups for a given role name.
     * @return The map of project keys and project affiliated groups
     */
    public Map<String, List<String>> getAllProjectsByGlobalRoleGroups(String roleName, List<String> groups) {
        return getAllProjectsByGlobalRoleGroups(roleName, groups, null);
    }

    /**
     * Lists projects and the affiliated groups for a given role name.
     * @param roleName which project role to filter
     * @param groups user groups that are affiliated with a project role, used to filter the result
     * @param projectKeysFilter optional set of project keys to restrict the match: platform admin groups will only
     *     match projects in this set (instead of all projects). If null or empty, platform admins get all projects.
     * @return The map of project keys and project affiliated groups
     */
    public Map<String, List<String>> getAllProjectsByGlobalRoleGroups(String roleName, List<String> groups,
                                                                      Set<String> projectKeysFilter) {
        if (groups == null || groups.isEmpty()) {
            // no groups
            return Collections.emptyMap();
        }
        // For any role other than exactly "Project Admin", all groups, including platform admin
        // groups, go to the storage query.
        List<String> nonAdminGroupsInRequest = groups;
        Map<String, List<String>> manageByGroups = new HashMap<>();
        if ("Project Admin".equals(roleName)) {
            // get groups that are admin groups and are in the user request
            Set<String> adminGroups = platformAdminsCache.getAdminGroups();
            List<String> adminGroupsInRequest = groups.stream().filter(adminGroups::contains).toList();
            if (!adminGroupsInRequest.isEmpty()) {
                // for admin groups, take all projects as those groups
                // are configured with all projects and any specific permissions are meaningless
                // if projectKeysFilter was specified, use it instead of all projects
                List<String> effectiveProjectKeys = (projectKeysFilter != null && !projectKeysFilter.isEmpty())
                        ? List.copyOf(projectKeysFilter)
                        : projectsStorageService.getAllProjectKeys();
                // Every admin group is mapped to the same project-key list instance. With a
                // filter, the list order follows List.copyOf of the set, which is unspecified.
                for (String group : adminGroupsInRequest) {
                    manageByGroups.put(group, effectiveProjectKeys);
                }
            }
            // for other groups, proceed with native query
            nonAdminGroupsInRequest = groups.stream().filter(group -> !adminGroups.contains(group)).toList();
        }
        // Skips the query when every requested group was a platform admin group.
        if (!nonAdminGroupsInRequest.isEmpty()) {
            // for other groups, run native query
            manageByGroups.putAll(storage.getAllProjectsByGlobalRoleAndGroups(roleName, nonAdminGroupsInRequest));
        }
        return manageByGroups;
    }
}
