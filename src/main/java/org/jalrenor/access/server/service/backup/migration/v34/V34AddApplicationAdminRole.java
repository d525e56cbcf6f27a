/*
 * Updates role permissions in an import document in two passes: first the serialized JSON strings
 * in "platform_configurations", then the plain maps in the "roles" list. Project configurations
 * and the global roles entry are parsed into ProjectsMigrator entities, edited and serialized back
 * under "config". Role maps are parsed into NewRoleEntity and their "environmentActions" key is
 * replaced. Both passes give the releaser role promote, give the five canned roles read, and give
 * a role named "Application Admin" the canned admin environment actions. Project configurations
 * also receive a canned "Application Admin" role.
 */
package org.jalrenor.access.server.service.backup.migration.v34;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.db.migration.ProjectsMigrator;
import org.jalrenor.access.server.db.migration.ProjectsMigrator.CannedRoles;
import org.jalrenor.access.server.db.migration.ProjectsMigrator.NewProjectEntity;
import org.jalrenor.access.server.db.migration.ProjectsMigrator.RoleEntity;
import org.jalrenor.access.server.db.migration.ProjectsMigrator.RolesEntity;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.common.JsonUtils;

/**
 * Adds actions to roles to make up for Application Admin RBAC permissions.
 */
@Slf4j
public class V34AddApplicationAdminRole implements JsonConfigConverter {

    /**
     * matches() must cover the whole key, so "projects.alpha.configuration" is selected while a
     * key with extra text after "configuration" is not.
     */
    public static final Pattern PROJECTS_CONFIGURATION = Pattern.compile("projects.*.configuration");
    public static final String GLOBAL_ROLES_CONFIG_NAME = "roles.v2.global.configuration";
    /**
     * Used only to turn edited environment action objects back into plain maps for the JSON
     * document.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void convert(JsonConfig config) {
        // The two passes touch separate parts of the document ("platform_configurations" and
        // "roles"), and either part may be absent.
        addAppAdminRolesToV1Config(config);
        addAppAdminRolesToV2Table(config);
    }

    @SuppressWarnings("unchecked")
    private void addAppAdminRolesToV1Config(JsonConfig config) {
        Object platformConfigs = config.get("platform_configurations");
        if (platformConfigs != null) {
            List<Map<String, Object>> platformConfigurations = (List<Map<String, Object>>) platformConfigs;
            platformConfigurations.forEach(this::convertSinglePlatformConfig);
        } else {
            log.debug("No project configs found in the import JSON, nothing to do.");
        }
    }

    /**
     * Only project configuration keys and the global roles key are edited, and any other entry
     * passes through unchanged.
     */
    private void convertSinglePlatformConfig(Map<String, Object> platformConfig) {
        String configKey = (String) platformConfig.get("config_key");
        if (PROJECTS_CONFIGURATION.matcher(configKey).matches()) {
            addActionsToProject(platformConfig);
        } else if (GLOBAL_ROLES_CONFIG_NAME.equals(configKey)) {
            addActionsToRoles(platformConfig);
        }
    }

    @SuppressWarnings("unchecked")
    private void addAppAdminRolesToV2Table(JsonConfig config) {
        Object roles = config.get("roles");
        if (roles != null) {
            List<Map<String, Object>> rolesConfigurations = (List<Map<String, Object>>) roles;
            rolesConfigurations.forEach(this::addActionsToRolesV2);
        } else {
            log.debug("No roles found in the import JSON, nothing to do.");
        }
    }

    private void addActionsToRolesV2(Map<String, Object> roleConfig) {
        // The role map is serialized to a string and read back as a typed entity, so the edits
        // below change a copy and must be written back into roleConfig.
        ProjectsMigrator.NewRoleEntity roleEntity = JsonUtils.getInstanceSerializingNulls()
                .readValue(JsonUtils.getInstance().valueToString(roleConfig), ProjectsMigrator.NewRoleEntity.class);
        String roleName = roleEntity.getName();
        // The releaser also matches the next condition, so it ends up with both promote and read
        // on each environment entry.
        if (CannedRoles.DEFAULT_RELEASER.getName().equals(roleName)) {
            roleEntity.getEnvironmentActions()
                    .forEach(action -> action.setAction(RoleActions.PROMOTE_APPLICATION, true));
        }
        if (CannedRoles.DEFAULT_CONTRIBUTOR.getName().equals(roleName)
                || CannedRoles.DEFAULT_DEVELOPER.getName().equals(roleName)
                || CannedRoles.DEFAULT_RELEASER.getName().equals(roleName)
                || CannedRoles.DEFAULT_SECURITY_MANAGER.getName().equals(roleName)
                || CannedRoles.DEFAULT_VIEWER.getName().equals(roleName)) {
            roleEntity.getEnvironmentActions().forEach(action -> action.setAction(RoleActions.READ_APPLICATION, true));
        }
        // The whole environment action list is swapped for the canned admin list instead of being
        // extended flag by flag.
        if ("Application Admin".equals(roleName)) {
            roleEntity.setEnvironmentActions(CannedRoles.DEFAULT_APPLICATION_ADMIN.getEnvironmentActions());
        }
        // convert the environment actions back to plain maps for the JSON config
        List<? extends Map> updatedEnvActions = roleEntity.getEnvironmentActions().stream()
                .map(x -> objectMapper.convertValue(x, Map.class)).toList();
        // Overwrites the original actions with the edited ones, now converted to maps.
        roleConfig.put("environmentActions", updatedEnvActions);
        log.debug("Added application actions to role entity.");
    }

    /**
     * The global roles entry keeps its roles as a JSON string under "config", so it is parsed,
     * edited and serialized again.
     */
    private void addActionsToRoles(Map<String, Object> platformConfig) {
        String role = (String) platformConfig.get("config");
        RolesEntity rolesEntity = JsonUtils.getInstanceSerializingNulls().readValue(role, RolesEntity.class);
        rolesEntity.getRoles().forEach(this::updateRoleEntityActionsV1);
        platformConfig.put("config", JsonUtils.getInstance().valueToString(rolesEntity));
        log.debug("Added application actions to global roles.");
    }

    /**
     * Applies the same name-based rules as addActionsToRolesV2, but directly to a RoleEntity that
     * is serialized by the caller.
     */
    private void updateRoleEntityActionsV1(RoleEntity entity) {
        String roleName = entity.getName();
        if (CannedRoles.DEFAULT_RELEASER.getName().equals(roleName)) {
            entity.getEnvironmentActions().forEach(action -> action.setAction(RoleActions.PROMOTE_APPLICATION, true));
        }
        if (CannedRoles.DEFAULT_CONTRIBUTOR.getName().equals(roleName)
                || CannedRoles.DEFAULT_DEVELOPER.getName().equals(roleName)
                || CannedRoles.DEFAULT_RELEASER.getName().equals(roleName)
                || CannedRoles.DEFAULT_SECURITY_MANAGER.getName().equals(roleName)
                || CannedRoles.DEFAULT_VIEWER.getName().equals(roleName)) {
            entity.getEnvironmentActions().forEach(action -> action.setAction(RoleActions.READ_APPLICATION, true));
        }
        if ("Application Admin".equals(roleName)) {
            entity.setEnvironmentActions(CannedRoles.DEFAULT_APPLICATION_ADMIN.getEnvironmentActions());
        }
    }

    /**
     * A project configuration without a roles map is left as it is, and no Application Admin role
     * is added to it.
     */
    private void addActionsToProject(Map<String, Object> platformConfig) {
        String projectConf = (String) platformConfig.get("config");
        NewProjectEntity projectEntity =
                JsonUtils.getInstanceSerializingNulls().readValue(projectConf, NewProjectEntity.class);
        if (projectEntity.getRoles() == null) {
            log.debug("No roles found in the project configuration, nothing to do.");
            return;
        }
        updateRoleActions(projectEntity);
        // Put after the updates, this inserts the canned role, replacing any role already stored
        // under that name.
        projectEntity.getRoles().put("Application Admin", CannedRoles.DEFAULT_APPLICATION_ADMIN);
        platformConfig.put("config", JsonUtils.getInstance().valueToString(projectEntity));
        log.debug("Added destination actions to project roles.");
    }

    private void updateRoleActions(NewProjectEntity projectEntity) {
        // computeIfPresent skips names the project does not have. Example: a "Viewer" role with
        // two environment entries ends with READ_APPLICATION on both, while "Project Admin" also
        // gains promote, create, bind and delete.
        List<String> roleNames =
                List.of("Developer", "Release Manager", "Security Manager", "Viewer", "Contributor", "Project Admin");
        roleNames.forEach(roleName -> projectEntity.getRoles().computeIfPresent(roleName, (s, roleEntity) -> {
            roleEntity.getEnvironmentActions().forEach(action -> {
                switch (roleName) {
                    case "Project Admin":
                        action.setAction(RoleActions.PROMOTE_APPLICATION, true);
                        action.setAction(RoleActions.CREATE_APPLICATION, true);
                        action.setAction(RoleActions.BIND_APPLICATION, true);
                        action.setAction(RoleActions.DELETE_APPLICATION, true);
                        break;
                    case "Application Admin":
                        roleEntity.setEnvironmentActions(CannedRoles.DEFAULT_APPLICATION_ADMIN.getEnvironmentActions());
                        break;
                    case "Release Manager":
                        action.setAction(RoleActions.PROMOTE_APPLICATION, true);
                        break;
                    default:
                }
                // Runs for every listed role after the switch, so each one gains read whatever
                // case applied.
                action.setAction(RoleActions.READ_APPLICATION, true);
            });
            return roleEntity;
        }));
    }
}
