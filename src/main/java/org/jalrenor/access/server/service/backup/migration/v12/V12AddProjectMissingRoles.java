/*
 * Import-JSON converter that completes each project's set of roles. For every entry whose key
 * matches the project pattern, it parses the project and rebuilds its Project Admin role. That
 * role gets the canned environment actions and a mask derived from the project's three
 * projectAdminCan flags. It then adds every global role whose name the project lacks and writes
 * the updated JSON back into the entry's config string. Global roles come from the
 * roles.v2.global.configuration entry, or from the legacy canned roles when that entry is absent.
 */
package org.jalrenor.access.server.service.backup.migration.v12;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.db.migration.ProjectsMigrator;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.common.JsonUtils;

@Slf4j
public class V12AddProjectMissingRoles implements JsonConfigConverter {

    public static final String PROJECT_CONFIG_MATCHER = "projects.*.configuration";

    public static final String CONFIG_KEY = "config_key";
    public static final String CONFIG = "config";

    @Override
    public void convert(JsonConfig config) {
        // Without platform configurations, the config is left unchanged.
        List<? extends Map> platformConfigurations = (List<Map<String, Object>>) config.get("platform_configurations");
        if (platformConfigurations == null) {
            log.debug("Import JSON does not contain 'platform_configurations' key, nothing to do.");
            return;
        }

        addProjectMissingRoles(platformConfigurations);
    }

    private void addProjectMissingRoles(List<? extends Map> platformConfigurations) {
        platformConfigurations.forEach(config -> {
            String confKey = (String) config.get(CONFIG_KEY);
            if (confKey.matches(PROJECT_CONFIG_MATCHER)) {
                String prjConfig = (String) config.get(CONFIG);
                ProjectsMigrator.NewProjectEntity projectEntity = JsonUtils.getInstanceSerializingNulls().readValue(prjConfig, ProjectsMigrator.NewProjectEntity.class);
                // The global roles are looked up again for every project entry.
                Map<String, ProjectsMigrator.NewRoleEntity> roleEntityMap = getGlobalRoles(platformConfigurations);
                Map<String, ProjectsMigrator.NewRoleEntity> projectEntityRoles = projectEntity.getRoles();
                ProjectsMigrator.NewRoleEntity convertedProjectAdmin = getConvertedProjectAdmin(projectEntity);
                // The admin role is stored before the merge below, so its name is already present
                // and a global Project Admin role cannot replace it.
                projectEntityRoles.put(convertedProjectAdmin.getName(), convertedProjectAdmin);
                Set<String> roleNames = projectEntityRoles.keySet();
                // Only roles whose names are missing from the project are added, so existing
                // project roles keep their definitions.
                roleEntityMap.entrySet()
                        .stream()
                        .filter(e -> !roleNames.contains(e.getKey()))
                        .forEach(e -> projectEntityRoles.put(e.getKey(), e.getValue()));

                // Parsed with the null-serialising instance, but written back with the default
                // one.
                config.put(CONFIG, JsonUtils.getInstance().valueToString(projectEntity));
            }
        });
    }

    /**
     * Uses exact key equality rather than the regex and reads only the first matching entry.
     * Collectors.toMap throws IllegalStateException if two global roles share a name.
     */
    private Map<String, ProjectsMigrator.NewRoleEntity> getGlobalRoles(List<? extends Map> platformConfigurations) {
        return platformConfigurations.stream()
                .filter(conf -> conf.get(CONFIG_KEY).equals("roles.v2.global.configuration"))
                .findFirst()
                .map(config -> {
                    String role = (String) config.get(CONFIG);
                    return JsonUtils.getInstanceSerializingNulls().readValue(role, ProjectsMigrator.NewRolesEntity.class);
                })
                .map(ProjectsMigrator.NewRolesEntity::getRoles)
                .map(roleEntities -> roleEntities.stream()
                        .collect(Collectors.toMap(ProjectsMigrator.NewRoleEntity::getName, Function.identity())))
                .orElseGet(() -> ProjectsMigrator.CannedRoles.LEGACY_CANNED_ROLES.stream()
                        .collect(Collectors.toMap(ProjectsMigrator.NewRoleEntity::getName, Function.identity())));
    }

    private ProjectsMigrator.NewRoleEntity getConvertedProjectAdmin(ProjectsMigrator.NewProjectEntity projectEntity) {
        // An existing Project Admin role is reused and changed in place. Otherwise a new instance
        // is built from the canned role, so the setters below do not alter the canned constant.
        ProjectsMigrator.NewRoleEntity adminRole = projectEntity.getRoles().values().stream().filter(roleEntity -> roleEntity.getName().equals("Project Admin"))
                .findFirst()
                .orElseGet(() -> ProjectsMigrator.CannedRoles.PROJECT_ADMIN.toBuilder().build());
        // Environment actions are always reset to the canned ones, and the mask is replaced by one
        // derived from the project flags, discarding the role's previous mask.
        adminRole.setEnvironmentActions(ProjectsMigrator.CannedRoles.PROJECT_ADMIN.getEnvironmentActions());
        adminRole.setMask(getProjectAdminRoleManageMask(projectEntity));
        return adminRole;
    }

    public long getProjectAdminRoleManageMask(ProjectsMigrator.NewProjectEntity projectEntity) {
        return getProjectAdminRoleManageMask(projectEntity.isProjectAdminCanManageMembers(), projectEntity.isProjectAdminCanManageResources(), projectEntity.isProjectAdminCanIndexResources());
    }

    /**
     * ORs the masks of the enabled actions: members maps to MANAGE_MEMBERS, resources to
     * MANAGE_RESOURCES and index to TRIGGER_SECURITY. With members and index enabled, the result
     * is the MANAGE_MEMBERS mask OR the TRIGGER_SECURITY mask. With no flag set, reduce finds
     * nothing and the result is 0.
     */
    private long getProjectAdminRoleManageMask(boolean projectAdminCanManageMembers, boolean projectAdminCanManageResources, boolean projectAdminCanIndexResources) {
        return Stream.<Stream<RoleActions>>of(
                        projectAdminCanManageMembers ? Stream.of(RoleActions.MANAGE_MEMBERS) : Stream.empty(),
                        projectAdminCanManageResources ? Stream.of(RoleActions.MANAGE_RESOURCES) : Stream.empty(),
                        projectAdminCanIndexResources ? Stream.of(RoleActions.TRIGGER_SECURITY) : Stream.empty())
                .flatMap(Function.identity())
                .map(RoleActions::getMask)
                .reduce((m, x) -> m | x) // bitwise or
                .orElse(0L);
    }
}
