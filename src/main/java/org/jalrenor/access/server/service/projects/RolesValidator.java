package org.jalrenor.access.server.service.projects;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.ResourceExhaustedException;
import org.jalrenor.access.server.exception.RoleNotFoundException;
import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.common.ArgUtils;
import org.springframework.util.CollectionUtils;

public class RolesValidator {
    /***
     * Denotes a set of Actions which should be permitted only to Project Admin
     */
    private static final List<RoleActions> adminActionOnly = List.of(
            RoleActions.MANAGE_MEMBERS, RoleActions.MANAGE_RESOURCES, RoleActions.TRIGGER_SECURITY);

    /**
     * Static helpers only; no instances.
     */
    private RolesValidator() {
    }

    public static void validateAddRole(RoleEntity roleEntity, Map<String, String> allowedEnvIdMap, RoleType expectedRoleType) {
        validateRole(roleEntity, allowedEnvIdMap);
        // The type is checked only after the shared validation, so name and environment errors
        // surface first.
        ArgUtils.requireSatisfies(roleEntity.getType(), expectedRoleType::equals,
                String.format("Invalid role: cannot create role with type `%s`", roleEntity.getType()));
    }

    /***
     * There are some validations that hold true irrespective of the role; see {@link RolesValidator#validateRole(RoleEntity, Map)}.
     * Besides those, the predefined {@code Viewer} role is handled specially: its {@code Environments} actions
     * must match the default {@code Viewer} actions (or one of the accepted variants of them) and cannot be edited.
     *
     * @param roleEntity        - User input
     * @param allowedEnvIdMap - Set of allowed environments from the project to which user is assigning the role
     */
    public static void validateEditRole(RoleEntity roleEntity, Map<String, String> allowedEnvIdMap) {
        validateRole(roleEntity, allowedEnvIdMap);
        // Only the predefined role named exactly "Viewer" gets the extra check on its environment
        // actions.
        if (Objects.equals(roleEntity.getName(), "Viewer")
                && Objects.equals(roleEntity.getType(), RoleType.PREDEFINED)) {
            validateViewerRole(roleEntity.getEnvironmentActions());
        }
    }

    private static void validateViewerRole(List<EnvironmentRoleEntity> environmentRoleEntities) {
        // The first environment entry of the canned Viewer role is the reference mask for every
        // environment of the edited role.
        BitSet mask = CannedRoles.DEFAULT_VIEWER.getEnvironmentActions().get(0).getBitSetActions();
        BitSet maskWithoutApplication;
        BitSet maskWithoutApplicationVersion;
        BitSet maskWithoutAppTrustPolicy;
        // Variants of the default Viewer mask that are still accepted, each missing one read permission
        if (mask == null) {
            maskWithoutApplication = new BitSet();
            maskWithoutApplicationVersion = new BitSet();
            maskWithoutAppTrustPolicy = new BitSet();
        } else {
            // Clones are needed because the clear calls below would otherwise change the canned
            // Viewer role's own BitSet.
            maskWithoutApplication = (BitSet) mask.clone();
            maskWithoutApplicationVersion = (BitSet) mask.clone();
            maskWithoutAppTrustPolicy = (BitSet) mask.clone();
        }
        // Bit positions are held as long and narrowed to int for BitSet.
        maskWithoutApplication.clear((int) RoleActions.READ_APPLICATION.getBitPosition());
        maskWithoutApplicationVersion.clear((int) RoleActions.READ_APPLICATION_VERSION.getBitPosition());
        maskWithoutAppTrustPolicy.clear((int) RoleActions.READ_APPTRUST_POLICY.getBitPosition());
        // True only when every environment matches an accepted mask. An empty environment list
        // passes, because allMatch on an empty stream is true.
        boolean isEnvModified = environmentRoleEntities.stream()
                .allMatch(filterIfMaskChanged(mask, maskWithoutApplication, maskWithoutApplicationVersion, maskWithoutAppTrustPolicy));
        if (!isEnvModified) {
            throw new IllegalArgumentException("Invalid edit operation: \"Viewer\" roles \"Actions\" cannot be edited");
        }
    }

    private static Predicate<EnvironmentRoleEntity> filterIfMaskChanged(
            BitSet mask, BitSet maskWithoutApplication, BitSet maskWithoutApplicationVersion, BitSet maskWithoutAppTrustPolicy) {
        // Cloned so the AND below leaves maskWithoutApplication unchanged; ANDing two masks that
        // each lack one bit gives the default mask without both READ_APPLICATION and
        // READ_APPLICATION_VERSION.
        BitSet maskWithoutApplicationAndVersion = (BitSet) maskWithoutApplication.clone();
        maskWithoutApplicationAndVersion.and(maskWithoutApplicationVersion);
        // Accepted per environment: the full default mask, the mask without application version,
        // the mask without both application and version, or the mask without the AppTrust policy
        // bit. Lacking only READ_APPLICATION matches none of these and is rejected.
        return environmentRoleEntity ->
                mask.equals(environmentRoleEntity.getBitSetActions()) ||
                        maskWithoutApplicationVersion.equals(environmentRoleEntity.getBitSetActions()) ||
                        maskWithoutApplicationAndVersion.equals(environmentRoleEntity.getBitSetActions()) ||
                        maskWithoutAppTrustPolicy.equals(environmentRoleEntity.getBitSetActions());
    }

    /***
     * Validates the edited project role and requires it to be of type {@link RoleType#CUSTOM}.
     * It should not be confused with {@link RolesValidator#validateEditRole(RoleEntity, Collection)}.
     *
     * @param roleEntity        - User input
     * @param allowedEnvIdMap - Set of allowed environments from the project to which user is assigning the role
     */
    public static void validateEditProjectRole(RoleEntity roleEntity, Map<String, String> allowedEnvIdMap) {
        validateRole(roleEntity, allowedEnvIdMap);
        // Project-scoped edits accept only CUSTOM roles.
        ArgUtils.requireSatisfies(roleEntity.getType(), RoleType.CUSTOM::equals, String.format("Invalid role: cannot edit role type `%s`", roleEntity.getType()));
    }

    public static void validateEditProjectAdminRole(RoleEntity roleEntity, Map<String, String> allowedEnvIdMap) {
        validateRole(roleEntity, allowedEnvIdMap);
        // This path accepts only ADMIN roles.
        ArgUtils.requireSatisfies(roleEntity.getType(), RoleType.ADMIN::equals,
                String.format("Invalid role: cannot edit role type `%s`", roleEntity.getType()));
    }

    public static RoleEntity validateEditRole(RoleEntity roleEntity, Collection<RoleEntity> existingRoles) {
        // Lookup runs first, so an unknown role fails with RoleNotFoundException before any other
        // check. The returned role is the stored one, not the input.
        RoleEntity roleToEdit = findRole(roleEntity.getName(), existingRoles);
        validateProjectAdminAction(roleEntity);
        // The type is compared with the stored role, so an edit can never change a role's type.
        ArgUtils.requireSatisfies(roleEntity.getType(),
                roleType -> Objects.equals(roleType, roleToEdit.getType()),
                String.format("Role type conflict. role type is not editable; current role type: %s, new role type: %s", roleToEdit.getType(), roleEntity.getType()));
        // PREDEFINED and ADMIN roles must keep their stored description; other types may change
        // it.
        if (roleEntity.getType() == RoleType.PREDEFINED) {
            assertRoleDescription(roleToEdit.getDescription(), roleEntity.getDescription());
        } else if (roleEntity.getType() == RoleType.ADMIN) {
            assertRoleDescription(roleToEdit.getDescription(), roleEntity.getDescription());
        }
        return roleToEdit;
    }

    /***
     * validates that the roleName can be safely deleted, which are of type {@link RoleType#CUSTOM} or
     * {@link RoleType#CUSTOM_GLOBAL}
     *
     * @param roleName    - Used as a search key to filter the out existing role that would be deleted
     * @param roles       - List of all the roles, used for validation
     * @param allProjects - To validate in case that the particular role is in use by any project
     */
    public static RoleEntity validateDeleteGlobalRole(String roleName, List<RoleEntity> roles, List<ProjectEntity> allProjects) {
        RoleEntity roleToDelete = validateDeleteRole(roleName, roles);
        for (ProjectEntity projectEntity : allProjects) {
            // Users and groups of every project are scanned, and the first project that still uses
            // the role stops the delete.
            validateNonInUsed(roleName, Stream.of(projectEntity.getUsers().values(), projectEntity.getGroups().values()).flatMap(Collection::stream).toList());
        }
        return roleToDelete;
    }


    /***
     * Validates, the given role and the roleCollection that are passed to be deleted also returns the RoleEntity that
     * matches the {@code roleName}.
     *
     * @param roleName      - Role name which should be deleted
     * @param existingRoles - List of existing roles user input data
     * @return Role which matches the input {@code roleName}
     */
    public static RoleEntity validateDeleteRole(String roleName, Collection<RoleEntity> existingRoles) {
        RoleEntity roleToDelete = findRole(roleName, existingRoles);
        ArgUtils.requireSatisfies(roleToDelete.getType(), type -> RoleType.CUSTOM.equals(type) || RoleType.CUSTOM_GLOBAL.equals(type), String.format("Cannot remove role type `%s`", roleToDelete.getType()));
        return roleToDelete;
    }

    /**
     * Delete given a {@code RoleName} in accordance with the fact that it resides in a project, this function validates the constraint with different conditions
     * in the following way:
     * 1. check if the roles to be deleted exist in the project
     * 2. check if the role is of the custom type only
     * 3. We do not allow predefined and admin roles to be deleted
     *
     * @param roleName - The role to be deleted within a project
     */
    public static RoleEntity validateDeleteProjectRole(String roleName, Collection<RoleEntity> existingRoles) {
        RoleEntity roleToDelete = findRole(roleName, existingRoles);
        // Only CUSTOM roles can be removed in project scope; CUSTOM_GLOBAL is refused here too.
        if (!RoleType.CUSTOM.equals(roleToDelete.getType())) {
            throw new ForbiddenException(String.format("Cannot remove role `%s` of type `%s` via the project roles scope", roleName, roleToDelete.getType()));
        }
        return roleToDelete;
    }

    public static void validateDeleteProjectScopedRole(String roleName, ProjectEntity projectEntity) {
        Collection<RoleEntity> existingRoles = projectEntity.getRoles().values();
        validateDeleteProjectRole(roleName, existingRoles);
        validateNonInUsed(roleName, Stream.of(projectEntity.getUsers().values(), projectEntity.getGroups().values()).flatMap(Collection::stream).toList());
    }


    /**
     * @param roleName      - The role to be deleted within a project
     * @param projectEntity - Project details
     */
    public static void validateDeleteRole(String roleName, ProjectEntity projectEntity) {
        Collection<RoleEntity> existingRoles = projectEntity.getRoles().values();
        RoleEntity roleToDelete = findRole(roleName, existingRoles);
        // Predefined roles are rejected here as forbidden. The type check in the next call then
        // rejects every remaining type other than CUSTOM and CUSTOM_GLOBAL, ADMIN included.
        if (RoleType.PREDEFINED.equals(roleToDelete.getType())) {
            throw new ForbiddenException(String.format("Cannot remove role `%s` of type `%s` via the project roles scope", roleName, roleToDelete.getType()));
        }
        // Looks the role up again and applies the CUSTOM or CUSTOM_GLOBAL rule.
        validateDeleteRole(roleName, existingRoles);
        validateNonInUsed(roleName, Stream.of(projectEntity.getUsers().values(), projectEntity.getGroups().values()).flatMap(Collection::stream).toList());
    }

    /**
     * Through the given roleName and members it is checked if any of them hold the same role against the given {@code roleName}
     *
     * @param roleName - Role name to be deleted
     * @param members  - list of project members in a given project
     */
    public static void validateNonInUsed(String roleName, Collection<ProjectMembership> members) {
        if (CollectionUtils.isEmpty(members)) {
            return;
        }
        // Membership role names match case-insensitively. Null or empty members always pass.
        boolean roleInUsed = members.stream().flatMap(membership -> membership.getRoles().stream()).anyMatch(roleName::equalsIgnoreCase);
        if (roleInUsed) {
            throw new IllegalArgumentException(String.format("Could not delete role `%s`; error: %s", roleName, "role is in use"));
        }
    }

    public static void validateNonExisting(String roleName, Collection<RoleEntity> existingRoles) {
        if (CollectionUtils.isEmpty(existingRoles)) {
            return;
        }
        // Case-insensitive, so "viewer" clashes with an existing "Viewer".
        boolean isRolePresent = existingRoles.stream().map(RoleEntity::getName).anyMatch(roleName::equalsIgnoreCase);
        if (isRolePresent) {
            throw new AlreadyExistsException(String.format("Role `%s` already exists and cannot be added", roleName));
        }
    }

    /***
     * Admin Actions cannot be granted to non Admin Role
     * @param roleEntity input role
     */
    public static void validateProjectAdminAction(RoleEntity roleEntity) {
        // The name is matched exactly and case-sensitively, so only a role named "Project Admin"
        // may hold MANAGE_MEMBERS, MANAGE_RESOURCES or TRIGGER_SECURITY.
        if (!roleEntity.getName().equals("Project Admin") && isAdminActionSet(roleEntity)) {
            throw new IllegalArgumentException("Could not set admin action to non-admin role.");
        }
    }


    /**
     * Through the given, role there are multiple functionality that tries to infer and make sure that action enrolled
     * are data is valid and make sense.
     * <ul>
     * <li>Role name should be valid</li>
     * <li>Role type should be present</li>
     * <li>Environments must be part of the project</li>
     * <li>Project Admin must contain all the project environments</li>
     * </ul>
     * Admin actions checks are done in
     * {@link RolesValidator#validateProjectAdminAction(RoleEntity)}
     *
     * @param roleEntity        - Role entity that would be validated
     * @param allowedEnvIdMap - Correspondingly list of valid environments for project
     */
    private static void validateRole(RoleEntity roleEntity, Map<String, String> allowedEnvIdMap) {
        ProjectUtils.validateRoleName(roleEntity);
        ArgUtils.requireNonNull(roleEntity.getType(), "Invalid role: type is undefined");
        // Runs before the Project Admin environment check, so an unknown environment id is
        // reported as "not part of the project" first.
        validateEnvironments(roleEntity.getEnvironmentActions(), allowedEnvIdMap);
        validateProjectAdminAction(roleEntity);
        validateProjectAdminEnvironments(roleEntity, allowedEnvIdMap);
    }

    /***
     * Validates if the project admin environments are valid, according to the list of expected environments
     */
    private static void validateProjectAdminEnvironments(RoleEntity roleEntity, Map<String, String> allowedEnvIdMap) {
        // Compared as sets, so duplicate environment ids collapse, and both a missing and an extra
        // environment fail. Unlike findRole, the name match is case-sensitive.
        List<EnvironmentRoleEntity> environments = Optional.ofNullable(roleEntity.getEnvironmentActions()).orElse(List.of());
        if (roleEntity.getName().equals("Project Admin") &&
                !allowedEnvIdMap.keySet().equals(environments.stream().map(EnvironmentRoleEntity::getId).collect(Collectors.toSet()))) {
            throw new IllegalArgumentException(
                    "Project Admin should contain all global and project environments. Project environments: "
                            + allowedEnvIdMap.values() +
                            " but got: " +
                            environments.stream().map(env -> allowedEnvIdMap.get(env.getId()) != null ? allowedEnvIdMap.get(env.getId()) : env.getId()).collect(Collectors.toSet()));
        }
    }

    /**
     * A null environment list is skipped here.
     */
    private static void validateEnvironments(List<EnvironmentRoleEntity> environments, Map<String, String> allowedEnvIdMap) {
        if (environments == null)
            return;
        Set<String> invalidEnvironments = environments.stream().map(EnvironmentRoleEntity::getId)
                .filter(environment -> !allowedEnvIdMap.containsKey(environment))
                .collect(Collectors.toSet());

        if (!invalidEnvironments.isEmpty()) {
            throw new IllegalArgumentException(
                    "Invalid role: Cannot set role environments that are not part of the project. Project environments: "
                            + allowedEnvIdMap.values() +
                            " but got: " +
                            invalidEnvironments.stream().map(env -> allowedEnvIdMap.get(env) != null ? allowedEnvIdMap.get(env) : env).collect(Collectors.toSet()));
        }
    }

    /**
     * Checks whether any environment of the role grants an action reserved for Project Admin.
     *
     * @param roleEntity input role
     * @return true if an admin-only action is set
     */
    private static boolean isAdminActionSet(RoleEntity roleEntity) {
        if (roleEntity.getEnvironmentActions() == null) {
            return false;
        }
        return roleEntity.getEnvironmentActions()
                .stream().anyMatch(environmentRoleEntity ->
                        adminActionOnly.stream().anyMatch(environmentRoleEntity::isActionSet));
    }

    private static RoleEntity findRole(String roleName, Collection<RoleEntity> existingRoles) {
        // A null collection is treated as empty. Names match case-insensitively, and if two roles
        // differ only by case, either one may be returned.
        return Optional.ofNullable(existingRoles).orElseGet(Collections::emptySet).stream()
                .filter(role -> roleName.equalsIgnoreCase(role.getName()))
                .findAny()
                .orElseThrow(() -> new RoleNotFoundException(String.format("Could not find role `%s` configuration", roleName)));
    }

    private static void assertRoleDescription(String current, String updated) {
        // Objects.equals makes two null descriptions equal. The predicate's own argument is
        // unused.
        ArgUtils.requireSatisfies(current, curr -> Objects.equals(current, updated),
                String.format("Role description conflict. role description is not editable; current role description: %s, new role description: %s", current, updated));
    }

    /**
     * Validates if the maximum number of custom roles has been reached.
     *
     * @param roles Roles list
     * @param limit Maximum allowed roles
     * @throws ResourceExhaustedException If maximum number of roles has been reached
     */
    public static void validateNumberOfRoles(Collection<RoleEntity> roles, int limit) {
        // Only CUSTOM roles count toward the limit. For example, with limit 5 and five custom
        // roles present, a sixth is refused; a limit of 0 refuses every creation.
        List<RoleEntity> customRoles = roles.stream().filter(role -> role.getType().equals(RoleType.CUSTOM)).toList();
        if (customRoles.size() >= limit) {
            throw new ResourceExhaustedException("Cannot create project role, Max number of roles '" + limit + "' is reached.");
        }
    }

    /**
     * Validates if the maximum number of global roles has been reached.
     *
     * @param globalRolesCurrentCount Current number of global roles
     * @param globalRolesLimit        Maximum allowed global roles
     * @throws ResourceExhaustedException If maximum number of global roles has been reached
     */
    public static void validateGlobalRolesLimit(int globalRolesCurrentCount, int globalRolesLimit) {
        // Equal counts already fail: with a limit of 10, the check throws once 10 global roles
        // exist.
        if (globalRolesCurrentCount >= globalRolesLimit) {
            throw new ResourceExhaustedException("Cannot create global role, Max number of roles '" + globalRolesLimit + "' is reached.");
        }
    }
}
