package org.jalrenor.access.server.service.projects;

import com.google.common.collect.Maps;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.RoleNotFoundException;
import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.environments.EnvironmentsService;
import org.jalrenor.access.server.service.environments.ProjectEnvChangeType;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Roles are stored in the project's roles map, keyed by role name. Every write goes through
 * repository.updateProject with a callback that changes the project and returns it.
 */
@Slf4j
@Service
public class ProjectRoleService {
    private final ProjectRepository repository;
    private final AccessInternalConfigurationService configurationService;
    private final EnvironmentsService environmentsService;

    public ProjectRoleService(ProjectRepository repository, AccessInternalConfigurationService configurationService, EnvironmentsService environmentsService) {
        this.repository = repository;
        this.configurationService = configurationService;
        this.environmentsService = environmentsService;
    }

    /**
     * Insert a new project custom role
     * @param projectKey Project key to insert the role to
     * @param role Role to insert
     * @return Saved role with server-side generated fields, if any.
     */
    RoleEntity insertProjectRole(String projectKey, RoleEntity role) {
        // Roles added to the "default" project (matched ignoring case) are validated as
        // CUSTOM_GLOBAL; every other project validates them as CUSTOM. Both the environment map
        // lookup and this validation happen before the project update.
        return upsertRole(projectKey, role, RoleChangeType.ADD, environmentsService.getAllowedEnvIdMap(projectKey),
                (roleEntity, allowedEnvIdMap) -> RolesValidator.validateAddRole(roleEntity, allowedEnvIdMap, "default".equalsIgnoreCase(projectKey) ? RoleType.CUSTOM_GLOBAL : RoleType.CUSTOM));
    }

    /**
     * Insert a global role to a project, without role validation.
     * @param projectKey Project key to insert the global role
     * @param role Role to insert
     * @return Saved role with server-side generated fields, if any.
     */
    RoleEntity insertGlobalRole(String projectKey, RoleEntity role) {
        // This validator does nothing. Global roles still get the existence and limit checks in
        // assertValidRole inside the update.
        return upsertRole(projectKey, role, RoleChangeType.ADD, environmentsService.getAllowedEnvIdMap(projectKey), (roleEntity, allowedEnvironments) -> {
        });
    }

    /**
     * Get roles of a project
     * @param projectKey Project key to get roles from
     * @return Roles of the project; the roles array is empty if no roles are defined.
     */
    RolesEntity getProjectRoles(String projectKey) {
        ProjectEntity projectEntity = repository.findProjectByKey(projectKey).orElseThrow(() -> new NotFoundException(String.format("Project `%s` not found", projectKey)));
        // A null roles map gives an empty RolesEntity and a warning, not an error. Only a missing
        // project throws.
        return Optional.ofNullable(projectEntity.getRoles()).map(roleMap -> {
            log.debug("Project `{}` roles `{}`", projectKey, projectEntity.getRoles().values());
            return RolesEntity.builder().roles(projectEntity.getRoles().values().stream().toList()).build();
        }).orElseGet(() -> {
            log.warn("Could not find project `{}` roles", projectKey);
            return RolesEntity.builder().build();
        });
    }

    /**
     * Get the project's role
     * @param projectKey Key of the project to get the roles from
     * @param role Name of the roles to get
     * @return Role of the project, or throws not found if the role does not exist
     */
    RoleEntity getProjectRole(String projectKey, String role) {
        ProjectEntity projectEntity = repository.findProjectByKey(projectKey).orElseThrow(() -> new NotFoundException(String.format("Project `%s` not found", projectKey)));
        // A null roles map is treated as empty, so a missing map and a missing role both end in
        // the same NotFoundException.
        Map<String, RoleEntity> roleEntityMap = Optional.ofNullable(projectEntity.getRoles()).orElse(Maps.newHashMap());
        RoleEntity roleEntity = roleEntityMap.get(role);
        if (roleEntity == null)
            throw new NotFoundException(String.format("Role %s not found", role));
        log.debug("Project `{}` role `{}`", projectKey, roleEntity);
        return roleEntity;
    }

    /**
     * Update a project scoped role.
     *
     * @param projectKey Project key to update the role in
     * @param role Role to update
     * @return Updated role
     */
    @SuppressWarnings("UnusedReturnValue")
    RoleEntity updateProjectRole(String projectKey, RoleEntity role) {
        // The request is checked with validateEditProjectRole here, then again with
        // validateEditRole against the stored roles inside the update.
        return upsertRole(projectKey, role, RoleChangeType.EDIT, environmentsService.getAllowedEnvIdMap(projectKey), RolesValidator::validateEditProjectRole);
    }

    /**
     * Update a global role via a project scope
     * @param projectKey Project key to update the role in
     * @param role Role to update
     * @return Updated role
     */
    RoleEntity updateGlobalRole(String projectKey, RoleEntity role) {
        return upsertRole(projectKey, role, RoleChangeType.EDIT, environmentsService.getAllowedEnvIdMap(projectKey), RolesValidator::validateEditRole);
    }

    /**
     * Add or remove environment from Project Admin role.
     *
     * @param projectKey Project key of the affected role
     * @param envId Environment id to add or remove
     * @param changeType Add or remove change type
     * @return The Project Admin role of the affected project.
     */
    RoleEntity updateProjectAdminEnvironment(String projectKey, String envId, ProjectEnvChangeType changeType) {
        ProjectEntity updatedProject = repository.updateProject(projectKey, project -> applyEnvChangeToProjectAdmin(project, envId, changeType));
        // Throws RoleNotFoundException if the stored project ends up with no roles map or no
        // "Project Admin" entry.
        return Optional.ofNullable(updatedProject.getRoles()).map(roles -> roles.get("Project Admin"))
                .orElseThrow(() -> new RoleNotFoundException(String.format("Could not find role `%s` in project `%s`", "Project Admin", projectKey)));
    }

    /**
     * Add or remove an environment from the Project Admin role.
     *
     * @param envId Environment id to add or remove
     * @param changeType Add or remove change type
     * @return Transformer applying the change to a project
     * */
    Function<ProjectEntity, ProjectEntity> projectAdminEnvChangeTransformer(String envId, ProjectEnvChangeType changeType) {
        // Applies the same change as updateProjectAdminEnvironment, but as a function. The caller
        // applies it to a project itself instead of through repository.updateProject here.
        return project -> applyEnvChangeToProjectAdmin(project, envId, changeType);
    }

    /**
     * Remove a project role
     * @param projectKey Project key to remove the role from
     * @param role Role name to remove
     */
    void removeRole(String projectKey, String role) {
        repository.updateProject(projectKey, projectEntity -> removeRole(projectEntity, role));
    }

    /**
     * Remove a project scoped role
     * @param projectKey Project key to remove the role from
     * @param role Role name to remove
     */
    void removeProjectScopedRole(String projectKey, String role) {
        repository.updateProject(projectKey, projectEntity -> removeProjectScopedRole(projectEntity, role));
    }

    /**
     * Update or insert a role into a project
     * @param projectKey Project key to upsert the role to
     * @param role Role to upsert
     * @param changeType Add or edit change type
     * @param allowedEnvIdMap Map of environment IDs to environment names which are allowed for the project
     * @param roleValidator Role validator to ensure the role is valid
     * @return The newly upserted role
     */
    private RoleEntity upsertRole(String projectKey, RoleEntity role, RoleChangeType changeType, Map<String, String> allowedEnvIdMap,
            BiConsumer<RoleEntity, Map<String, String>> roleValidator) {
        // Validate role before project update
        roleValidator.accept(role, allowedEnvIdMap);
        // Update project
        ProjectEntity updatedProject = repository.updateProject(projectKey, projectEntity -> upsertRole(projectEntity, role, changeType));
        // Return update project role
        return updatedProject.getRoles().get(role.getName());
    }

    @Nonnull
    private ProjectEntity upsertRole(ProjectEntity projectEntity, RoleEntity role, RoleChangeType changeType) {
        // This runs inside the update callback, so the duplicate-name and role-limit checks see
        // the stored project's roles, not what the caller saw.
        assertValidRole(projectEntity, role, changeType);
        // A project with no roles map gets a new one. setRoles stores it back so the put below is
        // kept.
        Map<String, RoleEntity> roles = projectEntity.getRoles() == null ? Maps.newHashMap() : projectEntity.getRoles();
        // A role sent without environments is kept with an empty list, as the database keeps it.
        if (role.getEnvironmentActions() == null) {
            role.setEnvironmentActions(new ArrayList<>());
        }
        // put replaces any role with the same name, so EDIT overwrites the whole stored role. ADD
        // relies on assertValidRole to reject a name that already exists.
        roles.put(role.getName(), role);
        projectEntity.setRoles(roles);
        return projectEntity;
    }

    @Nonnull
    private ProjectEntity applyEnvChangeToProjectAdmin(ProjectEntity projectEntity, String envId, ProjectEnvChangeType changeType) {
        // This throws inside the update callback, so a project without a "Project Admin" role is
        // left unmodified.
        if (CollectionUtils.isEmpty(projectEntity.getRoles()) || !projectEntity.getRoles().containsKey("Project Admin")) {
            throw new RoleNotFoundException(String.format("Could not find role `%s` in project `%s`", "Project Admin", projectEntity.getName()));
        }
        RoleEntity projectAdminRole = projectEntity.getRoles().get("Project Admin");
        // A null actions list is replaced with an empty mutable list so the add and removeIf below
        // can work on it.
        if (projectAdminRole.getEnvironmentActions() == null) {
            projectAdminRole.setEnvironmentActions(new ArrayList<>());
        }
        if (changeType == ProjectEnvChangeType.ADD) {
            // Adding an environment that is already present changes nothing, so repeating ADD is
            // harmless. A new entry gets the mask and bitset from CannedRoles.
            if (projectAdminRole.getEnvironmentActions().stream().noneMatch(e -> envId.equals(e.getId()))) {
                projectAdminRole.getEnvironmentActions().add(EnvironmentRoleEntity.builder()
                        .id(envId).mask(CannedRoles.getProjectAdminMaskWithoutManageRoles()).bitSetActions(CannedRoles.getProjectAdminBitSetWithoutManageRoles()).build());
            }
        } else {
            // Any change type other than ADD removes. Removing an environment that is not listed
            // leaves the list unchanged.
            projectAdminRole.getEnvironmentActions().removeIf(e -> envId.equals(e.getId()));
        }
        projectEntity.getRoles().put("Project Admin", projectAdminRole);
        return projectEntity;
    }

    /**
     * ADD requires a name not yet used and, for CUSTOM roles, room under the limit. EDIT is
     * checked by validateEditRole against the project's current roles.
     */
    private void assertValidRole(ProjectEntity projectEntity, RoleEntity role, RoleChangeType changeType) {
        Map<String, RoleEntity> roles = Optional.ofNullable(projectEntity.getRoles()).orElse(Maps.newHashMap());
        if (changeType == RoleChangeType.ADD) {
            RolesValidator.validateNonExisting(role.getName(), roles.values());
            // Only CUSTOM roles count against the configured project role limit; other role types
            // skip this check.
            if (role.getType().equals(RoleType.CUSTOM))
                RolesValidator.validateNumberOfRoles(roles.values(), configurationService.getConfiguration().getProject().getRoleLimit());
        }
        if (changeType == RoleChangeType.EDIT) {
            RolesValidator.validateEditRole(role, roles.values());
        }
    }

    @Nonnull
    private ProjectEntity removeRole(ProjectEntity projectEntity, String role) {
        // A null or empty roles map is reported as a missing role before the delete validator
        // runs.
        if (CollectionUtils.isEmpty(projectEntity.getRoles()))
            throw new RoleNotFoundException(String.format("Could not find role `%s` in project `%s`", role, projectEntity.getName()));
        RolesValidator.validateDeleteRole(role, projectEntity);
        projectEntity.getRoles().remove(role);
        return projectEntity;
    }

    @Nonnull
    private ProjectEntity removeProjectScopedRole(ProjectEntity projectEntity, String role) {
        // Same empty-map rule as removeRole. Here the project-scoped delete validator decides
        // whether the role may go.
        if (CollectionUtils.isEmpty(projectEntity.getRoles()))
            throw new RoleNotFoundException(String.format("Could not find role `%s` in project `%s`", role, projectEntity.getName()));
        RolesValidator.validateDeleteProjectScopedRole(role, projectEntity);
        projectEntity.getRoles().remove(role);
        return projectEntity;
    }
}
