package org.jalrenor.access.server.service.projects;

import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.RoleNotFoundException;
import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.db.RolesStorageService;
import org.jalrenor.access.server.service.db.mappers.RolesMapper;
import org.jalrenor.access.server.service.environments.EnvironmentServiceV2;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.springframework.stereotype.Service;

/**
 * Each role is stored per project in RolesStorageService. Every write publishes a configuration
 * change. Create, updateProjectRole and removeRole also publish a security change.
 */
@Slf4j
@Service
public class ProjectRoleServiceV2 {
    private final RolesStorageService rolesStorageService;
    private final EnvironmentServiceV2 environmentsService;
    private final InternalConfigurationServicePool configurationServicePool;
    private final RolesMapper mapper;
    private final ProjectsV2ConfigChangeDispatcher configChangeDispatcher;
    private final ProjectsV2SecurityChangeDispatcher<RoleModel> securityChangeDispatcher;
    private final ProjectFeatureAdoption projectFeatureAdoption;

    public ProjectRoleServiceV2(RolesStorageService rolesStorageService,
                                EnvironmentServiceV2 environmentsService,
                                InternalConfigurationServicePool configurationServicePool,
                                RolesMapper mapper,
                                ProjectsV2ConfigChangeDispatcher configChangeDispatcher,
                                ProjectsV2SecurityChangeDispatcher<RoleModel> securityChangeDispatcher,
                                ProjectFeatureAdoption projectFeatureAdoption) {
        this.rolesStorageService = rolesStorageService;
        this.environmentsService = environmentsService;
        this.configurationServicePool = configurationServicePool;
        this.mapper = mapper;
        this.configChangeDispatcher = configChangeDispatcher;
        this.securityChangeDispatcher = securityChangeDispatcher;
        this.projectFeatureAdoption = projectFeatureAdoption;
    }

    /**
     * Insert a new project custom role
     * @param projectKey Project key to insert the role to
     * @param role Role to insert
     * @return Saved role with server-side generated fields, if any.
     */
    RoleEntity insertProjectRole(String projectKey, RoleEntity role) {
        // Which environments are allowed depends on the role name: "Project Admin" may use every
        // environment of the project. The "default" project key is matched ignoring case, as in
        // the V1 service.
        return createRole(projectKey, role, getAllowedEnvIdMap(projectKey, role),
                (roleEntity, allowedEnvIdMap) -> RolesValidator.validateAddRole(roleEntity, allowedEnvIdMap,
                        "default".equalsIgnoreCase(projectKey) ? RoleType.CUSTOM_GLOBAL : RoleType.CUSTOM));
    }

    /**
     * Get all roles for a specific project
     * @param projectKey Project key to get roles from
     * @return RolesEntity containing merged roles (project + default roles); on duplicate names a default-scoped role is preferred
     */
    RolesEntity getProjectRoles(String projectKey) {
        // Get both project-specific and default roles, merging duplicates by name
        Map<String, RoleModel> mergedRoles = rolesStorageService.findAllByProjectKey(projectKey, true)
                .stream()
                .collect(Collectors.toMap(
                        RoleModel::getName,
                        Function.identity(),
                        (existing, replacement) -> {
                            // Duplicates indicate database inconsistency
                            log.warn("Duplicate role '{}' found. Using default role (created: {} vs {} and project {} vs {}). " +
                                            "This indicates database inconsistency that should be investigated.",
                                    existing.getName(), existing.getCreated(), replacement.getCreated(),
                                    existing.getProjectKey(), replacement.getProjectKey());

                            // Keep the existing role if it is default-scoped, otherwise take the replacement
                            if ("default".equals(existing.getProjectKey())) {
                                // This "default" check is case-sensitive, unlike the one in
                                // insertProjectRole.
                                return existing;
                            }
                            // When neither duplicate belongs to "default", the one that comes
                            // later in the storage result wins.
                            return replacement;
                        }
                ));

        // Collectors.toMap promises no order, so the order of the returned roles list is not
        // defined.
        return RolesEntity.builder()
                .roles(mergedRoles.values().stream()
                        .map(mapper::toEntity)
                        .toList())
                .build();
    }

    /**
     * Get a specific role in a project
     * @param projectKey Project key to get the role from
     * @param role Name of the role to get
     * @return RoleEntity if found, otherwise throws NotFoundException
     */
    RoleEntity getProjectRole(String projectKey, String role) {
        // Looks up by role name within projectKey. A missing role throws NotFoundException, while
        // validateRoleForDeletion throws RoleNotFoundException.
        return mapper.toEntity(rolesStorageService.findByNameAndProjectKey(role, projectKey).orElseThrow(() -> new NotFoundException(String.format("Role %s not found", role))));
    }

    /**
     * Get role actions bitsets for all roles with the same name across different projects.
     * @param projectRole The name of the role to search for across all projects
     * @return Map of projects to role actions bitsets for the given role name
     */
    Map<String, BitSet> getProjectRoleBitSetActionsMap(String projectRole) {
        return rolesStorageService.findProjectRolesByName(projectRole);
    }

    /**
     * Update an existing role
     * @param projectKey Project key to update the role in
     * @param role RoleEntity containing updated role information
     * @return Updated RoleEntity with server-side generated fields, if any.
     */
    RoleEntity updateProjectRole(String projectKey, RoleEntity role) {
        // Read before the update so the security change carries the old state. An unknown role
        // throws here, before any validation or write.
        RoleEntity existingRole = getProjectRole(projectKey, role.getName());
        RoleEntity updated = updateRole(projectKey, role, getAllowedEnvIdMap(projectKey, role), RolesValidator::validateEditProjectRole);
        // The security change for an edit is published here, not in updateRole. It pairs the old
        // role with the role as stored.
        publishSecurityChange(SecurityChangeType.update, existingRole, updated, projectKey);
        return updated;
    }

    /**
     * Get allowed environment ID map for a project, considering role type
     * @param projectKey Project key to get allowed environments for
     * @param role RoleEntity containing role information
     * @return Map of environment IDs to names allowed for the project
     */
    private Map<String, String> getAllowedEnvIdMap(String projectKey, RoleEntity role) {
        // For Project Admin roles, use all environments returned for the project
        // For other roles, use only the allowed environments of the project
        return CannedRoles.PROJECT_ADMIN.getName().equals(role.getName())
                ? environmentsService.getEnvironments(projectKey).stream()
                    .collect(Collectors.toMap(EnvironmentEntity::getId, EnvironmentEntity::getName))
                : environmentsService.getAllowedEnvIdMap(projectKey);
    }

    /**
     * Validate if a role can be deleted from the given project.
     * @param role Role name to validate for deletion
     * @param projectKey Project key context
     * @throws RoleNotFoundException if role does not exist
     * @throws ForbiddenException if role is not a custom role
     */
    RoleModel validateRoleForDeletion(String role, String projectKey) {
        RoleModel roleModel = rolesStorageService.findByNameAndProjectKey(role, projectKey)
                .orElseThrow(() -> new RoleNotFoundException(String.format("Could not find role `%s` in project `%s`", role, projectKey)));

        // Only custom roles can be deleted via the project roles scope
        if (!RoleType.CUSTOM.equals(roleModel.getType())) {
            // The check is an exact match on CUSTOM, so CUSTOM_GLOBAL roles are rejected as well.
            throw new ForbiddenException(String.format("Cannot remove role `%s` of type `%s` via the project roles scope", role, roleModel.getType()));
        }

        // The returned model is what removeRole takes, so callers validate first and then remove.
        return roleModel;
    }

    /**
     * Remove a role from a specific project
     * @param roleModel The RoleModel to remove from the project
     * @param projectKey Project key to remove the role from
     */
    void removeRole(RoleModel roleModel, String projectKey) {
        // Deletes by name and projectKey. Notifications and adoption tracking follow only if the
        // delete returns normally.
        rolesStorageService.delete(roleModel.getName(), projectKey);
        // Convert RoleModel to RoleEntity before notifying other components
        RoleEntity roleEntity = mapper.toEntity(roleModel);
        publishConfigurationChange(projectKey, ProjectConfigChangeType.REMOVE, Set.of(roleModel.getName()));
        // A delete is sent as the old role with no new role.
        publishSecurityChange(SecurityChangeType.delete, roleEntity, null, projectKey);
        projectFeatureAdoption.trackAdoptionDecrease(ProjectEntityType.ROLE, "roles", true, projectKey, "delete");
    }

    /**
     * Create a new role in the specified project
     * @param projectKey Project key to create the role in
     * @param role RoleEntity to create
     * @param allowedEnvIdMap Map of environment IDs to names allowed for the project
     * @param roleValidator Validator for the role before creation
     * @return RoleEntity with server-side generated fields, if any.
     */
    private RoleEntity createRole(String projectKey, RoleEntity role, Map<String, String> allowedEnvIdMap, BiConsumer<RoleEntity, Map<String, String>> roleValidator) {
        // Validate role before creation
        roleValidator.accept(role, allowedEnvIdMap);
        // Validate role constraints within the project context
        assertValidRole(rolesStorageService.findAllByProjectKey(projectKey, true).stream().map(mapper::toEntity).toList(), role, RoleChangeType.ADD);
        // Convert to RoleModel and save to storage
        RoleModel roleModel = mapper.toModel(role);
        // The configuration change uses the name of the stored role.
        RoleModel created = rolesStorageService.create(roleModel, projectKey);
        // Notify other components of the change
        publishConfigurationChange(projectKey, ProjectConfigChangeType.UPSERT, Set.of(created.getName()));
        // The security change carries the requested role, not the model returned by storage.
        publishSecurityChange(SecurityChangeType.add, null, role, projectKey);
        projectFeatureAdoption.trackAdoptionIncrease(ProjectEntityType.ROLE, "roles", true, projectKey, "create");
        // Convert back to RoleEntity for response
        return mapper.toEntity(created);
    }

    /**
     * Update an existing role in the specified project
     * @param projectKey Project key to update the role in
     * @param role RoleEntity containing updated role information
     * @param allowedEnvIdMap Map of environment IDs to names allowed for the project
     * @param roleValidator Validator for the role before update
     * @return Updated RoleEntity with server-side generated fields, if any.
     */
    private RoleEntity updateRole(String projectKey, RoleEntity role, Map<String, String> allowedEnvIdMap, BiConsumer<RoleEntity, Map<String, String>> roleValidator) {
        // Validate role before update using the provided validator
        roleValidator.accept(role, allowedEnvIdMap);
        // Validate role constraints within the project context
        assertValidRole(rolesStorageService.findAllByProjectKey(projectKey, true).stream().map(mapper::toEntity).toList(), role, RoleChangeType.EDIT);
        // Convert to RoleModel and update in storage
        RoleModel roleModel = mapper.toModel(role);
        RoleModel updatedRoleModel = rolesStorageService.update(roleModel, projectKey);
        // Convert the updated RoleModel back to RoleEntity
        RoleEntity updatedRoleEntity = mapper.toEntity(updatedRoleModel);
        // Notify other components of the change
        publishConfigurationChange(projectKey, ProjectConfigChangeType.UPSERT, Set.of(role.getName()));
        // No security change is published here; updateProjectRole publishes it.
        return updatedRoleEntity;
    }

    /**
     * Validate role constraints within the given list of roles
     * @param roles List of existing roles to validate against
     * @param role Role to validate
     * @param changeType Change type indicating if the role is being added or edited
     */
    private void assertValidRole(List<RoleEntity> roles, RoleEntity role, RoleChangeType changeType) {
        // The roles list comes from findAllByProjectKey(projectKey, true), the same call
        // getProjectRoles lists. Name clashes and the role limit are therefore checked against
        // that whole set.
        if (changeType == RoleChangeType.ADD) {
            RolesValidator.validateNonExisting(role.getName(), roles);
            if (role.getType().equals(RoleType.CUSTOM)) {
                // The limit is read from the pool's internal configuration on every call, so a
                // configuration change applies to the next insert.
                RolesValidator.validateNumberOfRoles(roles, configurationServicePool.getInternalConfigurationService().getConfiguration().getProject().getRoleLimit());
            }
        }
        if (changeType == RoleChangeType.EDIT) {
            RolesValidator.validateEditRole(role, roles);
        }
    }

    /**
     * Publish a role configuration change for a specific project
     * @param projectKey Context project key
     * @param changeType Type of configuration change
     * @param data Role names to include in the change
     */
    private void publishConfigurationChange(String projectKey, ProjectConfigChangeType changeType, Set<String> data) {
        configChangeDispatcher.publishConfigurationChange(projectKey, changeType, ProjectEntityType.ROLE, data);
    }

    /**
     * Publish a role security change for a specific project
     * @param changeType Type of security change (add, update, delete)
     * @param oldEntity Previous state of the entity (null for inserts)
     * @param entity Current state of the entity (null for deletes)
     * @param projectKey Context project key
     */
    private void publishSecurityChange(SecurityChangeType changeType, RoleEntity oldEntity, RoleEntity entity, String projectKey) {
        // Convert entities to models using context-aware mapping
        RoleModel oldModel = mapper.toModel(oldEntity, projectKey);
        // Either entity may be null: adds pass no old role and deletes pass no new one.
        RoleModel newModel = mapper.toModel(entity, projectKey);

        securityChangeDispatcher.notifyOnSecurityChange(SecurityEntityType.roles, changeType, oldModel, newModel, projectKey, RoleModel::getName);
    }
}
