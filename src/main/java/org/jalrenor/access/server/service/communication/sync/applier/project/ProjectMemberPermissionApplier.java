/*
 * Shared logic for the user and group appliers: both resolve the project, then hand the permission
 * service either the matching memberships to refresh or the raw names to remove. The isGroup flag
 * picks which membership map is read and is passed on unchanged to the service. Updates are
 * checked against the project's members first, and removals are not.
 */
package org.jalrenor.access.server.service.communication.sync.applier.project;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.service.projects.ProjectPermissionService;
import org.jalrenor.access.server.service.projects.ProjectRepository;
import org.jalrenor.access.server.service.projects.ProjectRepositoryV2;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.springframework.util.CollectionUtils;

/**
 * Base member permission applier (user/group).
 *
 */
@Slf4j
public abstract class ProjectMemberPermissionApplier extends ProjectPermissionApplier {

    protected ProjectMemberPermissionApplier(
            ProjectRepository repository,
            ProjectPermissionService projectPermissionService,
            ProjectRepositoryV2 projectRepositoryV2,
            ProjectV2EnabledEntitiesUtils enabledEntities
    ) {
        super(repository, projectPermissionService, projectRepositoryV2, enabledEntities);
    }

    protected void updateMembersPermissions(String projectKey, Set<String> members, boolean isGroup) {
        log.debug("Update project `{}` permissions for members `{}`; isGroup: {}", projectKey, members, isGroup);
        ProjectEntity project = getProject(projectKey);
        log.debug("Fetched project `{}` for updating members' permissions: {}", projectKey, project);
        // Maps.filterKeys gives a view of the chosen membership map limited to the requested
        // names, so for members {a, b} and group keys {a, c} it holds only a.
        Map<String, ProjectMembership> memberships = Maps.filterKeys(isGroup ? project.getGroups() : project.getUsers(),
                members::contains);
        // The check runs before the refresh so that one unknown name stops the whole update; in
        // the example above b is missing and nothing is refreshed. An empty members set passes and
        // refreshes with an empty map.
        assertMembersExistence(projectKey, members, memberships, isGroup);
        projectPermissionService.refreshPermissions(project, memberships, isGroup);
    }

    private void assertMembersExistence(String projectKey, Set<String> members,
                                        Map<String, ProjectMembership> memberships, boolean isGroup) {
        // Holds the names that were requested but are absent from the filtered map, and matching
        // is exact and case-sensitive.
        Sets.SetView<String> difference = Sets.difference(members, memberships.keySet());
        if (!CollectionUtils.isEmpty(difference)) {
            throw new NotFoundException(String.format("Could not find members `%s` in project `%s`; isGroup: %s",
                    difference, projectKey, isGroup));
        }
    }

    protected void removeMembersPermissions(String projectKey, Set<String> members, boolean isGroup) {
        log.debug("Remove project `{}` permissions for members `{}`; isGroup: {}", projectKey, members, isGroup);
        projectPermissionService.removePermissions(getProject(projectKey), members, isGroup);

    }
}
