/*
 * Migrates role permissions at bootstrap from legacy masks to BitSet actions, first in the JSON
 * role documents held in platform configuration (V1) and then in the role records of the storage
 * services (V2). updateBitSetActions is the only public method; it checks a configuration flag,
 * then walks V1 global roles, V1 project configurations, V2 global roles and V2 project roles in
 * that order. Every path ends in the same two rule methods, applyApplicationVersionActions and
 * applyAppTrustPolicyActions, which edit a BitSet in place by role name. Failures are logged and
 * swallowed at several levels instead of being rethrown.
 */
package org.jalrenor.access.server.service.projects;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.EnvironmentRoleModel;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.db.RolesStorageService;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigEntity;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigService;
import org.jalrenor.access.server.utils.BitSetUtils;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Service responsible for updating BitSet actions in both V1 platform configurations 
 * and V2 database tables during bootstrap process.
 */
@Slf4j
@Service
public class BitSetActionsService {
    
    private static final JsonUtils jsonUtils = JsonUtils.getInstance();
    
    /**
     * Key of the platform configuration entry whose JSON holds the global roles;
     * updateGlobalRolesConfiguration reads it without a user context and writes it back with a
     * raised revision.
     */
    private static final String ROLES_KEY_NAME = "roles.v2.global.configuration";
    /**
     * Pattern handed to getConfigurationByKeysMatching; each returned entry is parsed as one
     * project's JSON configuration and rewritten by updateProjectConfiguration.
     */
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    /**
     * Description given to a role renamed from Application Admin, used by both the V1 global list
     * and the V1 project maps.
     */
    private static final String APPTRUST_MANAGER_DESCRIPTION = "AppTrust Manager Role";
    
    private final PlatformConfigService platformConfigService;
    private final RolesStorageService rolesStorageService;
    private final ProjectsStorageService projectsStorageService;
    /**
     * Supplies the current AccessConfiguration, which is queried on each updateBitSetActions call,
     * so the migration flag is read when the migration runs.
     */
    private final InternalConfigurationServicePool internalConfigurationServicePool;
    
    public BitSetActionsService(PlatformConfigService platformConfigService,
                               RolesStorageService rolesStorageService,
                               ProjectsStorageService projectsStorageService,
                               InternalConfigurationServicePool internalConfigurationServicePool) {
        this.platformConfigService = platformConfigService;
        this.rolesStorageService = rolesStorageService;
        this.projectsStorageService = projectsStorageService;
        this.internalConfigurationServicePool = internalConfigurationServicePool;
    }
    
    /**
     * Entry point for bitset actions update during bootstrap.
     * Updates both V1 platform configurations and V2 database tables.
     */
    public void updateBitSetActions() {
        AccessConfiguration config = internalConfigurationServicePool.getInternalConfigurationService().getConfiguration();
        // With the project flag migrateBitsetActionsOnBootstrap off, nothing is read or written.
        if (!config.getProject().getMigrateBitsetActionsOnBootstrap()) {
            log.info("Skipping Bitset actions migration during bootstrap");
            return;
        }
        log.info("Starting BitSet actions update during bootstrap");
        
        // V1 runs before V2; an exception escaping the V1 pass skips V2 and, like any other, is
        // only logged here and not rethrown to the caller.
        try {
            // Update V1 platform configurations
            updateV1PlatformConfigurations();
            
            // Update V2 database tables
            updateV2DatabaseTables();
            
            log.info("Completed BitSet actions update during bootstrap");
        } catch (Exception e) {
            log.error("Failed to update BitSet actions during bootstrap", e);
        }
    }
    
    /**
     * Updates V1 platform configurations (global roles and project configurations).
     */
    private void updateV1PlatformConfigurations() {
        // The global roles entry is optional and skipped when absent; project entries are handled
        // one by one, and because both handlers catch their own exceptions a bad entry does not
        // stop the rest.
        log.debug("Updating V1 platform configurations");
        
        // Update global roles configuration
        platformConfigService.getConfigurationAnonymous(ROLES_KEY_NAME)
                .ifPresent(this::updateGlobalRolesConfiguration);
        
        // Update project configurations
        platformConfigService.getConfigurationByKeysMatching(CONFIG_KEY_NAME)
                .forEach(this::updateProjectConfiguration);
    }
    
    /**
     * Updates the global roles configuration in V1.
     */
    private void updateGlobalRolesConfiguration(PlatformConfigEntity config) {
        try {
            String configuration = config.getConfig();
            RolesEntity rolesEntity = jsonUtils.readValue(configuration, RolesEntity.class);
            
            // An empty or missing roles list leaves the entry untouched, with no write and no
            // revision bump.
            if (!CollectionUtils.isEmpty(rolesEntity.getRoles())) {
                // Renaming runs before the bitset pass so the name-based rules already see
                // AppTrust Manager; the name Application Admin matches no rule case.
                for (RoleEntity role : rolesEntity.getRoles()) {
                    if ("Application Admin".equals(role.getName())) {
                        role.setName("AppTrust Manager");
                        role.setDescription(APPTRUST_MANAGER_DESCRIPTION);
                        log.debug("Renamed Application Admin role to AppTrust Manager in global roles configuration");
                    }
                }
                // Update bitset actions for all roles
                for (RoleEntity role : rolesEntity.getRoles()) {
                    updateRoleBitSetActions(role);
                }
                
                // Update the configuration
                String updatedConfig = jsonUtils.writeValueAsString(rolesEntity);
                // The new revision is the value just read plus one, and every other field is
                // carried over through toBuilder.
                PlatformConfigEntity updatedConfigEntity = config.toBuilder()
                        .config(updatedConfig)
                        .revision(config.getRevision() + 1)
                        .build();
                
                platformConfigService.updateConfiguration(updatedConfigEntity);
                log.debug("Updated global roles configuration with BitSet actions");
            }
        } catch (Exception e) {
            // Any parse or write failure logs only the message, without a stack trace, and skips
            // this entry.
            log.warn("Failed to update global roles configuration: {}", e.getMessage());
        }
    }
    
    /**
     * Updates a project configuration in V1.
     */
    private void updateProjectConfiguration(PlatformConfigEntity config) {
        try {
            String configuration = config.getConfig();
            ProjectEntity projectEntity = jsonUtils.readValue(configuration, ProjectEntity.class);
            
            if (!CollectionUtils.isEmpty(projectEntity.getRoles())) {
                // Rename the Application Admin role to AppTrust Manager
                if (projectEntity.getRoles().containsKey("Application Admin")) {
                    RoleEntity appAdminRole = projectEntity.getRoles().remove("Application Admin");
                    appAdminRole.setName("AppTrust Manager");
                    appAdminRole.setDescription(APPTRUST_MANAGER_DESCRIPTION);
                    projectEntity.getRoles().put("AppTrust Manager", appAdminRole);
                    log.debug("Renamed Application Admin role to AppTrust Manager in project configuration");
                }
                // Update bitset actions for all roles
                for (RoleEntity role : projectEntity.getRoles().values()) {
                    updateRoleBitSetActions(role);
                }
                
                // Update the configuration
                String updatedConfig = jsonUtils.writeValueAsString(projectEntity);
                PlatformConfigEntity updatedConfigEntity = config.toBuilder()
                        .config(updatedConfig)
                        .revision(config.getRevision() + 1)
                        .build();
                
                platformConfigService.updateConfiguration(updatedConfigEntity);
                log.debug("Updated project configuration with BitSet actions");
            }
        } catch (Exception e) {
            log.warn("Failed to update project configuration: {}", e.getMessage());
        }
    }
    
    /**
     * Updates BitSet actions for a role entity (V1).
     */
    private void updateRoleBitSetActions(RoleEntity role) {
        // Update main role bitset actions
        if (role.getBitSetActions() == null || role.getBitSetActions().isEmpty()) {
            // A non-empty BitSet is kept as is and only a null or empty one is rebuilt from the
            // legacy mask; unlike environment actions, the role-level bits get no name-based
            // rules.
            BitSet bitSetActions = BitSetUtils.fromLegacyMask(role.getMask());
            role.setBitSetActions(bitSetActions);
        }
        
        // Update environment actions bitset actions
        if (!CollectionUtils.isEmpty(role.getEnvironmentActions())) {
            for (EnvironmentRoleEntity envAction : role.getEnvironmentActions()) {
                // Environment actions use the same fallback: keep non-empty bits, otherwise derive
                // them from this action's own mask.
                if (envAction.getBitSetActions() == null || envAction.getBitSetActions().isEmpty()) {
                    BitSet bitSetActions = BitSetUtils.fromLegacyMask(envAction.getMask());
                    envAction.setBitSetActions(bitSetActions);
                }
                
                // Apply updated action assignments based on role type
                BitSet bitSetActions = envAction.getBitSetActions();
                // Both rule methods mutate this BitSet directly, keyed on the role's current,
                // possibly renamed, name. For a Developer action rebuilt from its mask,
                // PROMOTE_APPLICATION is cleared, five application version and binding bits are
                // set and READ_APPTRUST_POLICY is added. A null name makes the String switch throw
                // NullPointerException, which the calling handler catches.
                applyApplicationVersionActions(role.getName(), bitSetActions);
                applyAppTrustPolicyActions(role.getName(), bitSetActions);
                
                envAction.toBuilder().bitSetActions(bitSetActions).build();
            }
        }
    }
    
    /**
     * Applies application version actions based on role type.
     * Adds the new actions (delete application version, create application version,
     * read application version) to the right roles and removes the old action (promote application)
     * from all the roles
     */
    private void applyApplicationVersionActions(String roleName, BitSet bitSetActions) {
        // remove the promote application action from all the roles
        bitSetActions.clear((int) RoleActions.PROMOTE_APPLICATION.getBitPosition());
        // The clear above is unconditional, so every role, including names matched by no case,
        // loses promote application, while the cases below only set bits. For Release Manager the
        // net effect swaps PROMOTE_APPLICATION for READ_APPLICATION_VERSION and
        // PROMOTE_APPLICATION_VERSION; Security Manager receives CREATE_APPLICATION rather than a
        // version-level create.
        switch (roleName) {
            case "Viewer":
                bitSetActions.set((int)RoleActions.READ_APPLICATION_VERSION.getBitPosition());
                break;
            case "Contributor":
                bitSetActions.set((int)RoleActions.READ_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int)RoleActions.CREATE_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int)RoleActions.ANNOTATE_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int)RoleActions.BIND_APPLICATION.getBitPosition());
                break;
            case "Developer":
                bitSetActions.set((int)RoleActions.READ_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int)RoleActions.CREATE_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int)RoleActions.ANNOTATE_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int)RoleActions.DELETE_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int)RoleActions.BIND_APPLICATION.getBitPosition());
                break;
            case "Release Manager":
                bitSetActions.set((int)RoleActions.READ_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int)RoleActions.PROMOTE_APPLICATION_VERSION.getBitPosition());
                break;
            case "AppTrust Manager":
            case "Project Admin":
                bitSetActions.set((int)RoleActions.READ_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int)RoleActions.CREATE_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int)RoleActions.ANNOTATE_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int)RoleActions.DELETE_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int)RoleActions.PROMOTE_APPLICATION_VERSION.getBitPosition());
                break;
            case "Security Manager":
                bitSetActions.set((int)RoleActions.READ_APPLICATION_VERSION.getBitPosition());
                bitSetActions.set((int)RoleActions.CREATE_APPLICATION.getBitPosition());
                break;
            default:
                break;
        }
    }
    
    /**
     * Updates V2 database tables (global roles and project roles).
     */
    private void updateV2DatabaseTables() {
        log.debug("Updating V2 database tables");

        // Global roles are migrated before project roles, and each method catches its own
        // exceptions, so a failure in the first does not prevent the second.
        try {
            // Update global roles
            updateGlobalRoles();

            // Update project roles
            updateProjectRoles();

        } catch (Exception e) {
            log.error("Failed to update V2 database tables", e);
        }
    }
    
    /**
     * Updates global roles in V2 database.
     */
    private void updateGlobalRoles() {
        log.debug("Updating global roles");
        
        try {
            List<RoleModel> globalRoles = rolesStorageService.findAllGlobalRoles();
            int updatedCount = 0;
            
            // Every global role is written back whether or not its bits changed; an exception on
            // one role abandons the remaining roles and skips the summary log.
            for (RoleModel role : globalRoles) {
                RoleModel updatedRole = updateRoleBitSetActions(role);
                rolesStorageService.updateGlobal(updatedRole);
                updatedCount++;
                log.debug("Updated global role: {}", role.getName());
            }
            
            log.info("Updated {} global roles with BitSet masks", updatedCount);
        } catch (Exception e) {
            log.warn("Failed to update global roles: {}", e.getMessage());
        }
    }
    
    /**
     * Updates project roles in V2 database.
     */
    private void updateProjectRoles() {
        log.debug("Updating project roles");
        
        try {
            List<ProjectModel> projects = projectsStorageService.getAll();
            int updatedCount = 0;
            
            for (ProjectModel project : projects) {
                // The default project is skipped in this pass; a project with a null key would
                // throw on equals and end the whole project pass.
                if (project.projectKey().equals("default")) {
                    continue;
                }
                List<RoleModel> projectRoles = rolesStorageService.findAllByProjectKey(project.projectKey(), true);
                
                for (RoleModel role : projectRoles) {
                    RoleModel updatedRole = updateRoleBitSetActions(role);
                    // updatedCount totals roles across all projects, and roles written before a
                    // failure stay written.
                    rolesStorageService.update(updatedRole, project.projectKey());
                    updatedCount++;
                    log.debug("Updated project role: {} in project: {}", 
                             role.getName(), project.projectKey());
                }
            }
            
            log.info("Updated {} project roles with BitSet masks", updatedCount);
        } catch (Exception e) {
            log.warn("Failed to update project roles: {}", e.getMessage());
        }
    }
    
    /**
     * Updates BitSet actions for a role model (V2).
     */
    private RoleModel updateRoleBitSetActions(RoleModel role) {
        BitSet roleBitSetActions = role.getBitSetActions();
        // Role-level bits fall back to the legacy mask only when missing or empty and are not
        // passed through the name-based rules.
        if (roleBitSetActions == null || roleBitSetActions.isEmpty()) {
            roleBitSetActions = BitSetUtils.fromLegacyMask(role.getMask());
        }
        
        // Starts empty so that Project Admin ends with no environment actions; the ones it had are
        // dropped by clearEnvironmentActions below.
        List<EnvironmentRoleModel> updatedEnvActions = new ArrayList<>();
        if (!role.getName().equals("Project Admin")) {
            // Project admin gets no environment actions
            updatedEnvActions = role.getEnvironmentActions();
            // Update bitset actions for environment actions
            if (!CollectionUtils.isEmpty(updatedEnvActions)) {
                // Only the rule lookup treats Application Admin as AppTrust Manager; this method
                // leaves the role's stored name unchanged.
                String actionsRoleName = "Application Admin".equals(role.getName())
                        ? "AppTrust Manager" : role.getName();
                // Each element is replaced by a new model from updateEnvironmentAction, and toList
                // yields an unmodifiable list.
                updatedEnvActions = updatedEnvActions.stream()
                        .map(envAction -> updateEnvironmentAction(actionsRoleName, envAction))
                        .toList();
            }
        }
        
        // clearEnvironmentActions drops the list copied by toBuilder before the new one is added;
        // without it both the old and the updated entries would end up on the role.
        return role.toBuilder()
                .bitSetActions(roleBitSetActions)
                .clearEnvironmentActions()
                .environmentActions(updatedEnvActions)
                .build();
    }
    
    /**
     * Updates BitSet actions for an environment role model (V2).
     */
    private EnvironmentRoleModel updateEnvironmentAction(String roleName, EnvironmentRoleModel envAction) {
        BitSet bitSetActions = envAction.getBitSetActions();
        // Keeps a non-empty BitSet and otherwise derives one from the mask, the same rule as the
        // V1 path; both rule methods then edit that BitSet, and it is stored on a copy built with
        // toBuilder.
        if (bitSetActions == null || bitSetActions.isEmpty()) {
            bitSetActions = BitSetUtils.fromLegacyMask(envAction.getMask());
        }

        // Apply updated action assignments based on role type
        applyApplicationVersionActions(roleName, bitSetActions);
        applyAppTrustPolicyActions(roleName, bitSetActions);

        // Update the environment action with new bit actions
        return envAction.toBuilder().bitSetActions(bitSetActions).build();
    }

    /**
     * Applies AppTrust policy actions based on role type.
     */
    private void applyAppTrustPolicyActions(String roleName, BitSet bitSetActions) {
        // Only sets bits and never clears them, so existing policy permissions are kept; Viewer,
        // Contributor, Developer and Release Manager gain read, while Project Admin, AppTrust
        // Manager and Security Manager gain read, create and delete, and other names are
        // unchanged.
        switch (roleName) {
            case "Release Manager":
            case "Developer":
            case "Contributor":
            case "Viewer":
                bitSetActions.set((int)RoleActions.READ_APPTRUST_POLICY.getBitPosition());
                break;
            case "Project Admin":
            case "AppTrust Manager":
            case "Security Manager":
                bitSetActions.set((int)RoleActions.READ_APPTRUST_POLICY.getBitPosition());
                bitSetActions.set((int)RoleActions.CREATE_APPTRUST_POLICY.getBitPosition());
                bitSetActions.set((int)RoleActions.DELETE_APPTRUST_POLICY.getBitPosition());
                break;

            default:
                break;
        }
    }
}
