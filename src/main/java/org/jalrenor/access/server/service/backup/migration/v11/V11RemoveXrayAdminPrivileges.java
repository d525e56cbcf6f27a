/*
 * Works on the same "platform_configurations" list as V10AddSecurityRole, changing each parsed
 * entry and writing it back into its map. The global roles entry is handed to
 * AbstractV7_19_0_1__RemoveXrayAdminPrivileges.editProjectAdminRole. Every project entry gets its
 * Project Admin role rebuilt: environment actions come from the canned PROJECT_ADMIN, and the
 * action mask is recomputed from three booleans on the project itself.
 */
package org.jalrenor.access.server.service.backup.migration.v11;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.db.migration.AbstractV7_19_0_1__RemoveXrayAdminPrivileges;
import org.jalrenor.access.server.db.migration.ProjectsMigrator;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.common.JsonUtils;

/**
 * Remove Xray admin privileges both from role "Project Admin" and possibly existing configured project in JSON.
 *
 */
@Slf4j
public class V11RemoveXrayAdminPrivileges implements JsonConfigConverter {

    public static final String PROJECT_CONFIG_MATCHER = "projects.*.configuration";
    public static final String CONFIG_KEY = "config_key";
    public static final String CONFIG = "config";

    @Override
    public void convert(JsonConfig config) {
        List<Map> platformConfigurations = (List<Map>) config.get("platform_configurations");
        if (platformConfigurations == null) {
            log.debug("Import JSON does not contain 'platform_configurations' key, nothing to do.");
            return;
        }

        editProjectAdminRole(platformConfigurations);
        editProject(platformConfigurations);
    }

    private void editProjectAdminRole(List<Map> platformConfigurations) {
        platformConfigurations.stream()
                .filter(conf -> conf.get(CONFIG_KEY).equals("roles.v2.global.configuration"))
                .findFirst()
                .ifPresent(config ->
                {
                    String role = (String) config.get(CONFIG);
                    ProjectsMigrator.RolesEntity rolesEntity = JsonUtils.getInstanceSerializingNulls().readValue(role, ProjectsMigrator.RolesEntity.class);
                    AbstractV7_19_0_1__RemoveXrayAdminPrivileges.editProjectAdminRole(rolesEntity);
                    config.put(CONFIG, JsonUtils.getInstance().valueToString(rolesEntity));
                });
    }

    private void editProject(List<Map> platformConfigurations) {
        platformConfigurations.forEach(config -> {
            String confKey = (String) config.get(CONFIG_KEY);
            // This uses the same full-string regex test as V10AddSecurityRole, so keys shaped like
            // "projects.<name>.configuration" qualify.
            if (confKey.matches(PROJECT_CONFIG_MATCHER)) {
                String prjConfig = (String) config.get(CONFIG);
                ProjectsMigrator.NewProjectEntity projectEntity = JsonUtils.getInstanceSerializingNulls().readValue(prjConfig, ProjectsMigrator.NewProjectEntity.class);
                ProjectsMigrator.NewRoleEntity convertedProjectAdmin = getConvertedProjectAdmin(projectEntity);
                // The role is stored under the key "Project Admin", replacing the entry that key
                // held; when the role was found under a different key, that other entry is the
                // same object and so reflects the edits too.
                projectEntity.getRoles().put("Project Admin", convertedProjectAdmin);
                config.put(CONFIG, JsonUtils.getInstance().valueToString(projectEntity));
            }
        });
    }

    private ProjectsMigrator.NewRoleEntity getConvertedProjectAdmin(ProjectsMigrator.NewProjectEntity projectEntity) {
        // The role is found by its name, not its map key. If no role is named "Project Admin", a
        // copy of the canned PROJECT_ADMIN is used.
        ProjectsMigrator.NewRoleEntity adminRole = projectEntity.getRoles()
                .values()
                .stream()
                .filter(roleEntity -> roleEntity.getName().equals("Project Admin"))
                .findFirst()
                .orElseGet(() -> ProjectsMigrator.CannedRoles.PROJECT_ADMIN.toBuilder().build());

        // Whatever environment actions the role had are replaced by those of the canned
        // PROJECT_ADMIN.
        adminRole.setEnvironmentActions(ProjectsMigrator.CannedRoles.PROJECT_ADMIN.getEnvironmentActions());
        // The mask is overwritten, not merged, so any action bits beyond the three flag-driven
        // ones are dropped from this role.
        adminRole.setMask(getProjectAdminRoleManageMask(projectEntity));
        return adminRole;
    }

    /**
     * Reads the project's three admin flags; the index-resources flag maps to the TRIGGER_SECURITY
     * action.
     */
    public long getProjectAdminRoleManageMask(ProjectsMigrator.NewProjectEntity projectEntity){
        return getProjectAdminRoleManageMask(projectEntity.isProjectAdminCanManageMembers(),
                projectEntity.isProjectAdminCanManageResources(), projectEntity.isProjectAdminCanIndexResources());
    }

    private long getProjectAdminRoleManageMask(boolean projectAdminCanManageMembers, boolean projectAdminCanManageResources, boolean projectAdminCanIndexResources) {
        // Each true flag contributes one action's mask, and the masks are OR-ed together. For
        // example, members and index true with resources false gives MANAGE_MEMBERS |
        // TRIGGER_SECURITY. When all three are false the stream is empty, so reduce yields nothing
        // and orElse returns 0.
        return Stream.of(
                projectAdminCanManageMembers ? Stream.of(RoleActions.MANAGE_MEMBERS) : Stream.<RoleActions>empty(),
                projectAdminCanManageResources ? Stream.of(RoleActions.MANAGE_RESOURCES) : Stream.<RoleActions>empty(),
                projectAdminCanIndexResources ? Stream.of(RoleActions.TRIGGER_SECURITY) : Stream.<RoleActions>empty())
                .flatMap(Function.identity())
                .map(RoleActions::getMask)
                .reduce((m, x) -> m | x)
                .orElse(0L);
    }
}
