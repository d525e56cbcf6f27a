/*
 * Upgrades a stored JSON configuration so that three project-admin permissions get defaults and
 * five security actions move out of environment-level masks. convert reads the
 * platform_configurations list and rewrites each entry whose config_key matches the project
 * pattern. It then rewrites the first global roles entry. Each entry holds its JSON as a string
 * under config, which is parsed, changed and written back into the same map, so the list's maps
 * are mutated rather than replaced. Project Admin roles gain the five actions in their role mask,
 * while every role's environment actions lose them.
 */
package org.jalrenor.access.server.service.backup.migration.v9;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.db.migration.AbstractV7_15_0_1__AddProjectAdminCanDoDefaultValues;
import org.jalrenor.access.server.db.migration.ProjectsMigrator;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.common.JsonUtils;

@Slf4j
public class V9Default3AdminRoles implements JsonConfigConverter {
    /**
     * Matches a project configuration key
     */
    public static final String PROJECT_CONFIG_MATCHER = "projects.*.configuration";
    /**
     * Used to identify the config key when converting the old json config into new format.
     */
    public static final String CONFIG_KEY = "config_key";
    /**
     * Used to access the config entity on the json node.
     */
    public static final String CONFIG = "config";

    private static final String PROJECT_ADMIN = "Project Admin";

    private static final List<RoleActions> NEW_MANAGE_ACTIONS = List.of(RoleActions.TRIGGER_SECURITY,
            RoleActions.REPORTS_SECURITY, RoleActions.WATCHES_SECURITY, RoleActions.POLICIES_SECURITY,
            RoleActions.RULES_SECURITY);
    /**
     * ORs the masks of the five actions into one bit set, shared by the add and remove helpers.
     */
    private static final long NEW_MANAGE_ACTIONS_MASK = NEW_MANAGE_ACTIONS.stream().map(RoleActions::getMask).reduce(0L, (m, x) -> m | x);

    /**
     * Convert json config, setting up default settings for 3 new admin permissions.
     *
     * @param config the global config; its platform configurations section is converted if it exists.
     */
    @Override
    public void convert(JsonConfig config) {
        // A missing platform_configurations value becomes an empty list, so nothing is converted;
        // a present value is cast to a list of maps.
        List<Map> platformConfigurations = Optional.ofNullable(config.get("platform_configurations")).map(o -> ((List) o)).orElse(Collections.emptyList());
        // process projects
        convertProjectConfig(platformConfigurations);
        // process global roles
        convertGlobalRoleConfig(platformConfigurations);
    }

    private void convertGlobalRoleConfig(List<Map> platformConfigurations) {
        // Only the first entry with the global roles key is converted; any later entry with the
        // same key keeps its old masks.
        platformConfigurations.stream()
                .filter(x -> x.get(CONFIG_KEY).equals("roles.v2.global.configuration"))
                .findFirst().ifPresent(this::convertRole);
    }

    private void convertProjectConfig(List<Map> platformConfigurations) {
        platformConfigurations.forEach(conf -> {
                    String confKey = (String) conf.get(CONFIG_KEY);
                    if (confKey.matches(PROJECT_CONFIG_MATCHER)) {
                        convertProject(conf);
                    }
                }
        );
    }

    private void convertProject(Map conf) {
        String prjConfig = (String) conf.get("config");
        AbstractV7_15_0_1__AddProjectAdminCanDoDefaultValues.ProjectEntity projectEntity = JsonUtils.getInstanceSerializingNulls()
                .readValue(prjConfig, AbstractV7_15_0_1__AddProjectAdminCanDoDefaultValues.ProjectEntity.class);
        // The three admin flags are forced to true, and Collectors.toMap rekeys the roles by name,
        // throwing IllegalStateException if two roles share a name.
        AbstractV7_15_0_1__AddProjectAdminCanDoDefaultValues.ProjectEntity fixedProject = projectEntity.toBuilder()
                .projectAdminCanManageSecurityAssets(true)
                .projectAdminCanIndexResources(true)
                .projectAdminCanAllowIgnoreRules(true)
                .roles(projectEntity.getRoles().values().stream()
                        .map(this::getFixAdminAction)
                        .collect(Collectors.toMap(ProjectsMigrator.RoleEntity::getName, Function.identity()))
                )
                .build();
        // save fixed project
        conf.put(CONFIG, JsonUtils.getInstance().valueToString(fixedProject));

    }


    private void convertRole(Map conf) {
        // get old roles structure
        String role = (String) conf.get("config");
        ProjectsMigrator.RolesEntity rolesEntity = JsonUtils.getInstanceSerializingNulls().readValue(role, ProjectsMigrator.RolesEntity.class);

        List<ProjectsMigrator.RoleEntity> roles = rolesEntity.getRoles().stream()
                .map(this::getFixedGlobalRole)
                .collect(Collectors.toList());
        // save the fixed roles entity
        ProjectsMigrator.RolesEntity fixedRoles = ProjectsMigrator.RolesEntity.builder().roles(roles).build();
        conf.put(CONFIG, JsonUtils.getInstance().valueToString(fixedRoles));
    }

    /**
     * toBuilder copies the existing environment actions and the Lombok plural setter appends to
     * them, so they are cleared first to leave only the stripped copies. Global roles only lose
     * the new bits and never gain them.
     */
    private ProjectsMigrator.RoleEntity getFixedGlobalRole(ProjectsMigrator.RoleEntity roleEntity) {
        // remove new actions from role entity
        return roleEntity.toBuilder()
                .clearEnvironmentActions()
                .environmentActions(roleEntity.getEnvironmentActions().stream().map(x -> x.toBuilder().mask(removeActionsFromMask(x.getMask())).build())
                        .collect(Collectors.toList()))
                .build();
    }

    /**
     * Mutates the role in place and returns it; the name test ignores case. For example, with a
     * combined mask of 0b0110, an admin role mask of 0b0001 becomes 0b0111, and an environment
     * mask of 0b0111 becomes 0b0001.
     */
    private ProjectsMigrator.RoleEntity getFixAdminAction(ProjectsMigrator.RoleEntity role) {
        if (role.getName().equalsIgnoreCase(PROJECT_ADMIN)) {

            // for project admin, add the new manage actions.
            role.setMask(addActionsFromMask(role.getMask()));
        }
        role.setEnvironmentActions(role.getEnvironmentActions().stream().map(x -> x.toBuilder().mask(removeActionsFromMask(x.getMask())).build())
                .collect(Collectors.toList()));
        return role;
    }

    /**
     * Clears only the new action bits and keeps all others, so a mask without them comes back
     * unchanged.
     */
    private long removeActionsFromMask(long mask) {
        return mask & ~NEW_MANAGE_ACTIONS_MASK;
    }

    private long addActionsFromMask(long mask) {
        return mask | NEW_MANAGE_ACTIONS_MASK;
    }

}
