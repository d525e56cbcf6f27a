/*
 * Seeds and refreshes project configuration at startup and again on certain events. init runs in a
 * fixed order. First it writes the default roles and default project JSON into platform config
 * where none is stored, and fills in the default project's environments if they are empty. Next it
 * creates the database defaults when no "default" project exists and updates bitset actions. Last
 * it reloads every project: it invalidates the V1 repository, loads all projects from V1 or V2,
 * warms shared resources and rebuilds permissions. Stale-recovery and roles-refresh events rebuild
 * only permissions, while an import-end event reruns all of init unless multi-tenancy is enabled.
 */
package org.jalrenor.access.server.bootstrap;

import com.jalrenor.base.util.TimeUnitFormat;

import java.util.BitSet;
import java.util.List;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.db.EnvironmentsStorage;
import org.jalrenor.access.server.service.db.LifecycleStorage;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.db.RolesStorageService;
import org.jalrenor.access.server.service.environments.EnvironmentUtils;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigService;
import org.jalrenor.access.server.service.projects.BitSetActionsService;
import org.jalrenor.access.server.service.projects.ProjectPermissionService;
import org.jalrenor.access.server.service.projects.ProjectRepository;
import org.jalrenor.access.server.service.projects.ProjectRepositoryV2;
import org.jalrenor.access.server.service.projects.ProjectUtils;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.jalrenor.access.server.service.projects.RolesPermissionsRefreshEvent;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.JsonUtils;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Service responsible for the startup operations of Project Service
 */
@Service
@Slf4j
public class AccessProjectBootstrap {

    private final PlatformConfigService platformConfigService;
    private final ProjectPermissionService projectPermissionService;
    private final ProjectRepository projectRepository;
    /**
     * Shared JSON helper for parsing and writing project and roles config; the static isRequired
     * cannot use it and calls JsonUtils.getInstance() itself.
     */
    private final JsonUtils jsonUtils = JsonUtils.getInstance();
    private final ProjectsStorageService projectsStorageService;
    private final RolesStorageService rolesStorageService;
    private final EnvironmentsStorage environmentsStorage;
    private final LifecycleStorage lifecycleStorage;
    private final MultiTenantService multiTenantService;
    private final BitSetActionsService bitSetActionsService;

    /**
     * Read only by getAllProjects, and only when enabledEntities reports project V2 as enabled.
     */
    private final ProjectRepositoryV2 projectRepositoryV2;
    private final ProjectV2EnabledEntitiesUtils enabledEntities;

    public AccessProjectBootstrap(PlatformConfigService platformConfigService, ProjectPermissionService projectPermissionService,
                                  ProjectRepository projectRepository, ProjectRepositoryV2 projectRepositoryV2, ProjectV2EnabledEntitiesUtils enabledEntities,
                                  ProjectsStorageService projectsStorageService, RolesStorageService rolesStorageService,
                                  EnvironmentsStorage environmentsStorage, LifecycleStorage lifecycleStorage,
                                  MultiTenantService multiTenantService, BitSetActionsService bitSetActionsService) {
        this.platformConfigService = platformConfigService;
        this.projectPermissionService = projectPermissionService;
        this.projectRepository = projectRepository;
        this.projectRepositoryV2 = projectRepositoryV2;
        this.enabledEntities = enabledEntities;
        this.projectsStorageService = projectsStorageService;
        this.rolesStorageService = rolesStorageService;
        this.environmentsStorage = environmentsStorage;
        this.lifecycleStorage = lifecycleStorage;
        this.multiTenantService = multiTenantService;
        this.bitSetActionsService = bitSetActionsService;
    }

    /**
     * The environments step comes after the default project config step on the same key, so
     * isRequired always has a written JSON value to parse. The reload comes last so that it reads
     * projects after the defaults created above exist.
     */
    void init() {
        initDefaultConfig("roles.v2.global.configuration", this::createDefaultRolesConfig);
        initDefaultConfig("projects.default.configuration", this::createDefaultProjectConfig);
        initDefaultEnvironments("projects.default.configuration", this::addDefaultEnvironments);
        createDbDefault();
        updateBitSetActionsFromMask();
        reloadProjectsConfigurations();
    }

    private void updateBitSetActionsFromMask() {
        bitSetActionsService.updateBitSetActions();
    }

    private void createDbDefault() {
        // Create the default project, environments, roles and lifecycle in the DB if the default project is missing
        if (projectsStorageService.findByKey("default").isEmpty()) {
            createDbDefaultProject();
            createDbDefaultEnvironment();
            createDbDefaultRoles();
            createDbDefaultLifecycle();
        }

    }

    private void createDbDefaultProject() {
        // Any failure is logged and startup continues: the message goes out at warn level, and the
        // stack trace only at debug.
        try {
            projectsStorageService.createDefaultProject();
        } catch (Exception e) {
            log.warn("Could not create default project v2, error: {}", e.getMessage());
            log.debug("", e);
        }
    }

    private void createDbDefaultEnvironment() {
        try {
            environmentsStorage.createDefaultEnvironments();
        } catch (Exception e) {
            log.warn("Could not create default environment v2, error: {}", e.getMessage());
            log.debug("", e);
        }
    }

    private void createDbDefaultRoles() {
        try {
            rolesStorageService.createDefaultRoles();
        } catch (Exception e) {
            log.warn("Could not create default roles v2, error: {}", e.getMessage());
            log.debug("", e);
        }
    }

    private void createDbDefaultLifecycle() {
        try {
            lifecycleStorage.createDefaultLifecycle();
        } catch (Exception e) {
            log.warn("Could not create default lifecycle, error: {}", e.getMessage());
            log.debug("", e);
        }
    }

    /**
     * Initialize environment added after default project was initialized in platform config service
     *
     * @param configKey the database key for the missing environment configuration
     * @param converter how to convert the exiting configuration to the expected one
     */
    private void initDefaultEnvironments(String configKey, UnaryOperator<String> converter) {
        // Uses the same atomic update as initDefaultConfig, but the check on the stored value is
        // isRequired (empty environments) instead of isBlank.
        platformConfigService.atomicUpdateConfigurationAnonymous(configKey, converter, AccessProjectBootstrap::isRequired);
    }

    private static boolean isRequired(String existingConfig) {
        // CollectionUtils.isEmpty is true for both a null and an empty map. A stored project that
        // has at least one environment is therefore left alone.
        ProjectEntity defaultProject = JsonUtils.getInstance().readValue(existingConfig, ProjectEntity.class);
        // If environment entity is missing/null, allow bootstrap configuration job
        return CollectionUtils.isEmpty(defaultProject.getEnvironments());
    }

    private String addDefaultEnvironments(String currentConfig) {
        // The stored project is parsed and written back, so every other field of the current
        // config is kept. Only the environments map is replaced.
        ProjectEntity defaultProject = jsonUtils.readValue(currentConfig, ProjectEntity.class);
        // Should add the missing default environments
        defaultProject.setEnvironments(EnvironmentUtils.PRE_DEFINED_ENV_NAMES.stream().collect(Collectors.toMap(EnvironmentEntity::getName, Function.identity())));
        return jsonUtils.writeValueAsString(defaultProject);
    }

    private void reloadProjectsConfigurations() {
        long startTime = System.nanoTime();
        // Invalidates the V1 repository before the loads below, even when the project list itself
        // comes from V2.
        projectRepository.invalidateAll();
        List<ProjectEntity> projects = loadProjects();
        loadProjectsSharedEntities(projects);
        // Passes bootstrap=true; the event-driven path through initPermissions() passes false.
        initPermissions(projects, true);
        log.info("Finished initializing Projects in {}", TimeUnitFormat.getTimeString(System.nanoTime() - startTime));
    }

    private void loadProjectsSharedEntities(List<ProjectEntity> projects) {
        long startTime = System.nanoTime();
        // The result of getSharedResources is dropped; it is called once per project key only for
        // its effect on the repository.
        projects.forEach(projectEntity -> projectRepository.getSharedResources(projectEntity.getProjectKey()));
        log.info("Finished initializing Projects Shared Entities in {}", TimeUnitFormat.getTimeString(System.nanoTime() - startTime));
    }

    private List<ProjectEntity> loadProjects() {
        long startTime = System.nanoTime();
        List<ProjectEntity> all = getAllProjects();
        log.info("Finished initializing Projects Entities in {}", TimeUnitFormat.getTimeString(System.nanoTime() - startTime));
        return all;
    }

    private List<ProjectEntity> getAllProjects() {
        if (enabledEntities.isProjectV2Enabled()) {
            // This predicate accepts every project, so getAll returns the full list.
            return projectRepositoryV2.getAll(projectEntity -> true);
        } else {
            return projectRepository.getAll(projectEntity -> true);
        }
    }

    private void initPermissions(List<ProjectEntity> projectEntities, boolean bootstrap) {
        long startTime = System.nanoTime();
        // Iterates all project keys and init the permissions of those keys
        projectEntities.forEach(projectEntity -> {
            projectPermissionService.removePermissions(projectEntity.getProjectKey(), bootstrap);
            projectPermissionService.createPermissions(projectEntity, bootstrap);
        });
        log.info("Finished initializing Projects permissions in {}", TimeUnitFormat.getTimeString(System.nanoTime() - startTime));
    }

    /**
     * Method created just for the sake of the {@link AccessProjectBootstrap} listeners
     */
    private void initPermissions() {
        // Unlike reloadProjectsConfigurations, this does not invalidate the repository or reload
        // shared entities. It passes bootstrap=false.
        initPermissions(loadProjects(), false);
    }

    private void initDefaultConfig(String configKey, UnaryOperator<String> converter) {
        // StringUtils.isBlank is true for null, empty or whitespace-only values. An existing
        // non-blank config is therefore never overwritten by the default.
        platformConfigService.atomicUpdateConfigurationAnonymous(configKey, converter, StringUtils::isBlank);
    }

    private String createDefaultRolesConfig(String currentConfig) {
        // The current value is ignored; the stored config becomes exactly the canned roles.
        RolesEntity rolesEntity = RolesEntity.builder().roles(CannedRoles.CANNED_ROLES).build();
        return jsonUtils.writeValueAsString(rolesEntity);
    }

    private String createDefaultProjectConfig(String currentConfig) {
        ProjectEntity projectEntity = getDefaultProject();
        // Both admin masks are derived from the default project built just above, where every
        // projectAdminCan flag is true.
        long adminMask = ProjectUtils.getProjectAdminRoleManageMask(projectEntity);
        BitSet adminBitSetMask = ProjectUtils.getProjectAdminRoleManageBitSet(projectEntity);
        // Only the role named exactly "Project Admin" gets the mask and bitset; every other canned
        // role is kept as is. Collectors.toMap throws if two roles share a name.
        projectEntity = projectEntity.toBuilder().roles(projectEntity.getRoles().values().stream()
                        .map(roleEntity -> {
                            if (roleEntity.getName().equals("Project Admin")) {
                                return roleEntity.toBuilder().mask(adminMask).bitSetActions(adminBitSetMask).build();
                            }
                            return roleEntity;
                        })
                        .collect(Collectors.toMap(RoleEntity::getName, Function.identity())))
                .build();
        return jsonUtils.writeValueAsString(projectEntity);
    }

    /**
     * Method to create default project entity.
     *
     * @return - Default project.
     */
    private ProjectEntity getDefaultProject() {
        // The roles and environments maps are keyed by name. createDefaultProjectConfig then
        // replaces the admin role in the roles map.
        return ProjectEntity.builder().name("default")
                .projectKey("default").description("Virtual project with all resources")
                .projectAdminCanManageMembers(true)
                .projectAdminCanManageResources(true)
                .projectAdminCanIndexResources(true)
                .projectAdminCanManageRemoteRepository(true)
                .projectAdminCanCreateRemoteRepository(true)
                .projectAdminCanDeleteRemoteRepository(true)
                .projectAdminCanCreateLocalRepository(true)
                .projectAdminCanDeleteLocalRepository(true)
                .projectAdminCanCreateVirtualRepository(true)
                .projectAdminCanDeleteVirtualRepository(true)
                .roles(CannedRoles.CANNED_ROLES.stream()
                        .collect(Collectors.toMap(RoleEntity::getName, Function.identity())))
                .environments(EnvironmentUtils.PRE_DEFINED_ENV_NAMES.stream()
                        .collect(Collectors.toMap(EnvironmentEntity::getName, Function.identity())))
                .build();
    }

    /**
     * The methods are listening to events where the DB could have changed directly (hence the resources ids)
     * so the method is re-running all project permissions initialization.
     */
    @EventListener({RecoverFromStaleStatusEvent.class, RolesPermissionsRefreshEvent.class})
    public void reloadPermissions() {
        log.info("Got reload event; refreshing projects permissions...");
        // Rebuilds permissions for all projects without reloading project configuration. Unlike
        // reloadProjects, this path does not check multi-tenancy.
        ExecutionUtils.execute(this::initPermissions);
    }

    /**
     * The methods are listening to events where the DB was changed directly (hence the resources ids)
     * so the method is re-running all project configuration initialization.
     */
    @EventListener(ImportEndEvent.class)
    public void reloadProjects() {
        log.info("Got import end event; refreshing projects configuration...");
        // In multi-tenant mode the import event is ignored completely, and no config or
        // permissions are refreshed.
        if (multiTenantService.isEnabled()) {
            log.debug("Skipping projects configuration refresh because projects does not support multi-tenancy");
            return;
        }

        // Reruns the whole startup sequence. The default-config writes leave existing non-blank
        // configs untouched, and the database defaults are created only if the default project is
        // missing.
        init();
    }
}
