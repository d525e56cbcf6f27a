/*
 * Role operations backed by RolesStorageService, with RolesMapper converting between stored
 * RoleModel and RoleEntity in both directions. Reads map storage results directly, and enrichment
 * pulls one page of projects that use the role. Create, edit and delete validate, then persist,
 * then (only when roles v2 is enabled for the "default" project) publish a RoleChangeEvent and a
 * SecurityChanges event carrying an old/new diff. Create and delete also record adoption tracking.
 */
package org.jalrenor.access.server.service.projects;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.RoleNotFoundException;
import org.jalrenor.access.server.model.DiffFunctionsImpl;
import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.model.project.ProjectLiteModal;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.RolesStorageService;
import org.jalrenor.access.server.service.db.mappers.RolesMapper;
import org.jalrenor.access.server.service.environments.EnvironmentServiceV2;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.access.util.DiffUtils;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class RolesServiceV2Impl implements RolesService {

    private final RolesStorageService storage;
    private final EnvironmentServiceV2 environmentServiceV2;
    private final AccessInternalConfigurationService configurationService;
    private final ApplicationEventPublisher eventPublisher;
    private final ProjectFeatureAdoption projectFeatureAdoption;
    private final RolesMapper mapper;
    private final DiffFunctions diffFunctions = new DiffFunctionsImpl();
    private final ProjectV2EnabledEntitiesUtils enabledEntitiesUtils;

    public RolesServiceV2Impl(RolesStorageService storage, EnvironmentServiceV2 environmentServiceV2, AccessInternalConfigurationService configurationService, ApplicationEventPublisher eventPublisher, ProjectFeatureAdoption projectFeatureAdoption, RolesMapper mapper, ProjectV2EnabledEntitiesUtils enabledEntitiesUtils) {
        this.storage = storage;
        this.environmentServiceV2 = environmentServiceV2;
        this.configurationService = configurationService;
        this.eventPublisher = eventPublisher;
        this.projectFeatureAdoption = projectFeatureAdoption;
        this.mapper = mapper;
        this.enabledEntitiesUtils = enabledEntitiesUtils;
    }


    public RolesEntity getRoles() {
        return getRolesAnonymous();
    }

    @Override
    public RolesEntity getRolesAnonymous() {
        // Loads every global role and maps it; Stream.toList gives an unmodifiable list, so
        // callers cannot add to it.
        return RolesEntity.builder().roles(storage.findAllGlobalRoles().stream().map(mapper::toEntity).toList()).build();
    }

    @Override
    public Optional<RoleEntity> getRoleAnonymous(String roleName, boolean isEnriched) {
        var role = storage.findGlobalRoleByName(roleName);
        var roleEntity = role.map(mapper::toEntity);
        if (isEnriched && roleEntity.isPresent()) {
            // Enrichment fetches only the first page: up to 10 projects, in ascending order, with
            // no cursor.
            roleEntity.get().setUsedInProjects(
                    this.getProjectsForRole(roleName, 10, false, null));
        }
        return roleEntity;

    }

    public RoleEntity createRole(RoleEntity roleEntity) {
        log.debug("Creating role '{}' of type '{}'", roleEntity.getName(), roleEntity.getType());
        // Existence is checked with findByName rather than the global-only lookup, and any match
        // blocks creation.
        if (!storage.findByName(roleEntity.getName()).isEmpty()) {
            throw new AlreadyExistsException("Role already exists");
        }
        // Validate global role limit
        RolesEntity roles = getRoles();
        // All global roles are loaded just to count them; the count is taken before the new role
        // is stored.
        int globalRolesLimit = configurationService.getConfiguration().getGlobalRoleLimit();
        RolesValidator.validateGlobalRolesLimit(roles.getRoles().size(), globalRolesLimit);
        RolesValidator.validateAddRole(
                roleEntity, environmentServiceV2.getAllowedEnvIdMap("default"), RoleType.CUSTOM_GLOBAL);
        // Besides the shared add validation, the role's Project Admin action is checked before
        // anything is written.
        RolesValidator.validateProjectAdminAction(roleEntity);

        RoleModel roleModel = mapper.toModel(roleEntity);
        // Storage runs before any event, so if it fails nothing is published or tracked.
        storage.createGlobal(roleModel);
        // When roles v2 is off for "default", the role is stored with no event and no adoption
        // tracking.
        if (isEntityV2Enabled("default")) {
            eventPublisher.publishEvent(RoleChangeEvent.builder()
                    .roleName(roleEntity.getName())
                    .role(roleEntity)
                    .type(RoleChangeType.ADD)
                    .isV2Only(enabledEntitiesUtils.isV2Only())
                    .build());
            publishSecurityChange(SecurityChangeType.add, null, roleEntity);
            projectFeatureAdoption.trackAdoptionIncrease(ProjectEntityType.ROLE, "roles", true, "default", "create");
        }
        return roleEntity;
    }

    public RoleEntity editRole(RoleEntity roleEntity) {
        log.debug("Editing role '{}' of type '{}'", roleEntity.getName(), roleEntity.getType());
        RolesValidator.validateEditRole(roleEntity, environmentServiceV2.getAllowedEnvIdMap("default"));
        RolesValidator.validateProjectAdminAction(roleEntity);

        // The stored role is fetched and mapped; if it is missing, RoleNotFoundException is thrown
        // before any write.
        RoleEntity existingRole = mapper.toEntity(
                storage.findGlobalRoleByName(roleEntity.getName()).orElseThrow(
                        () -> new RoleNotFoundException(String.format("Could not find role `%s` configuration", roleEntity.getName()))));
        // Request fields are merged onto the fetched entity, and that same object becomes the
        // model to save.
        RoleEntity roleToEdit = updateRoleEntity(roleEntity, existingRole);
        RoleModel roleToEditModel = mapper.toModel(roleToEdit);
        // What storage returns, not the request, is mapped, published and returned to the caller.
        RoleModel updatedRoleModel = storage.updateGlobal(roleToEditModel);
        RoleEntity updatedRoleEntity = mapper.toEntity(updatedRoleModel);
        if (isEntityV2Enabled("default")) {
            eventPublisher.publishEvent(RoleChangeEvent.builder()
                    .roleName(roleEntity.getName())
                    .role(updatedRoleEntity)
                    .type(RoleChangeType.EDIT)
                    .isV2Only(enabledEntitiesUtils.isV2Only())
                    .build());
            publishSecurityChange(SecurityChangeType.update, existingRole, updatedRoleEntity);
        }
        return updatedRoleEntity;
    }

    public List<ProjectLiteModal> getProjectsForRole(String roleName, long limit, boolean descendingOrder, String cursor) {
        ProjectRoleRequest request = new ProjectRoleRequest(roleName, cursor, limit, descendingOrder);
        var projects = storage.findPaginatedByRoleKey(request);
        log.debug("Role {} is assigned to projects: {}", roleName, projects);
        return projects;
    }

    private RoleEntity updateRoleEntity(RoleEntity roleEntity, RoleEntity existingRole) {
        // Validates the request against a one-element list holding just the stored role.
        RolesValidator.validateEditRole(roleEntity, List.of(existingRole));
        Optional.ofNullable(roleEntity.getDescription()).ifPresent(existingRole::setDescription);
        Optional.ofNullable(roleEntity.getType()).ifPresent(existingRole::setType);
        // A null or empty environment list keeps the stored actions, so an edit cannot clear all
        // environments.
        Optional.ofNullable(roleEntity.getEnvironmentActions()).filter(envs -> !CollectionUtils.isEmpty(envs)).ifPresent(existingRole::setEnvironmentActions);
        return existingRole;
    }

    public void deleteRole(String roleName) {
        ArgUtils.requireNonBlank(roleName, "Invalid role: name is undefined");
        log.debug("Deleting role '{}'", roleName);
        // The role must exist before its type is checked; a missing name gives
        // RoleNotFoundException.
        RoleModel roleToDelete = storage.findGlobalRoleByName(roleName)
                .orElseThrow(() -> new RoleNotFoundException("Could not find role with name: `%s`".formatted(roleName)));
        // Only CUSTOM and CUSTOM_GLOBAL roles can be deleted; any other type fails here, before
        // storage is touched.
        ArgUtils.requireSatisfies(roleToDelete.getType(), (type) -> RoleType.CUSTOM.equals(type) || RoleType.CUSTOM_GLOBAL.equals(type),
                String.format("Cannot remove role type `%s`", roleToDelete.getType()));
        storage.deleteGlobal(roleName);
        if (isEntityV2Enabled("default")) {
            eventPublisher.publishEvent(RoleChangeEvent.builder()
                    .roleName(roleName)
                    .type(RoleChangeType.REMOVE)
                    .isV2Only(enabledEntitiesUtils.isV2Only())
                    .build());
            // The security event carries the role as it was read before deletion.
            publishSecurityChange(SecurityChangeType.delete, mapper.toEntity(roleToDelete), null);
            projectFeatureAdoption.trackAdoptionDecrease(ProjectEntityType.ROLE, "roles", true, "default", "delete");
        }
    }

    public boolean isEntityV2Enabled(String projectKey) {
        return enabledEntitiesUtils.isRolesV2Enabled(projectKey);
    }

    private void publishSecurityChange(SecurityChangeType changeType, RoleEntity oldEntity, RoleEntity entity) {
        // Both sides are mapped with project key "default"; as called here, create passes no old
        // entity and delete passes no new one.
        RoleModel oldModel = mapper.toModel(oldEntity, "default");
        RoleModel newModel = mapper.toModel(entity, "default");
        // For delete the payload is the old model, since nothing new exists; add and update send
        // the new model.
        var entityToSend = SecurityChangeType.delete == changeType ? oldModel : newModel;
        eventPublisher.publishEvent(
                new SecurityChanges(List.of(
                        new SecurityChange(SecurityEntityType.roles, changeType, oldModel, entityToSend,
                                DiffUtils.getDataDiff(oldModel, newModel))
                ))
        );
    }
}
