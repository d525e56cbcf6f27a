/*
 * Decides, per kind of project entity, whether the V2 handling is switched on, by reading the V2
 * settings from the internal configuration on every call, so a configuration change takes effect
 * on the next check. Project-level V2 is on when the V2-only flag is set or "projects" is in the
 * enabled-entity set. When it is on, it also turns on roles, environments, groups, users and
 * resources. Permissions are decided only by their own entry. Roles and environments check a
 * global entry name for the default project and a project-scoped name otherwise. The isEnabled
 * overloads map entity-type enums onto these checks.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ProjectV2EnabledEntitiesUtils {

    private final InternalConfigurationServicePool configurationService;

    public ProjectV2EnabledEntitiesUtils(InternalConfigurationServicePool configurationService) {
        this.configurationService = configurationService;
    }

    public boolean isRolesV2Enabled(String projectKey) {
        // For key "default" or a blank key this checks "roles". For any other key, such as
        // "proj1", it checks "project_roles". Either way it returns true first when project-level
        // V2 is on.
        return isProjectV2Enabled() || isEntityV2Enabled(projectKey, "roles", "project_roles");
    }

    public boolean isEnvironmentsV2Enabled(String projectKey) {
        return isProjectV2Enabled() || isEntityV2Enabled(projectKey, "environments", "project_environments");
    }

    public boolean isGroupsV2Enabled() {
        return isProjectV2Enabled() || isEntityV2Enabled("project_groups");
    }

    public boolean isUsersV2Enabled() {
        return isProjectV2Enabled() || isEntityV2Enabled("project_users");
    }

    public boolean isResourceV2Enabled() {
        return isProjectV2Enabled() || isEntityV2Enabled("project_resources");
    }

    public boolean isProjectV2Enabled() {
        return isV2Only() || isEntityV2Enabled("projects");
    }

    public boolean isPermissionsV2Enabled() {
        // Permissions are not switched on by project-level V2 or by the V2-only flag, only by
        // their own "permissions" entry.
        return isEntityV2Enabled("permissions");
    }

    private boolean isEntityV2Enabled(String projectKey, String globalEntity, String projectEntity) {
        var enabledEntities = configurationService.getInternalConfigurationService()
            .getConfiguration().getProject().getV2().getEnabledEntities();

        // A blank or "default" key selects the global entry name, and any other key selects the
        // project-scoped one.
        if (isDefault(projectKey)) {
            return enabledEntities.contains(globalEntity);
        }

        return enabledEntities.contains(projectEntity);
    }

    private boolean isEntityV2Enabled(String projectEntity) {
        var enabledEntities = configurationService.getInternalConfigurationService()
            .getConfiguration().getProject().getV2().getEnabledEntities();

        return enabledEntities.contains(projectEntity);
    }

    public boolean isV2Only() {
        return configurationService.getInternalConfigurationService()
            .getConfiguration().getProject().getV2().getV2Only();
    }

    private boolean isDefault(String projectKey) {
        // A key of only spaces counts as the default project. A null key throws
        // NullPointerException.
        return projectKey.isBlank() || projectKey.equals("default");
    }

    public boolean isEnabled(ProjectEntityType entityType, Set<String> projectKeys) {
        return switch (entityType) {
            // allMatch is true for an empty key set, so an empty set reports ENVIRONMENT and ROLE
            // as enabled. A single key that is not V2-enabled makes the whole result false.
            case ENVIRONMENT -> projectKeys.stream().allMatch(
                    this::isEnvironmentsV2Enabled);
            case ROLE -> projectKeys.stream().allMatch(this::isRolesV2Enabled);
            case USER -> isUsersV2Enabled();
            case GROUP -> isGroupsV2Enabled();
            // isResourceV2Enabled already returns true when project-level V2 is on, so this
            // reduces to the same answer as the resource check.
            case PROJECT, ADMIN -> isProjectV2Enabled() || isResourceV2Enabled();
            case SHARED_RESOURCE, RESOURCE, SHARE_WITH_ALL_RESOURCE -> isResourceV2Enabled();
        };
    }

    public boolean isEnabled(SecurityEntityType type) {
        // Passing "default" makes roles and environments use their global entry names.
        return isEnabled(type, "default");
    }

    public boolean isEnabled(SecurityEntityType type, String projectKey) {
        return switch (type) {
            case environments -> isEnvironmentsV2Enabled(projectKey);
            case roles -> isRolesV2Enabled(projectKey);
            case projectGroups -> isGroupsV2Enabled();
            case projectUsers -> isUsersV2Enabled();
            case projectResources -> isResourceV2Enabled();
            case projects -> isProjectV2Enabled();
            // Security types not listed here, permissions among them, always report V2 as disabled
            // through this method.
            default -> false;
        };
    }

    public boolean isUseInternalV2() {
        return configurationService.getInternalConfigurationService()
            .getConfiguration().getProject().getV2().getV2Internal();
    }

    public boolean getClientShareWithAllEnabled() {
        return configurationService.getInternalConfigurationService()
            .getConfiguration().getProject().getV2().getClientShareWithAllEnabled();
    }
}
