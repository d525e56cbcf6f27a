/*
 * Applies role changes inside one project. Upserts load the project once, look up each role name
 * in its role map and refresh the permissions for that role entity. Removals skip both lookups and
 * pass the project key and role name straight to the permission service, so no project or role
 * check happens here for them.
 */
package org.jalrenor.access.server.service.communication.sync.applier.project;

import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.RoleNotFoundException;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.projects.ProjectEntityType;
import org.jalrenor.access.server.service.projects.ProjectPermissionService;
import org.jalrenor.access.server.service.projects.ProjectRepository;
import org.jalrenor.access.server.service.projects.ProjectRepositoryV2;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ProjectRolePermissionApplier extends ProjectPermissionApplier {

    protected ProjectRolePermissionApplier(
            ProjectRepository repository,
            ProjectPermissionService projectPermissionService,
            ProjectRepositoryV2 projectRepositoryV2,
            ProjectV2EnabledEntitiesUtils enabledEntities
    ) {
        super(repository, projectPermissionService, projectRepositoryV2, enabledEntities);
    }

    @Override
    public ProjectEntityType entityType() {
        return ProjectEntityType.ROLE;
    }

    @Override
    public void handleUpsertChange(String projectKey, Set<String> roles) {
        log.debug("Update project `{}` permissions for roles `{}`", projectKey, roles);
        ProjectEntity project = getProject(projectKey);
        // Roles are resolved and refreshed one by one, so an unknown role throws
        // RoleNotFoundException after the roles before it in iteration order have already been
        // refreshed.
        roles.stream().map(role -> getRoleEntity(project, role))
                .forEach(roleEntity -> projectPermissionService.refreshPermissions(project, roleEntity));
    }

    @Override
    public void handleRemoveChange(String projectKey, Set<String> roles) {
        log.debug("Remove project `{}` permissions for roles `{}`", projectKey, roles);
        roles.forEach(role -> projectPermissionService.removePermissions(projectKey, role));
    }

    private RoleEntity getRoleEntity(ProjectEntity project, String role) {
        // The map lookup returns null for an absent name, and Optional turns that into the
        // exception; the message uses the project's string form, not only its key.
        return Optional.ofNullable(project.getRoles().get(role))
                .orElseThrow(() -> new RoleNotFoundException(String.format("Could not find role `%s` in project `%s`", role, project)));
    }
}
