/*
 * Keeps every global role as one JSON document in platform configuration under PROJECTS_ROLES_KEY.
 * Reads fetch and parse that document on each call. Writes go through updateRolesConfig, which
 * hands the current JSON string to an applier (add, edit, delete, or a Project Admin environment
 * change) and stores the re-serialized result through an atomic configuration update. Public
 * create, edit and delete validate first, then write, and publish a RoleChangeEvent only when
 * roles v2 is not enabled for the "default" project. Being @Primary, Spring picks this bean when
 * RolesService is injected without a qualifier.
 */
package org.jalrenor.access.server.service.projects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.RoleNotFoundException;
import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.ProjectLiteModal;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.environments.EnvironmentsService;
import org.jalrenor.access.server.service.environments.ProjectEnvChangeType;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigEntity;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigService;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.JsonUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Primary
@Slf4j
public class RolesServiceImpl implements RolesService {

    /**
     * Key of the single configuration entry that holds all global roles; every read and write in
     * this class goes through it.
     */
    public static final String PROJECTS_ROLES_KEY = "roles.v2.global.configuration";
    private static final String ROLES_NOT_FOUND_ERROR = "Roles not found";
    private final PlatformConfigService configService;
    private final JsonUtils jsonUtils;
    private final ApplicationEventPublisher eventPublisher;
    private final ProjectRepository projectRepository;
    private final ProjectRoleService projectRoleService;
    private final AccessInternalConfigurationService configurationService;
    private final EnvironmentsService environmentsService;
    private final ProjectV2EnabledEntitiesUtils enabledEntitiesUtils;

    public RolesServiceImpl(PlatformConfigService configService, ApplicationEventPublisher eventPublisher,
                            ProjectRepository projectRepository, ProjectRoleService projectRoleService,
                            AccessInternalConfigurationService configurationService,
                            EnvironmentsService environmentsService, ProjectV2EnabledEntitiesUtils enabledEntitiesUtils) {
        this.configService = configService;
        this.eventPublisher = eventPublisher;
        this.projectRepository = projectRepository;
        this.projectRoleService = projectRoleService;
        this.configurationService = configurationService;
        this.environmentsService = environmentsService;
        this.enabledEntitiesUtils = enabledEntitiesUtils;
        // The JSON helper is taken from the shared JsonUtils instance rather than injected, and is
        // used both to parse and to write the roles document.
        this.jsonUtils = JsonUtils.getInstance();
    }

    public RolesEntity getRoles() {
        return getRolesAnonymous();
    }

    @Override
    public RolesEntity getRolesAnonymous() {
        // The configuration is read and parsed on every call, so each call returns new entity
        // objects; a missing configuration entry ends in RoleNotFoundException.
        return configService.getConfigurationAnonymous(PROJECTS_ROLES_KEY)
                .map(PlatformConfigEntity::getConfig)
                .map(this::getRolesEntity)
                .orElseThrow(() -> new RoleNotFoundException(ROLES_NOT_FOUND_ERROR));
    }

    /**
     * Fetches a RoleEntity by name.
     *
     * @param roleName name of the role
     * @param isEnriched fetches projects associated with this role if true
     * @return Optional of role entity or empty if not found.
     */
    @Override
    public Optional<RoleEntity> getRoleAnonymous(String roleName, boolean isEnriched) {
        // Names are compared ignoring case, so "project admin" finds "Project Admin"; if several
        // roles match, the first in stored order wins.
        Optional<RoleEntity> role = getRolesAnonymous().getRoles().stream()
                .filter(roleEntity -> roleName.equalsIgnoreCase(roleEntity.getName())).findFirst();
        if (isEnriched && role.isPresent()) {
            // Enrichment sets projects only on the freshly parsed entity and is never written back
            // to configuration.
            role.get().setUsedInProjects(fetchProjectsUsingRole(roleName));
        }
        return role;
    }

    /**
     * Loads every project and returns the name and key of each one where at least one user or
     * group has roleName in its role list; cost grows with the number of projects and members.
     */
    public List<ProjectLiteModal> fetchProjectsUsingRole(String roleName) {
        List<ProjectLiteModal> projects = new ArrayList<>();
        // get all projects and check whether any of their users or groups has the role assigned
        projectRepository.getAll(projectEntity -> true).forEach(projectEntity -> {
            if (Stream.of(projectEntity.getUsers().values(), projectEntity.getGroups().values())
                    .flatMap(Collection::stream)
                    .anyMatch(member -> member.getRoles().contains(roleName))) {
                projects.add(ProjectLiteModal.builder().name(projectEntity.getName()).projectKey(projectEntity.getProjectKey()).build());
            }
        });
        return projects;
    }

    /**
     * Adds a new custom role to the existing list of roles.
     *
     * @param roleEntity The role object to be added.
     * @return The added role object.
     */
    public RoleEntity createRole(RoleEntity roleEntity) {
        log.debug("Creating role '{}' of type '{}'", roleEntity.getName(), roleEntity.getType());
        // The project-scope name check runs first, then shape validation against the default
        // project's allowed environments; the limit and duplicate checks run later inside the
        // atomic update.
        validateRoleNameExistenceProjectScope(roleEntity.getName());
        RolesValidator.validateAddRole(
                roleEntity, environmentsService.getAllowedEnvIdMap("default"), RoleType.CUSTOM_GLOBAL);
        // false selects the add path of upsertRole.
        updateRolesConfig(config -> upsertRole(roleEntity, config, false));
        // Events go out only when roles v2 is off for "default"; the storage-backed service
        // publishes only when it is on, so for a given setting just one of the two emits.
        if (!isEntityV2Enabled("default")) {
            eventPublisher.publishEvent(RoleChangeEvent.builder()
                    .roleName(roleEntity.getName())
                    .role(roleEntity)
                    .type(RoleChangeType.ADD)
                    .isV2Only(enabledEntitiesUtils.isV2Only())
                    .build());
        }
        return roleEntity;
    }

    /**
     * Checks that the role name is not already used by a role of any non-default project.
     *
     * @param roleName The role name to be added.
     */
    private void validateRoleNameExistenceProjectScope(String roleName) {
        // Every project key except "default" is checked, and role names are compared exactly
        // (case-sensitive) with Objects.equals; the first clash throws AlreadyExistsException and
        // stops the scan.
        projectRepository.getAllProjectKeys().stream()
                .filter(key -> !key.equals("default"))
                .forEach(key -> {
                    if (projectRoleService.getProjectRoles(key).getRoles().stream()
                            .anyMatch(role -> Objects.equals(role.getName(), roleName))) {
                        throw new AlreadyExistsException(
                                String.format("Role `%s` already exists and cannot be added", roleName));
                    }});
    }

    /**
     * Parses the roles configuration.
     * <p>
     * If the roles are not found, a RoleNotFoundException is thrown.
     *
     * @return The roles entity.
     */
    private RolesEntity getRolesEntity(String currentConfig) {
        // The whole document is turned into one RolesEntity; callers change its role list in place
        // and write it back whole.
        return Optional.of(jsonUtils.readValue(currentConfig, RolesEntity.class))
                .orElseThrow(() -> new RoleNotFoundException(ROLES_NOT_FOUND_ERROR));
    }

    /**
     * Upserts a role into the existing configuration.
     *
     * @param roleEntity    The role object to be upserted.
     * @param config        The current configuration.
     * @param isUpdateRole  Whether the role is to be updated (if false, adds the role to the list).
     * @return The updated roles entity.
     */
    private RolesEntity upsertRole(RoleEntity roleEntity, String config, boolean isUpdateRole) {
        // Parses the config string passed in by updateRolesConfig, so the change applies to the
        // value being replaced, not to an earlier read.
        RolesEntity rolesEntity = getRolesEntity(config);
        if (isUpdateRole) {
            updateRole(roleEntity, rolesEntity.getRoles());
        } else {
            addRole(roleEntity, rolesEntity);
        }
        return rolesEntity;
    }

    private void addRole(RoleEntity roleEntity, RolesEntity rolesEntity) {
        // The limit is read on each call, and the size passed is the count before this role is
        // added; the duplicate check runs against the same parsed list.
        int globalRolesLimit = configurationService.getConfiguration().getGlobalRoleLimit();
        RolesValidator.validateGlobalRolesLimit(rolesEntity.getRoles().size(), globalRolesLimit);
        RolesValidator.validateNonExisting(roleEntity.getName(), rolesEntity.getRoles());
        // A role sent without environments is kept with an empty list, as the database keeps it.
        if (roleEntity.getEnvironmentActions() == null) {
            roleEntity.setEnvironmentActions(new ArrayList<>());
        }
        // Appended at the end, so roles keep insertion order in the stored JSON.
        rolesEntity.getRoles().add(roleEntity);
    }

    private void updateRole(RoleEntity roleEntity, List<RoleEntity> existingRoles) {
        // The validator returns the stored role that matches; changes are copied onto it, so
        // fields the request leaves out stay as stored.
        RoleEntity existingRole = RolesValidator.validateEditRole(roleEntity, existingRoles);
        Optional.ofNullable(roleEntity.getDescription()).ifPresent(existingRole::setDescription);
        Optional.ofNullable(roleEntity.getType()).ifPresent(existingRole::setType);
        // A null or empty environment list keeps the stored actions; for example an edit with
        // environmentActions set to [] leaves the role's environments unchanged, so this path
        // cannot clear them all.
        Optional.ofNullable(roleEntity.getEnvironmentActions()).filter(envs -> !CollectionUtils.isEmpty(envs)).ifPresent(existingRole::setEnvironmentActions);
    }

    private void updateRolesConfig(Function<String, RolesEntity> rolesChangeApplier) {
        // The applier gets the raw stored JSON and returns a RolesEntity, which is serialized to
        // become the new value.
        configService.atomicUpdateConfigurationAnonymous(PROJECTS_ROLES_KEY, config -> {
            // A blank configuration is rejected rather than treated as an empty role list, so the
            // roles document must be seeded before any create, edit, delete or environment change.
            if (StringUtils.isBlank(config)) {
                throw new IllegalStateException("Roles configuration is empty; consider populating roles config");
            }
            RolesEntity projectsEntity = rolesChangeApplier.apply(config);
            return jsonUtils.writeValueAsString(projectsEntity);
        });
    }

    /**
     * Edits a custom role in the role configuration.
     *
     * @param roleEntity The role to be edited.
     * @return The updated role entity.
     */
    public RoleEntity editRole(RoleEntity roleEntity) {
        return editRoleInternal(roleEntity);
    }

    /**
     * Environment changes only ever touch the Project Admin role, and they run through the same
     * atomic update as the other writes.
     */
    public void editRoleFromEnvChanged(String envId, ProjectEnvChangeType changeType) {
        updateRolesConfig(config -> applyEnvChangeToProjectAdmin(envId, changeType, config));
    }

    private RolesEntity applyEnvChangeToProjectAdmin(String envId, ProjectEnvChangeType changeType, String config) {
        RolesEntity rolesEntity = getRolesEntity(config);
        // Project Admin is found ignoring case; if it is absent, the whole update fails with
        // RoleNotFoundException.
        RoleEntity role = rolesEntity.getRoles().stream()
                .filter(r -> "Project Admin".equalsIgnoreCase(r.getName()))
                .findFirst()
                .orElseThrow(() -> new RoleNotFoundException(String.format("Could not find role `%s` configuration",
                        "Project Admin")));

        // A null list is replaced so the add and remove steps below can work on it.
        if (role.getEnvironmentActions() == null) {
            role.setEnvironmentActions(new ArrayList<>());
        }

        // ADD appends an entry with the canned Project Admin mask and bit set minus manage-roles,
        // but only if no entry has that environment id, so a repeated ADD does nothing; any other
        // change type removes every entry with that id.
        if (changeType == ProjectEnvChangeType.ADD) {
            if (role.getEnvironmentActions().stream()
                    .noneMatch(e -> envId.equals(e.getId()))) {
                role.getEnvironmentActions().add(EnvironmentRoleEntity.builder()
                        .id(envId)
                        .mask(CannedRoles.getProjectAdminMaskWithoutManageRoles())
                        .bitSetActions(CannedRoles.getProjectAdminBitSetWithoutManageRoles())
                        .build());
            }
        } else {
            role.getEnvironmentActions().removeIf(e -> envId.equals(e.getId()));
        }
        return rolesEntity;
    }

    /**
     * Internal method to edit a custom role in the role configuration.
     *
     * @param roleEntity The role to be edited.
     * @return The updated role entity.
     */
    private RoleEntity editRoleInternal(RoleEntity roleEntity) {
        log.debug("Editing role '{}' of type '{}'", roleEntity.getName(), roleEntity.getType());
        // This validation checks the request against the default project's environments before
        // writing; a second validateEditRole inside the update finds the stored role.
        RolesValidator.validateEditRole(roleEntity, environmentsService.getAllowedEnvIdMap("default"));
        // true selects the edit path of upsertRole.
        updateRolesConfig(config -> upsertRole(roleEntity, config, true));
        if (!isEntityV2Enabled("default")) {
            eventPublisher.publishEvent(RoleChangeEvent.builder()
                    .roleName(roleEntity.getName())
                    .role(roleEntity)
                    .type(RoleChangeType.EDIT)
                    .build());
        }
        return roleEntity;
    }

    /**
     * Deletes a role from the custom role configuration.
     *
     * @param roleName The name of the role to be deleted.
     */
    public void deleteRole(String roleName) {
        // Blank names are rejected before the configuration is read.
        ArgUtils.requireNonBlank(roleName, "Invalid role: name is undefined");
        log.debug("Deleting role '{}'", roleName);
        // Calls the private two-argument overload, which runs inside the atomic update.
        updateRolesConfig(config -> deleteRole(roleName, config));
        if (!isEntityV2Enabled("default")) {
            eventPublisher.publishEvent(RoleChangeEvent.builder()
                    .roleName(roleName)
                    .type(RoleChangeType.REMOVE)
                    .isV2Only(enabledEntitiesUtils.isV2Only())
                    .build());
        }
    }


    /**
     * Not supported in projects v1.
     */
    public List<ProjectLiteModal> getProjectsForRole(String roleKey, long limit, boolean descendingOrder, String cursor) {
        // Always throws, whatever the arguments.
        throw new UnsupportedOperationException("This method is not supported in projects v1, please upgrade configuration to use v2 instead");
    }

    private RolesEntity deleteRole(String roleName, String config) {
        RolesEntity rolesEntity = getRolesEntity(config);
        // The validator gets every project so it can judge whether the role may go, and returns
        // the list entry that is then removed.
        RoleEntity roleEntity = RolesValidator.validateDeleteGlobalRole(
                roleName, rolesEntity.getRoles(), projectRepository.getAll(projectEntity -> true));
        rolesEntity.getRoles().remove(roleEntity);
        return rolesEntity;
    }

    /**
     * Both role services decide through this same check on ProjectV2EnabledEntitiesUtils.
     */
    public boolean isEntityV2Enabled(String projectKey) {
        return enabledEntitiesUtils.isRolesV2Enabled(projectKey);
    }
}
