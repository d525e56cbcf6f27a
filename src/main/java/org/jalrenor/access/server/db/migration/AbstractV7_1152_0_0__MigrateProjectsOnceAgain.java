/*
 * Copies project definitions stored as JSON in the platform config table into the relational
 * project tables, skipping any project whose key is already in access_projects. migrate runs one
 * pass over a single JDBC connection. It reads the existing keys, sets up four ID generators held
 * in instance fields, and parses legacy rows into ProjectConfig records. It then batch-inserts the
 * new projects, reads their IDs back, and fills environments, resources, roles, memberships,
 * shared resources and per-environment role actions. Later steps query rows written by earlier
 * ones, so the step order in migrateRelatedData matters. The records at the end carry column
 * values for each batch insert.
 */
package org.jalrenor.access.server.db.migration;

import jakarta.annotation.Nonnull;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.environments.EnvironmentUtils;
import org.jalrenor.access.server.service.projects.ProjectUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.storage.id.RangeBasedIdGenerator;
import org.jalrenor.storage.util.DaoUtils;

/**
 * Migrates legacy project configurations from the platform config table that are still missing
 * from the projects table, together with their environments, resources, roles, members,
 * shared resources and environment actions.
 * <p>
 * Projects that already exist in the projects table are skipped.
 */

@Slf4j
public abstract class AbstractV7_1152_0_0__MigrateProjectsOnceAgain extends BaseJavaMigration {
    /**
     * Shared JsonUtils instance; dbPConfigToProjectEntity uses it to parse every stored
     * configuration.
     */
    public static final JsonUtils jsonUtils = JsonUtils.getInstance();
    protected static final String PROJECTS_TABLE = "access_projects";
    protected static final String DESCRIPTION_COLUMN = "description";
    private static final String CONFIG_KEY_COLUMN = "config_key";
    private static final String REVISION_COLUMN = "revision";
    private static final String CREATED_COLUMN = "created";
    private static final String MODIFIED_COLUMN = "modified";
    private static final String CONFIGURATION_COLUMN = "configuration";
    private static final String ID_COLUMN = "id";
    private static final String PROJECT_KEY_COLUMN = "project_key";
    private static final String NAME_COLUMN = "name";
    private static final String STORAGE_BYTES_COLUMN = "storage_bytes";
    private static final String STORAGE_LIMIT_COLUMN = "storage_soft_limit";
    private static final String STORAGE_NOTIFICATION_COLUMN = "storage_email_notification";
    private static final String PREDEFINED = "predefined";
    private static final String CONFIG_KEY_NAME = "projects.%.configuration";
    private static final String CONFIGS_TABLE = "access_platform_config";
    /**
     * The % in the LIKE pattern is the SQL wildcard, so this selects any config key that starts
     * with "projects." and ends with ".configuration", whatever text of any length sits between
     * them.
     */
    private static final String WHERE_CLAUSE = " WHERE config_key LIKE 'projects.%.configuration'";
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + WHERE_CLAUSE;

    /**
     * These four generators are assigned only in initProjectIdGenerator. Every nextId call below
     * relies on migrate having called that method first; until then the fields are null.
     */
    private RangeBasedIdGenerator projectIdGenerator;
    private RangeBasedIdGenerator environmentIdGenerator;
    private RangeBasedIdGenerator resourceIdGenerator;
    private RangeBasedIdGenerator roleIdGenerator;

    /**
     * Copies one row of the config table into a DbPConfig. The revision, created and modified
     * values come from ResultSet.getLong, which yields 0 when the column is SQL NULL.
     */
    @Nonnull
    private static ProjectsMigrator.DbPConfig getDbPConfig(ResultSet resultSet) throws SQLException {
        return ProjectsMigrator.DbPConfig.builder()
                .key(resultSet.getString(CONFIG_KEY_COLUMN))
                .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                .revision(resultSet.getLong(REVISION_COLUMN))
                .created(resultSet.getLong(CREATED_COLUMN))
                .modified(resultSet.getLong(MODIFIED_COLUMN))
                .build();
    }

    /**
     * Decodes the stored configuration bytes as UTF-8 text so they can be parsed as JSON.
     */
    public static String getConfigurationAsString(ProjectsMigrator.DbPConfig dbPConfig) {
        return IOUtils.toString(dbPConfig.configuration, StandardCharsets.UTF_8.name());
    }

    @Override
    public void migrate(Context context) throws Exception {
        // Every read and write below uses this one connection, so rows inserted by one step are
        // visible to the queries of later steps.
        Connection connection = context.getConnection();
        // Retrieve all existing projects from the new V2 projects table
        // Maps project keys to their corresponding IDs
        Map<String, Long> existingProjectKeys = getExistingProjects(connection);
        // This map is only used as a skip list for legacy keys. migrateRelatedData re-reads the
        // table after the inserts to get a map that also holds the new projects.
        log.info("Found {} existing projects in V2 table", existingProjectKeys.size());

        // Initialize the ID generators for new projects and their related data
        initProjectIdGenerator(connection);

        // Retrieve all legacy project configurations from the old platform table
        List<AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig> legacyProjects = getAllLegacyProjects(connection);
        // The count excludes legacy rows whose parsed JSON had a null or blank project key,
        // because getAllLegacyProjects drops them.
        log.info("Found {} legacy project configurations", legacyProjects.size());

        // Filter out projects that have already been migrated to the new format
        List<AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig> newProjects = legacyProjects.stream()
                .filter(project -> !existingProjectKeys.containsKey(project.projectKey))
                .toList();
        // Matching is by exact project key from the JSON. A legacy project whose key already
        // exists is skipped entirely, including its environments, roles and members.
        log.info("Found {} new projects to migrate", newProjects.size());

        // When every legacy key already exists, the migration only logs and returns. A second run
        // over the same data takes this branch, since the first run inserted all the keys.
        if (!newProjects.isEmpty()) {
            // Convert the legacy projects to the new database project format
            List<DbProject> dbProjects = convertToDbProjects(newProjects);

            // Insert the converted projects into the v2 projects table
            insertIntoTable(connection, dbProjects);
            // The IDs are read back from access_projects rather than taken from the DbProject
            // list. Only keys that were actually stored get an entry, and every later step skips a
            // project without one.
            log.info("Successfully migrated {} new projects", dbProjects.size());

            // Retrieve the newly created project IDs for the migrated projects
            // This is needed to associate related data (environments, resources, etc.)
            Map<String, Long> projectKeyToId = getProjectKeyToId(connection, newProjects.stream()
                    .map(p -> p.projectKey).collect(Collectors.toSet()));

            // Migrate all project-related data (environments, resources, roles, users, groups)
            migrateRelatedData(connection, newProjects, projectKeyToId);
        } else {
            log.info("No new projects to migrate");
        }
    }

    /**
     * Initialize the ID generators for projects and their related data
     */
    private void initProjectIdGenerator(Connection connection) throws SQLException {
        // Each generator gets its own helper over the same connection and its own key name in
        // access_unique_ids, with identical numeric arguments. Project, environment, resource and
        // role IDs are therefore drawn independently, and initialize runs before any nextId call.
        projectIdGenerator = new RangeBasedIdGenerator(new MigrationDatabaseHelper(connection), 1000, "access_unique_ids", "projects", 30);
        projectIdGenerator.initialize();

        // Initialize other ID generators for related data
        // Each generator uses its own ID range to avoid conflicts
        environmentIdGenerator = new RangeBasedIdGenerator(new MigrationDatabaseHelper(connection), 1000, "access_unique_ids", "environments", 30);
        environmentIdGenerator.initialize();

        resourceIdGenerator = new RangeBasedIdGenerator(new MigrationDatabaseHelper(connection), 1000, "access_unique_ids", "project_resources", 30);
        resourceIdGenerator.initialize();

        roleIdGenerator = new RangeBasedIdGenerator(new MigrationDatabaseHelper(connection), 1000, "access_unique_ids", "roles", 30);
        roleIdGenerator.initialize();
    }

    /**
     * Retrieve all existing projects from the new V2 projects table
     * Returns a map of project key to project ID for quick lookups
     */
    private Map<String, Long> getExistingProjects(Connection connection) throws SQLException {
        // Called twice: once before inserting, to decide which legacy projects to skip, and again
        // from migrateRelatedData after the inserts, when the result also contains the newly
        // migrated projects.
        Map<String, Long> existingProjects = new HashMap<>();
        // SQL query to select project keys and IDs from the new projects table
        String selectExistingProjects = StringUtils.join("SELECT ", PROJECT_KEY_COLUMN, ", ", ID_COLUMN, " FROM ", PROJECTS_TABLE);
        try (PreparedStatement statement = connection.prepareStatement(selectExistingProjects);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                String projectKey = resultSet.getString(PROJECT_KEY_COLUMN);
                // getLong yields 0 if an id is SQL NULL, so such a key would still count as
                // existing.
                Long projectId = resultSet.getLong(ID_COLUMN);
                existingProjects.put(projectKey, projectId);
            }
        }
        return existingProjects;
    }

    /**
     * Get a mapping of project keys to project IDs for the given project keys
     * Used to associate related data with the correct project
     */
    private Map<String, Long> getProjectKeyToId(Connection connection, Set<String> projectKeys) throws SQLException {
        Map<String, Long> projectKeyToId = new HashMap<>();
        // The early return matters because an IN clause with no placeholders is not valid SQL.
        if (projectKeys.isEmpty()) {
            return projectKeyToId; // Return empty map if no project keys provided
        }

        // Build a parameterized SQL query to avoid SQL injection
        String placeholders = projectKeys.stream().map(key -> "?").collect(Collectors.joining(","));
        // One placeholder per key: three keys give IN (?,?,?). The loop below binds them from
        // index 1 in the set's iteration order, so the bound count always equals the placeholder
        // count.
        String selectProjects = StringUtils.join("SELECT ", PROJECT_KEY_COLUMN, ", ", ID_COLUMN, " FROM ", PROJECTS_TABLE, " WHERE ", PROJECT_KEY_COLUMN, " IN (", placeholders, ")");

        try (PreparedStatement statement = connection.prepareStatement(selectProjects)) {
            int paramIndex = 1;
            for (String projectKey : projectKeys) {
                statement.setString(paramIndex++, projectKey);
            }

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    projectKeyToId.put(resultSet.getString(PROJECT_KEY_COLUMN), resultSet.getLong(ID_COLUMN));
                }
            }
        }
        return projectKeyToId;
    }

    /**
     * Migrate all project-related data including environments, resources, roles, users, and groups
     * This method coordinates the migration of all project components
     */
    private void migrateRelatedData(Connection connection, List<AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig> newProjects, Map<String, Long> projectKeyToId) throws SQLException {
        // migrate only calls this with a non-empty list, so this guard applies only to other
        // callers.
        if (newProjects.isEmpty()) {
            return;
        }

        // Order matters. Environment actions read roles and environments back from their tables,
        // and shared resources read resource IDs back from access_project_resources, so those
        // inserts must run first. Membership role lookups run after migrateRoles has inserted this
        // project's roles.
        log.info("Starting migration of related data for {} projects", newProjects.size());

        // Migrate project environments
        migrateEnvironments(connection, newProjects, projectKeyToId);

        // Migrate project resources
        migrateResources(connection, newProjects, projectKeyToId);

        // Migrate project roles and their permissions
        migrateRoles(connection, newProjects, projectKeyToId);

        // Migrate project users and groups with their role assignments
        migrateUsersAndGroups(connection, newProjects, projectKeyToId);

        // Get all project keys to ID mapping for shared resources migration
        // This is needed because resources may be shared with projects that already existed
        Map<String, Long> allProjectKeysToId = getExistingProjects(connection);
        // Share targets are resolved against the full key-to-ID map re-read after the inserts, so
        // a new project can share resources with projects that existed before this migration.
        // Target keys found in neither set are dropped.
        migrateSharedResources(connection, newProjects, allProjectKeysToId);

        // Migrate environment actions (permissions for roles in different environments)
        migrateEnvironmentActions(connection, newProjects, projectKeyToId);

        log.info("Completed migration of related data");
    }

    /**
     * Migrate project environments from the project entities to environment data
     * Only migrates custom environments, not predefined ones
     */
    private void migrateEnvironments(Connection connection, List<AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig> newProjects, Map<String, Long> projectKeyToId) throws SQLException {
        // List to collect all environment data for batch insertion
        List<EnvironmentData> environmentData = new ArrayList<>();

        // Projects without a read-back ID, or whose environment map is null, contribute no rows.
        for (AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig project : newProjects) {
            // Get the project ID for this project
            Long projectId = projectKeyToId.get(project.projectKey);
            if (projectId == null || project.projectEntity.getEnvironments() == null) {
                continue; // Skip if no project ID or no environments
            }

            // Process each environment in the project
            for (EnvironmentEntity env : project.projectEntity.getEnvironments().values()) {
                // Skip predefined environments, only custom environments are migrated
                if (isPredefinedEnvironment(env.getName())) {
                    continue;
                }

                // Create environment data for insertion into the new environments table
                environmentData.add(new EnvironmentData(environmentIdGenerator.nextId(), env.getName(), env.getName(), null, project.dbPConfig.created, project.dbPConfig.modified, false, 0, projectId, "default"));
            }
        }

        // Insert all collected environment data in a single batch operation
        if (!environmentData.isEmpty()) {
            // The extractors follow the SQL column order. Each row uses the environment name as
            // both key and name, has no description, is not predefined, has ordinal 0 and category
            // "default", and takes the legacy row's created and modified times.
            // migrateEnvironmentActions later finds these rows by that key.
            DbMigrationUtils.executeBatchUpdate(connection, "INSERT INTO access_environments (id, environment_key, name, description, created, modified, predefined, ordinal, project_id, category) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", environmentData, EnvironmentData::id, EnvironmentData::environmentKey, EnvironmentData::name, EnvironmentData::description, EnvironmentData::created, EnvironmentData::modified, environment -> DaoUtils.booleanAsByte(environment.predefined()), EnvironmentData::ordinal, EnvironmentData::projectId, EnvironmentData::category);
            log.debug("Migrated {} custom environments", environmentData.size());
        } else {
            log.debug("No custom environments to migrate");
        }
    }

    /**
     * Check if an environment name corresponds to a predefined environment
     */
    private boolean isPredefinedEnvironment(String environmentName) {
        // Case-sensitive exact match against the names in EnvironmentUtils.PRE_DEFINED_ENV_NAMES.
        // A custom environment whose name differs only in letter case from a predefined one is
        // therefore still migrated.
        return EnvironmentUtils.PRE_DEFINED_ENV_NAMES.stream().anyMatch(env -> env.getName().equals(environmentName));
    }

    /**
     * Migrate project resources
     */
    private void migrateResources(Connection connection, List<AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig> newProjects, Map<String, Long> projectKeyToId) throws SQLException {
        // Resource rows are gathered in memory and inserted in one batch. migrateSharedResources
        // later reads these rows back per project to learn their IDs.
        List<ResourceData> resourceData = collectResourceData(newProjects, projectKeyToId);

        insertResourceData(connection, resourceData);
    }

    private List<ResourceData> collectResourceData(List<AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig> newProjects, Map<String, Long> projectKeyToId) {
        List<ResourceData> resourceData = new ArrayList<>();

        for (AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig project : newProjects) {
            Long projectId = projectKeyToId.get(project.projectKey);
            // Projects without a read-back ID, or with a null resources map, add nothing.
            if (projectId == null || project.projectEntity.getResources() == null) {
                continue;
            }

            collectProjectResources(project, projectId, resourceData);
        }

        return resourceData;
    }

    private void collectProjectResources(AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig project, Long projectId,
                                         List<ResourceData> resourceData) {
        // The outer map key is the resource type. It is stored in the type column and later
        // appended to the resource name to match rows in getResourceIdsForProject.
        for (Map.Entry<String, ProjectResourcesEntity> resourceEntry : project.projectEntity.getResources().entrySet()) {
            String resourceType = resourceEntry.getKey();
            ProjectResourcesEntity resourcesEntity = resourceEntry.getValue();

            collectResourcesByType(projectId, resourceType, resourcesEntity, resourceData);
        }
    }

    private void collectResourcesByType(Long projectId, String resourceType,
                                        ProjectResourcesEntity resourcesEntity, List<ResourceData> resourceData) {
        // Every resource draws a fresh ID. sharedWithAllProjects becomes auto_share and
        // sharedReadOnly becomes read_only_share. The inner map keys are ignored; only
        // getResourceName is stored.
        for (ProjectResourceEntity resource : resourcesEntity.getResources().values()) {
            resourceData.add(new ResourceData(resourceIdGenerator.nextId(), resourceType, resource.getResourceName(), projectId, resource.isSharedWithAllProjects(), resource.isSharedReadOnly()));
        }
    }

    private void insertResourceData(Connection connection, List<ResourceData> resourceData) throws SQLException {
        if (!resourceData.isEmpty()) {
            // Nothing is executed when no project had resources; booleans are written through
            // DaoUtils.booleanAsByte.
            DbMigrationUtils.executeBatchUpdate(connection, "INSERT INTO access_project_resources (id, type, name, project_id, auto_share, read_only_share) VALUES (?, ?, ?, ?, ?, ?)", resourceData, ResourceData::id, ResourceData::type, ResourceData::name, ResourceData::projectId, resource -> DaoUtils.booleanAsByte(resource.autoShare()), resource -> DaoUtils.booleanAsByte(resource.readOnlyShare()));
            log.info("Migrated {} resources", resourceData.size());
        }
    }

    /**
     * Migrate project roles and their permissions
     */
    private void migrateRoles(Connection connection, List<AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig> newProjects, Map<String, Long> projectKeyToId) throws SQLException {
        // Custom roles and one admin role per project are collected together and inserted in a
        // single batch.
        List<RoleData> roleData = collectRoleData(newProjects, projectKeyToId);

        if (!roleData.isEmpty()) {
            DbMigrationUtils.executeBatchUpdate(connection, "INSERT INTO access_roles (id, role_key, name, description, created, modified, actions, predefined, project_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", roleData, RoleData::id, RoleData::roleKey, RoleData::name, RoleData::description, RoleData::created, RoleData::modified, RoleData::actions, role -> DaoUtils.booleanAsByte(role.predefined()), RoleData::projectId);
            // The second count is the number of new projects, not a count taken from roleData.
            log.debug("Migrated {} roles (including {} project admin roles)", roleData.size(), newProjects.size());
        } else {
            log.debug("No roles to migrate");
        }
    }

    private List<RoleData> collectRoleData(List<AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig> newProjects, Map<String, Long> projectKeyToId) {
        List<RoleData> roleData = new ArrayList<>();

        for (AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig project : newProjects) {
            Long projectId = projectKeyToId.get(project.projectKey);
            // Without a read-back project ID, a project gets neither custom roles nor an admin
            // role.
            if (projectId == null) {
                continue;
            }

            // Custom roles draw their IDs first, then the project's admin role draws the next one.
            collectCustomRoles(project, projectId, roleData);
            addProjectAdminRole(project, projectId, roleData);
        }

        return roleData;
    }

    private void collectCustomRoles(AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig project, Long projectId,
                                    List<RoleData> roleData) {
        if (project.projectEntity.getRoles() != null) {
            for (RoleEntity role : project.projectEntity.getRoles().values()) {
                // Only CUSTOM roles are copied here. role_key is the snake-cased name (see
                // toSnakeCase), name keeps the original text, and the legacy mask becomes the
                // actions column. For example, a role named "QA Lead" gets key qa_lead.
                if (role.getType() == RoleType.CUSTOM) {
                    roleData.add(new RoleData(roleIdGenerator.nextId(), toSnakeCase(role.getName()), role.getName(), role.getDescription(), project.dbPConfig.created, project.dbPConfig.modified, role.getMask(), false, projectId));
                }
            }
        }
    }

    private void addProjectAdminRole(AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig project, Long projectId,
                                     List<RoleData> roleData) {
        // Every project with an ID gets one predefined role with key project_admin, whatever roles
        // its legacy config held. Its actions mask is built from the project's three admin flags.
        long projectAdminMask = getProjectAdminRoleManageMask(project.projectEntity);
        roleData.add(new RoleData(roleIdGenerator.nextId(), "project_admin", "Project Admin", "Project Admin Role",
                project.dbPConfig.created, project.dbPConfig.modified, projectAdminMask, true, projectId));
    }

    private long getProjectAdminRoleManageMask(ProjectEntity projectEntity) {
        // Passes the manage-members, manage-resources and index-resources flags to ProjectUtils in
        // that order.
        return ProjectUtils.getProjectAdminRoleManageMask(projectEntity.isProjectAdminCanManageMembers(),
                projectEntity.isProjectAdminCanManageResources(),
                projectEntity.isProjectAdminCanIndexResources());
    }

    /**
     * Migrate project users and groups with their role assignments
     */
    private void migrateUsersAndGroups(Connection connection, List<AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig> newProjects, Map<String, Long> projectKeyToId) throws SQLException {
        // Users and groups are both collected before either batch is inserted. Role lookups for
        // both rely on the roles migrateRoles already wrote.
        List<UserData> userData = collectUserData(connection, newProjects, projectKeyToId);
        List<GroupData> groupData = collectGroupData(connection, newProjects, projectKeyToId);

        insertUserData(connection, userData);
        insertGroupData(connection, groupData);
    }

    private List<UserData> collectUserData(Connection connection, List<AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig> newProjects, Map<String, Long> projectKeyToId) {
        List<UserData> userData = new ArrayList<>();

        for (AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig project : newProjects) {
            Long projectId = projectKeyToId.get(project.projectKey);
            if (projectId == null) {
                continue;
            }

            // A null user map means no user rows for that project.
            if (project.projectEntity.getUsers() != null) {
                collectProjectUsers(connection, project, projectId, userData);
            }
        }

        return userData;
    }

    private void collectProjectUsers(Connection connection, AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig project, Long projectId,
                                     List<UserData> userData) {
        try {
            // All user keys of the project are resolved in one call. Any exception in this block,
            // from the lookup or from an entry, is logged as a warning and ends only this
            // project's users. Rows appended before the failure stay in the list, and later
            // projects continue.
            Map<String, Long> userIdsByKey = UsersAndGroupUtils.batchGetUserIdsByKeys(connection, project.projectEntity.getUsers().keySet());

            for (Map.Entry<String, ProjectMembership> userEntry : project.projectEntity.getUsers().entrySet()) {
                processUserMembership(connection, projectId, userEntry, userIdsByKey, userData);
            }
        } catch (Exception e) {
            log.warn("Failed to migrate users for project {}: {}", project.projectKey, e.getMessage());
        }
    }

    private void processUserMembership(Connection connection, Long projectId, Map.Entry<String, ProjectMembership> userEntry,
                                       Map<String, Long> userIdsByKey, List<UserData> userData) {
        String userName = userEntry.getKey();
        // A key missing from the lookup result, or mapped to -1, drops that user's whole
        // membership.
        Long userId = userIdsByKey.get(userName);
        if (!isValidUserId(userId)) {
            return;
        }

        List<String> roles = userEntry.getValue().getRoles();
        // Members with a null or empty role list produce no rows.
        if (roles == null || roles.isEmpty()) {
            return;
        }

        for (String roleName : roles) {
            // Each role name is resolved separately for this project. One row is added per user
            // and resolvable role, so a user with two resolvable roles yields two rows and an
            // unresolvable role is silently skipped.
            Long roleId = UsersAndGroupUtils.getRoleIdByRoleKey(connection, roleName, projectId);
            if (isValidRoleId(roleId)) {
                userData.add(new UserData(projectId, userId, roleId));
            }
        }
    }

    private List<GroupData> collectGroupData(Connection connection, List<AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig> newProjects, Map<String, Long> projectKeyToId) {
        List<GroupData> groupData = new ArrayList<>();

        for (AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig project : newProjects) {
            Long projectId = projectKeyToId.get(project.projectKey);
            if (projectId == null) {
                continue;
            }

            if (project.projectEntity.getGroups() != null) {
                collectProjectGroups(connection, project, projectId, groupData);
            }
        }

        return groupData;
    }

    private void collectProjectGroups(Connection connection, AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig project, Long projectId,
                                      List<GroupData> groupData) {
        try {
            // Same flow as collectProjectUsers: one batch lookup of group keys, and any exception
            // is logged and ends only this project's groups.
            Map<String, Long> groupIdsByKey = UsersAndGroupUtils.batchGetGroupIdsByKeys(connection, project.projectEntity.getGroups().keySet());

            for (Map.Entry<String, ProjectMembership> groupEntry : project.projectEntity.getGroups().entrySet()) {
                processGroupMembership(connection, projectId, groupEntry, groupIdsByKey, groupData);
            }
        } catch (Exception e) {
            log.warn("Failed to migrate groups for project {}: {}", project.projectKey, e.getMessage());
        }
    }

    private void processGroupMembership(Connection connection, Long projectId, Map.Entry<String, ProjectMembership> groupEntry,
                                        Map<String, Long> groupIdsByKey, List<GroupData> groupData) {
        String groupName = groupEntry.getKey();
        Long groupId = groupIdsByKey.get(groupName);
        // Groups follow the same rules as users: an unknown or -1 ID drops the membership, and an
        // empty role list adds nothing.
        if (!isValidGroupId(groupId)) {
            return;
        }

        List<String> roles = groupEntry.getValue().getRoles();
        if (roles == null || roles.isEmpty()) {
            return;
        }

        for (String roleName : roles) {
            Long roleId = UsersAndGroupUtils.getRoleIdByRoleKey(connection, roleName, projectId);
            // One row per group and resolvable role of this project.
            if (isValidRoleId(roleId)) {
                groupData.add(new GroupData(projectId, groupId, roleId));
            }
        }
    }

    private boolean isValidUserId(Long userId) {
        // For user, group and role IDs alike, null and -1 both count as not found.
        return userId != null && userId != -1L;
    }

    private boolean isValidGroupId(Long groupId) {
        return groupId != null && groupId != -1L;
    }

    private boolean isValidRoleId(Long roleId) {
        return roleId != null && roleId != -1L;
    }

    private void insertUserData(Connection connection, List<UserData> userData) throws SQLException {
        if (!userData.isEmpty()) {
            // Rows are written as (project_id, user_id, role_id) in one batch; an empty list
            // writes nothing.
            DbMigrationUtils.executeBatchUpdate(connection, "INSERT INTO access_project_users (project_id, user_id, role_id) VALUES (?, ?, ?)", userData, UserData::projectId, UserData::userId, UserData::roleId);
            log.info("Migrated {} user memberships", userData.size());
        }
    }

    private void insertGroupData(Connection connection, List<GroupData> groupData) throws SQLException {
        if (!groupData.isEmpty()) {
            // Rows are written as (project_id, group_id, role_id) in one batch; an empty list
            // writes nothing.
            DbMigrationUtils.executeBatchUpdate(connection, "INSERT INTO access_project_groups (project_id, group_id, role_id) VALUES (?, ?, ?)", groupData, GroupData::projectId, GroupData::groupId, GroupData::roleId);
            log.info("Migrated {} group memberships", groupData.size());
        }
    }

    /**
     * Migrate shared resource relationships
     */
    private void migrateSharedResources(Connection connection, List<AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig> newProjects, Map<String, Long> projectKeyToId) throws SQLException {
        List<SharedResourceData> sharedResourceData = new ArrayList<>();

        for (AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig project : newProjects) {
            Long projectId = projectKeyToId.get(project.projectKey);
            if (projectId == null) {
                continue;
            }

            // Projects whose legacy config has no resources map cannot share anything.
            if (project.projectEntity.getResources() != null) {
                collectProjectSharedResources(connection, project, projectId, sharedResourceData, projectKeyToId);
            }
        }

        insertSharedResourceData(connection, sharedResourceData);
    }

    private void collectProjectSharedResources(Connection connection, AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig project, Long projectId,
                                               List<SharedResourceData> sharedResourceData, Map<String, Long> projectKeyToId) {
        try {
            // Resource IDs are read from the table rather than kept from collectResourceData. An
            // SQLException here is rethrown unchecked as IllegalStateException, which propagates
            // out of migrate.
            Map<String, Long> resourceIds = getResourceIdsForProject(connection, projectId);
            processProjectResources(project, sharedResourceData, resourceIds, projectKeyToId);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private void processProjectResources(AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig project,
                                         List<SharedResourceData> sharedResourceData, Map<String, Long> resourceIds,
                                         Map<String, Long> projectKeyToId) {
        // Walks every type and every resource of the legacy config, in the same nesting used by
        // collectProjectResources.
        project.projectEntity.getResources().forEach((resourceType, resourcesEntity) ->
                resourcesEntity.getResources().values().forEach(resource ->
                        processResource(sharedResourceData, resourceType, resource, resourceIds, projectKeyToId)));
    }

    private void processResource(List<SharedResourceData> sharedResourceData, String resourceType,
                                 ProjectResourceEntity resource, Map<String, Long> resourceIds,
                                 Map<String, Long> projectKeyToId) {
        // The lookup key is the resource name followed by the type, the same concatenation
        // getResourceIdsForProject builds. Name "logs" with type "repo" gives "logsrepo".
        String resourceKey = resource.getResourceName() + resourceType;
        Long resourceId = resourceIds.get(resourceKey);
        // Resources shared with all projects, or with no explicit share list, produce no rows
        // here; their auto_share value was already stored by migrateResources.
        if (resourceId == null || resource.isSharedWithAllProjects() || resource.getSharedWithProjects() == null) {
            return;
        }

        processSharedProjects(resource, resourceId, sharedResourceData, projectKeyToId);
    }

    private void processSharedProjects(ProjectResourceEntity resource, Long resourceId,
                                       List<SharedResourceData> sharedResourceData, Map<String, Long> projectKeyToId) {
        // getOrDefault with a null default acts like get, so an unknown target key yields null,
        // and addSharedResourceData drops it.
        resource.getSharedWithProjects().forEach(sharedProjectKey ->
                addSharedResourceData(resourceId, sharedResourceData, projectKeyToId.getOrDefault(sharedProjectKey, null)));
    }

    private void addSharedResourceData(Long resourceId, List<SharedResourceData> sharedResourceData, Long targetProjectId) {
        // Only targets with a known project ID produce a (resource_id, project_id) row.
        if (targetProjectId != null) {
            sharedResourceData.add(new SharedResourceData(resourceId, targetProjectId));
        }
    }

    private Map<String, Long> getResourceIdsForProject(Connection connection, Long projectId) throws SQLException {
        Map<String, Long> resourceIds = new HashMap<>();
        String sql = "SELECT type, name, id FROM access_project_resources WHERE project_id = ?";

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, projectId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String type = resultSet.getString("type");
                    String name = resultSet.getString("name");
                    Long id = resultSet.getLong("id");
                    // The map is keyed by name then type to match processResource. If two rows
                    // produce the same concatenation, the later one read overwrites the earlier.
                    resourceIds.put(name + type, id);
                }
            }
        }

        return resourceIds;
    }

    private void insertSharedResourceData(Connection connection, List<SharedResourceData> sharedResourceData) throws SQLException {
        if (!sharedResourceData.isEmpty()) {
            // All share rows for all new projects go in one batch; an empty list writes nothing.
            DbMigrationUtils.executeBatchUpdate(connection, "INSERT INTO access_project_shared_resources (resource_id, project_id) VALUES (?, ?)", sharedResourceData, SharedResourceData::resourceId, SharedResourceData::projectId);
            log.info("Migrated {} shared resource relationships", sharedResourceData.size());
        }
    }

    /**
     * Migrate environment actions (permissions for roles in different environments)
     */
    private void migrateEnvironmentActions(Connection connection,
                                           List<AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig> newProjects,
                                           Map<String, Long> projectKeyToId) throws SQLException {
        List<EnvironmentActionData> environmentActionData = new ArrayList<>();

        // Collect environment action data
        for (AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig project : newProjects) {
            Long projectId = projectKeyToId.get(project.projectKey);
            // Projects without a read-back ID, or with a null roles map, add no environment
            // actions.
            if (projectId == null || project.projectEntity.getRoles() == null) {
                continue;
            }

            collectProjectEnvironmentActions(connection, project, projectId, environmentActionData);
        }

        // Insert environment action data
        insertEnvironmentActionData(connection, environmentActionData);
    }

    private void collectProjectEnvironmentActions(Connection connection,
                                                  AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig project,
                                                  Long projectId, List<EnvironmentActionData> environmentActionData) {
        // Both lookups run once per project. SQL failures are rethrown unchecked and abort the
        // whole migration instead of skipping the project.
        Map<String, Long> roleIds = null;
        try {
            roleIds = getRoleIdsForProject(connection, projectId);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        Map<String, Long> environmentIds = null;
        try {
            environmentIds = getEnvironmentIdsForProject(connection, projectId);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }

        for (RoleEntity role : project.projectEntity.getRoles().values()) {
            // Non-custom roles were never inserted by collectCustomRoles, so they have no row to
            // attach actions to.
            if (role.getType() != RoleType.CUSTOM) {
                continue;
            }

            // Matching uses the role's display name against access_roles.name, which
            // collectCustomRoles filled from the same role.getName(), not against the snake-cased
            // role_key.
            String roleKey = role.getName();
            Long roleId = roleIds.get(roleKey);
            // A role with no stored row, or with no environment actions, is skipped.
            if (roleId == null || role.getEnvironmentActions() == null) {
                continue;
            }

            for (EnvironmentRoleEntity envAction : role.getEnvironmentActions()) {
                String envKey = envAction.getName();
                // Environments are matched by key, which migrateEnvironments set to the
                // environment name. An action naming an environment with no row for this project
                // is dropped; migrateEnvironments itself inserts no predefined environments.
                Long environmentId = environmentIds.get(envKey);
                if (environmentId != null) {
                    // One row per role and environment pair, carrying the legacy mask as the
                    // actions column.
                    environmentActionData.add(new EnvironmentActionData(roleId, environmentId, envAction.getMask()));
                }
            }
        }
    }

    /**
     * Get role IDs for a project
     */
    private Map<String, Long> getRoleIdsForProject(Connection connection, Long projectId) throws SQLException {
        Map<String, Long> roleIds = new HashMap<>();
        // Keyed by display name, not role_key; if two roles of one project share a name, the later
        // row read wins.
        String sql = "SELECT name, id FROM access_roles WHERE project_id = ?";

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, projectId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String name = resultSet.getString("name");
                    Long id = resultSet.getLong("id");
                    roleIds.put(name, id);
                }
            }
        }

        return roleIds;
    }

    /**
     * Get environment IDs for a project
     */
    private Map<String, Long> getEnvironmentIdsForProject(Connection connection, Long projectId) throws SQLException {
        Map<String, Long> environmentIds = new HashMap<>();
        // Keyed by environment_key. The query only sees environments stored with this project's
        // ID.
        String sql = "SELECT environment_key, id FROM access_environments WHERE project_id = ?";

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, projectId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String key = resultSet.getString("environment_key");
                    Long id = resultSet.getLong("id");
                    environmentIds.put(key, id);
                }
            }
        }

        return environmentIds;
    }

    /**
     * Insert environment action data
     */
    private void insertEnvironmentActionData(Connection connection, List<EnvironmentActionData> environmentActionData) throws SQLException {
        if (!environmentActionData.isEmpty()) {
            // All environment action rows go in one batch; an empty list writes nothing.
            DbMigrationUtils.executeBatchUpdate(connection,
                    "INSERT INTO access_role_environment_actions (role_id, environment_id, actions) VALUES (?, ?, ?)",
                    environmentActionData,
                    EnvironmentActionData::roleId,
                    EnvironmentActionData::environmentId,
                    EnvironmentActionData::actions);
            log.info("Migrated {} environment actions", environmentActionData.size());
        }
    }

    /**
     * Retrieve all legacy projects from the platform configuration table
     */
    private List<AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig> getAllLegacyProjects(Connection connection) throws SQLException {
        List<AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig> projects = new ArrayList<>();
        // Runs CONFIG_SELECT and parses each row as it is read. The project key comes from the
        // parsed JSON, not from config_key, which is only used in the warning.
        try (PreparedStatement statement = connection.prepareStatement(AbstractV7_1152_0_0__MigrateProjectsOnceAgain.CONFIG_SELECT); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                ProjectsMigrator.DbPConfig dbConfig = getDbPConfig(resultSet);
                Optional<ProjectEntity> projectEntity = dbPConfigToProjectEntity(dbConfig);
                if (projectEntity.isPresent()) {
                    String projectKey = projectEntity.get().getProjectKey();
                    // Null, empty or whitespace-only keys are logged and skipped, so every
                    // returned ProjectConfig has a non-blank key.
                    if (projectKey == null || projectKey.trim().isEmpty()) {
                        log.warn("Project key is empty: {}", dbConfig.key);
                    } else {
                        projects.add(ProjectConfig.builder()
                                .projectKey(projectKey)
                                .projectEntity(projectEntity.get())
                                .dbPConfig(dbConfig)
                                .build());
                    }
                }
            }
        }
        return projects;
    }

    /**
     * Convert project configs to database project format
     */
    private List<DbProject> convertToDbProjects(List<AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig> projectConfigs) {
        // Nulls returned by projectConfigToDbProject are filtered out, so the result can be
        // shorter than the input. Each kept project draws one project ID in list order.
        return projectConfigs.stream()
                .map(this::projectConfigToDbProject)
                .filter(Objects::nonNull)
                .toList();
    }

    private DbProject projectConfigToDbProject(AbstractV7_1152_0_0__MigrateProjectsOnceAgain.ProjectConfig config) {
        ProjectEntity entity = config.projectEntity;
        // Blank keys are checked again with StringUtils.isBlank; such a config is logged and left
        // out rather than inserted.
        if (StringUtils.isBlank(entity.getProjectKey())) {
            log.warn("Project key is empty: {}", config.dbPConfig.key);
            return null;
        }

        // The ID comes from projectIdGenerator. predefined is true only when the project key is
        // exactly "default".
        DbProject.DbProjectBuilder dbProjectBuilder = DbProject.builder()
                .id(projectIdGenerator.nextId())
                .projectKey(entity.getProjectKey())
                .name(entity.getName())
                .description(getProjectDescription(entity))
                .created(config.dbPConfig.created)
                .modified(config.dbPConfig.modified)
                .predefined(Objects.equals(entity.getProjectKey(), "default"));

        // Storage fields are set only when a quota exists; otherwise they stay null and
        // insertIntoTable substitutes defaults. The email flag is the negation of
        // disableEmailNotification: true becomes false, false becomes true, and null stays null.
        if (entity.getStorageQuota() != null) {
            dbProjectBuilder.storageBytes(entity.getStorageQuota().getStorageQuotaBytes())
                    .storageSoftLimit(entity.getStorageQuota().getSoftLimit())
                    .storageEmailNotification(entity.getStorageQuota().getDisableEmailNotification() != null
                            ? !entity.getStorageQuota().getDisableEmailNotification() : null);
        }

        return dbProjectBuilder.build();
    }

    /**
     * Convert PConfig entity to ProjectEntity object
     */
    @Nonnull
    private Optional<ProjectEntity> dbPConfigToProjectEntity(ProjectsMigrator.DbPConfig dbPConfig) {
        // Parses the decoded JSON into a ProjectEntity and wraps it in an Optional.
        String configuration = getConfigurationAsString(dbPConfig);
        return Optional.of(jsonUtils.readValue(configuration, ProjectEntity.class));
    }

    private String getProjectDescription(ProjectEntity entity) {
        // Null or blank descriptions become null. When the byte length in the platform default
        // charset exceeds 1024, a warning is logged and the text is cut to its first 1024
        // characters. For example, 1500 ASCII characters give 1500 bytes, so the first 1024
        // characters are kept.
        return Optional.ofNullable(entity.getDescription())
                .filter(StringUtils::isNotBlank)
                .map(description -> {
                    if (description.getBytes().length > 1024) {
                        log.warn("Project description is too long for project key: {}", entity.getProjectKey());
                        return description.substring(0, Math.min(description.length(), 1024));
                    }
                    return description;
                })
                .orElse(null);
    }

    private void insertIntoTable(Connection connection, List<DbProject> dbProjects) throws SQLException {
        // Nothing is executed for an empty list.
        if (dbProjects.isEmpty()) {
            return;
        }

        // The format fills the ten column names in the same order as the ten extractors below. A
        // null storageBytes is written as -1, and null soft-limit and notification flags are
        // written as false. Every boolean goes through DaoUtils.booleanAsByte.
        DbMigrationUtils.executeBatchUpdate(connection,
                String.format(
                        "INSERT INTO %s(%s, %s, %s, %s, %s, %s, %s, %s, %s, %s)" +
                                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        PROJECTS_TABLE, ID_COLUMN, PROJECT_KEY_COLUMN, NAME_COLUMN, DESCRIPTION_COLUMN, CREATED_COLUMN, MODIFIED_COLUMN, STORAGE_BYTES_COLUMN, STORAGE_LIMIT_COLUMN, STORAGE_NOTIFICATION_COLUMN, PREDEFINED),
                dbProjects,
                DbProject::id,
                DbProject::projectKey,
                DbProject::name,
                DbProject::description,
                DbProject::created,
                DbProject::modified,
                dbProject -> Optional.ofNullable(dbProject.storageBytes()).orElse(-1L),
                dbProject -> DaoUtils.booleanAsByte(Optional.ofNullable(dbProject.storageSoftLimit()).orElse(false)),
                dbProject -> DaoUtils.booleanAsByte(Optional.ofNullable(dbProject.storageEmailNotification()).orElse(false)),
                dbProject -> DaoUtils.booleanAsByte(dbProject.predefined()));
    }

    private String toSnakeCase(String name) {
        // Splits on runs of non-word characters, drops empty pieces, lowercases the rest and joins
        // them with underscores. " Dev  Ops-Team " becomes dev_ops_team, and underscores count as
        // word characters, so my_Role becomes my_role.
        return Arrays.stream(name.split("\\W+"))
                .filter(s -> !s.isEmpty())
                .map(String::toLowerCase)
                .collect(Collectors.joining("_"));
    }

    /**
     * Represents environment data for migration
     */
    @lombok.Builder(toBuilder = true)
    public record EnvironmentData(Long id, String environmentKey, String name, String description,
                                  Long created, Long modified, Boolean predefined, Integer ordinal,
                                  Long projectId, String category) {
    }

    /**
     * Represents resource data for migration
     */
    @lombok.Builder(toBuilder = true)
    public record ResourceData(Long id, String type, String name, Long projectId, Boolean autoShare,
                               Boolean readOnlyShare) {
    }

    /**
     * Represents role data for migration
     */
    @lombok.Builder(toBuilder = true)
    public record RoleData(Long id, String roleKey, String name, String description, Long created, Long modified,
                           Long actions, Boolean predefined, Long projectId) {
    }

    /**
     * Represents user membership data for migration
     */
    @lombok.Builder(toBuilder = true)
    public record UserData(Long projectId, Long userId, Long roleId) {
    }

    /**
     * Represents group membership data for migration
     */
    @lombok.Builder(toBuilder = true)
    public record GroupData(Long projectId, Long groupId, Long roleId) {
    }

    /**
     * Represents shared resource relationship data for migration
     */
    @lombok.Builder(toBuilder = true)
    public record SharedResourceData(Long resourceId, Long projectId) {
    }

    /**
     * Represents environment action data for migration
     */
    @lombok.Builder(toBuilder = true)
    public record EnvironmentActionData(Long roleId, Long environmentId, Long actions) {
    }

    /**
     * Holds a project config and related data
     */
    @lombok.Builder(toBuilder = true)
    public record ProjectConfig(String projectKey, ProjectEntity projectEntity, ProjectsMigrator.DbPConfig dbPConfig) {
    }

    /**
     * Represents a complete project record for database insertion with all required fields
     */
    @lombok.Builder(toBuilder = true)
    public record DbProject(Long id, String projectKey, String name, String description,
                            Long created, Long modified, Long storageBytes, Boolean storageSoftLimit,
                            Boolean storageEmailNotification, Boolean predefined) {
    }


}
