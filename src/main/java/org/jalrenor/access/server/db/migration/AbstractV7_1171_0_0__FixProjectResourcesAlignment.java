package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.function.TriFunction;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.db.entity.DbProjectResource;
import org.jalrenor.access.server.db.entity.DbProjectResourceEnvironment;
import org.jalrenor.access.server.db.entity.DbProjectSharedResource;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.storage.id.RangeBasedIdGenerator;
import org.jalrenor.storage.util.DaoUtils;

/**
 * A Migration for project resources, this will remove duplicated resources, remove invalid data in the migration stage (e.g. invalid projects in shared, invalid environments).
 * This will also, convert JSONs to DB Entities, once converted, it will update the DB.
 */
@Slf4j
public class AbstractV7_1171_0_0__FixProjectResourcesAlignment extends BaseJavaMigration {

    private static final String CONFIGS_TABLE = "access_platform_config";
    private static final String DEFAULT_PROJECT_KEY = "default";
    private static final String PROJECTS_RESOURCES_TABLE = "access_project_resources";
    private static final String PROJECT_SHARED_RESOURCE_TABLE = "access_project_shared_resources";
    private static final String PROJECT_RESOURCE_ENV_TABLE = "access_project_resource_environments";
    private static final String PROJECTS_KEY_PATTERN = "projects.%.configuration";

    private static final String CONFIG_KEY_COLUMN      = "config_key";
    private static final String CONFIG_REVISION_COLUMN = "revision";
    private static final String CONFIG_CREATED_COLUMN  = "created";
    private static final String CONFIG_MODIFIED_COLUMN = "modified";
    private static final String CONFIG_CONFIGURATION_COLUMN = "configuration";
    /**
     * The LIKE wildcard matches any key segment, including one with dots, between "projects." and
     * ".configuration".
     */
    private static final String WHERE_CLAUSE = " WHERE " + CONFIG_KEY_COLUMN + " LIKE 'projects.%.configuration'";
    private static final String CONFIG_SELECT = "SELECT * FROM " + CONFIGS_TABLE + WHERE_CLAUSE;

    private static final String DELETE_TABLE           = "DELETE FROM ";

    private static final String ALL_COLUMNS      = "id, type, name, project_id, auto_share, read_only_share";

    /**
     * A NUL separator keeps name and type apart in the composite key, so ("ab", "c") gives "ab\0c"
     * and ("a", "bc") gives "a\0bc", assuming names and types hold no NUL.
     */
    private static final String RESOURCE_KEY_SEP = "\0";
    private static final String UNKNOWN_PROJECT_KEY = "unknown";
    private static final JsonUtils JSON_UTILS = JsonUtils.getInstance();

    /**
     * One occurrence of a resource name and type within one project's V1 config.
     */
    private record ResourceLocation(String projectKey, String resourceType, String resourceName) {}

    private static String resourceKey(String resourceName, String resourceType) {
        return resourceName + RESOURCE_KEY_SEP + resourceType;
    }

    private Map<String, Long> resourceNameAndTypeToId = new HashMap<>();

    private Map<String, Long> envNameToId;
    private Map<String, Long> projectKeyToId;
    private Map<Long, String> projectIdToKey;
    private RangeBasedIdGenerator idGeneratorService;

    /**
     * Run counters, reported in the final log line.
     */
    private int resourcesMigrated;
    private int duplicatesRemoved;
    private int sharedProjectsSkipped;
    private int readOnlyNormalized;
    private int resourcesSkippedNoEnv;

    @Override
    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();
        initIdGenerator(connection);

        // Pre-load lookup tables once for the entire migration
        this.envNameToId = ProjectsMigrator.getAllEnvironmentNameAndId(connection);
        this.projectKeyToId = ProjectsMigrator.getAllProjectKeyAndId(connection);
        // Collectors.toMap throws IllegalStateException if two project keys share one id.
        this.projectIdToKey = projectKeyToId.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

        // Step 1: Read all V1 project configs from the DB
        List<ConfigAndEntity> allConfigs = readAllProjectConfigs(connection);
        // An empty result returns before the V2 tables are deleted, so existing V2 rows stay as
        // they are.
        if (allConfigs.isEmpty()) {
            log.info("[MIGRATION] No project configs found. Skipping cleanup and V2 migration.");
            return;
        }
        List<ConfigAndEntity> configsToProcess = new ArrayList<>();
        // Configs whose project key has no project row are left out of every later step. They are
        // not cleaned, not persisted, not counted as duplicates and not migrated.
        for(ConfigAndEntity ce : allConfigs) {
            if(projectKeyToId.containsKey(ce.entity.getProjectKey())) {
                configsToProcess.add(ce);
            }
        }
        // Steps 2+3: Clean V1 in memory + persist only modified configs to the DB
        cleanV1DuplicatesAndInvalidSharedProjectsInMemory(connection, configsToProcess);
        // Step 4: Clean V2 tables (DELETE)
        cleanAllTables(connection);
        // Step 5: Migrate all resources from the in-memory (cleaned) configs
        migrateResourcesFromMemory(connection, configsToProcess);
        log.info("[MIGRATION] Complete. migrated={}, duplicates_removed={}, shared_skipped={}, readOnly_normalized={}, skipped_no_env={}",
                resourcesMigrated, duplicatesRemoved, sharedProjectsSkipped, readOnlyNormalized, resourcesSkippedNoEnv);
    }

    /**
     * In-memory container for a V1 project config and its deserialized entity.
     */
    private static final class ConfigAndEntity {
        final ProjectsMigrator.DbPConfig dbConfig;
        final ProjectEntity entity;
        boolean modified;

        ConfigAndEntity(ProjectsMigrator.DbPConfig dbConfig, ProjectEntity entity) {
            this.dbConfig = dbConfig;
            this.entity = entity;
            this.modified = false;
        }
    }

    /**
     * Loads all project configs from the config table and deserializes them.
     * <br>
     * fails immediately on a corrupt config (Fix/remove the offending kv record before retrying.)
     *
     * @param connection JDBC Connection that is used to get all exiting project configs
     * @return List<ConfigAndEntity>  of project configs
     * @throws SQLException in-case of DB issue
     */
    private List<ConfigAndEntity> readAllProjectConfigs(Connection connection) throws SQLException {
        List<ConfigAndEntity> result = new ArrayList<>();
        try (PreparedStatement stmt = connection.prepareStatement(CONFIG_SELECT);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                ProjectsMigrator.DbPConfig dbConfig = getDbPConfig(rs);
                // Any parse failure stops the whole migration. It is rethrown as SQLException with
                // the config key and the original cause attached.
                try {
                    ProjectEntity entity = JSON_UTILS.readValue(
                            ProjectsMigrator.getConfigurationAsString(dbConfig), ProjectEntity.class);
                    result.add(new ConfigAndEntity(dbConfig, entity));
                } catch (Exception e) {
                    String configKey = dbConfig.getKey();
                    log.error("[MIGRATION] Corrupt project config '{}'. Aborting migration. Error: {}",
                            configKey, e.getMessage());
                    throw new SQLException("Migration aborted: corrupt project config '" + configKey +
                            "'. Fix or remove the config before re-running. Cause: " + e.getMessage(), e);
                }
            }
        }
        return result;
    }

    /**
     * Initialize the ranged id helper for 'project_resources' table.
     *
     * @param connection JDBC connection.
     * @throws SQLException in case of issue with DB.
     */
    private void initIdGenerator(Connection connection) throws SQLException {
        // Ids are reserved in ranges of 1000 under the "project_resources" key of the
        // "access_unique_ids" table. initialize() must run before the first nextId().
        this.idGeneratorService = new RangeBasedIdGenerator(new MigrationDatabaseHelper(connection),
                1000L, "access_unique_ids", "project_resources", 30);
        this.idGeneratorService.initialize();
    }

    /**
     * Clean V1 project configs in memory.
     * <br>
     * Step 1: Cleans up the JSON in memory.
     * <br>
     * Step 2: Remove resources that exist in more than one project, removing the copy from the 'default' project first.
     * <br>
     * Step 3: at the end we persist all modified projects
     *
     * @param connection  The default connector.
     * @param configs  A list of all configs from V1 that is now in memory.
     */
    private void cleanV1DuplicatesAndInvalidSharedProjectsInMemory(Connection connection, List<ConfigAndEntity> configs) {
        // Step 1: clean invalid shared project inside 'resources',
        //         and track all resource locations across all project entities.
        Map<String, List<ResourceLocation>> resourceLocations = new HashMap<>();
        for (ConfigAndEntity ce : configs) {
            // This is the first write of the flag for the run. Later steps only ever set it to
            // true.
            ce.modified = cleanInvalidSharedProjects(ce.entity);
            collectResourceLocations(ce.entity, resourceLocations);
        }

        // Step 2: remove resources that appear in more than one project JSON.
        // The copy in 'default' is removed first; the copy in the
        // alphabetically highest project key is kept.
        for (List<ResourceLocation> locations : resourceLocations.values()) {
            // Only names and types found in more than one project need a winner.
            if (locations.size() > 1) {
                removeDuplicateLocationsFromV1(configs, locations);
            }
        }

        // Step 3: persist all entities that were modified
        persistModifiedConfigs(connection, configs);
    }

    /**
     * Picks a winner (the alphabetically highest non-default project key, 'default' only if it is the sole one)
     * and removes the resource from every other project entity in memory.
     */
    private void removeDuplicateLocationsFromV1(List<ConfigAndEntity> configs, List<ResourceLocation> locations) {
        // Sorts 'default' to the front and the other keys ascending, so the last element is the
        // copy kept. For locations in 'default', 'beta' and 'alpha' the order is default, alpha,
        // beta, and 'beta' wins.
        locations.sort((a, b) -> {
            if(DEFAULT_PROJECT_KEY.equals(a.projectKey)){
                return -1;
            }
            if(DEFAULT_PROJECT_KEY.equals(b.projectKey)){
                return 1;
            }
            return a.projectKey.compareTo(b.projectKey);
        });

        // With only 'default' in the list, 'default' itself is kept.
        ResourceLocation keep = locations.get(locations.size() - 1);
        for (ResourceLocation remove : locations) {
            // Compares by reference, so only the chosen instance is skipped even if another
            // location record is equal to it.
            if (remove == keep) {
                continue;
            }
            log.warn("[V1-CLEANUP] Duplicate resource '{}' ({}). Keeping in '{}', removing from '{}'.",
                    remove.resourceName, remove.resourceType, keep.projectKey, remove.projectKey);
            removeResourceFromV1(configs, remove);
            duplicatesRemoved++;
        }
    }

    /**
     * persists all entities that were modified
     */
    private void persistModifiedConfigs(Connection connection, List<ConfigAndEntity> configs) {
        for (ConfigAndEntity ce : configs) {
            if (ce.modified) {
                ProjectsMigrator.updateDbConfig(ce.dbConfig, connection, ce.entity);
            }
        }
    }

    /**
     * Cleans invalid shared projects, removing any from shared lists that are not valid.
     *
     * @param entity - The project entity to clean.
     * @return  true if the {@code entity} was changed
     */
    private boolean cleanInvalidSharedProjects(ProjectEntity entity) {
        // A project with no resources has nothing to clean and is not flagged.
        if (entity.getResources() == null) return false;

        boolean modified = false;
        for (Map.Entry<String, ProjectResourcesEntity> typeEntry : entity.getResources().entrySet()) {
            ProjectResourcesEntity typeEntity = typeEntry.getValue();
            if (typeEntity == null || typeEntity.getResources() == null) continue;

            String resourceType = typeEntry.getKey();
            for (ProjectResourceEntity resource : typeEntity.getResources().values()) {
                if (cleanInvalidSharedProjectsForResource(resource, resourceType)) {
                    modified = true;
                }
            }
        }
        return modified;
    }

    /**
     * Removes any 'sharedWithProjects' keys that are not in the {@code projectKeyToId}.
     *
     * @param resource - entity to be cleaned.
     * @param resourceType - type of resource, used to log warn in case of removal of keys.
     * @return true if the {@code resource} is modified
     */
    private boolean cleanInvalidSharedProjectsForResource(ProjectResourceEntity resource, String resourceType) {
        Set<String> sharedWith = resource.getSharedWithProjects();
        // Null or empty shares leave the resource unchanged and unflagged.
        if (sharedWith == null || sharedWith.isEmpty()) return false;

        Set<String> valid = sharedWith.stream()
                .filter(projectKeyToId::containsKey)
                .collect(Collectors.toSet());

        // Removed keys are the original shares minus the valid ones. The same set drives both the
        // warnings and the counter.
        Set<String> removed = new HashSet<>(sharedWith);
        removed.removeAll(valid);
        if (removed.isEmpty()) return false;

        for (String projectKey : removed) {
            log.warn("[MIGRATION] Resource '{}' ({}): Shared project '{}' not found. Removing.",
                    resource.getResourceName(), resourceType, projectKey);
            sharedProjectsSkipped++;
        }

        // Replaces the shares with the filtered set, which is built from the original and is never
        // the same object.
        resource.setSharedWithProjects(valid);
        return true;
    }

    /**
     * Used to locate duplicates in every resource type.
     */
    private void collectResourceLocations(ProjectEntity entity, Map<String, List<ResourceLocation>> out) {
        if (entity.getResources() == null) return;

        String projectKey = entity.getProjectKey();
        for (Map.Entry<String, ProjectResourcesEntity> typeEntry : entity.getResources().entrySet()) {
            ProjectResourcesEntity typeEntity = typeEntry.getValue();
            if (typeEntity == null || typeEntity.getResources() == null) continue;

            String resourceType = typeEntry.getKey();
            // Each name under a type is recorded once per project. Duplicates only show up across
            // projects.
            for (String resourceName : typeEntity.getResources().keySet()) {
                String key = resourceKey(resourceName, resourceType);
                out.computeIfAbsent(key, k -> new ArrayList<>())
                        .add(new ResourceLocation(projectKey, resourceType, resourceName));
            }
        }
    }

    /**
     * Removes a resource from a V1 JSON object
     *
     * @param configs - All configs from V1.
     * @param remove - desired resource to remove.
     */
    private void removeResourceFromV1(List<ConfigAndEntity> configs, ResourceLocation remove) {
        ConfigAndEntity target = null;
        for (ConfigAndEntity ce : configs) {
            // The first config with a matching project key is the one changed.
            if (ce.entity.getProjectKey().equals(remove.projectKey)) {
                target = ce;
                break;
            }
        }
        if (target == null || target.entity.getResources() == null) return;

        // Missing types or names are a no-op, and the config stays unflagged.
        if (!target.entity.getResources().containsKey(remove.resourceType)) return;
        ProjectResourcesEntity typeEntity = target.entity.getResources().get(remove.resourceType);
        if (typeEntity == null || typeEntity.getResources() == null) return;

        if (typeEntity.getResources().containsKey(remove.resourceName)) {
            // Builds a new resources map and replaces the type entry with a new entity holding it.
            // The config is flagged so Step 3 rewrites it.
            Map<String, ProjectResourceEntity> newMap = new HashMap<>(typeEntity.getResources());
            newMap.remove(remove.resourceName);
            target.entity.getResources().put(remove.resourceType,
                    ProjectResourcesEntity.builder().resources(newMap).build());
            target.modified = true;
        }
    }

    /**
     * Step 5: Parse the cleaned in-memory configs and migrate all resources into V2 tables.
     * <br>
     * Uses the {@code configs} List that was parsed & processed in previous stages.
     *
     * @param connection The default connector
     * @param configs a list of all cleaned entities (all project configs represented in memory).
     * @throws SQLException if any DB exception occurs during insertion.
     */
    private void migrateResourcesFromMemory(Connection connection, List<ConfigAndEntity> configs)
            throws SQLException {
        List<DbProjectResource>            convertedResources     = new ArrayList<>();
        List<DbProjectSharedResource>      convertedSharedResources = new ArrayList<>();
        List<DbProjectResourceEnvironment> convertedResourceEnvironments = new ArrayList<>();

        for (ConfigAndEntity ce : configs) {
            ProjectEntity projectEntity = ce.entity;
            // The project key was already validated to exist when filtering the configs
            long projectId = projectKeyToId.get(projectEntity.getProjectKey());

            // Resources are converted before shared and environment rows for the same project
            // because createDbResource records the new id in resourceNameAndTypeToId, and the next
            // two passes look it up there. Running all three passes per project means those passes
            // read this project's ids, not ids that a later project with the same name and type
            // would overwrite.
            convertedResources.addAll(processResources(projectEntity.getResources(), projectId,
                    (resourceType, resourceEntity, boxedProjectId) ->
                            createDbResource(resourceType, resourceEntity, boxedProjectId),
                    AbstractV7_1171_0_0__FixProjectResourcesAlignment::hasEnvironments, this::onResourceSkippedNoEnv));
            convertedSharedResources.addAll(processResources(projectEntity.getResources(), projectId,
                    (resourceType, resourceEntity, boxedProjectId) ->
                            createDbSharedResourcesWithoutAutoShare(resourceType, resourceEntity, boxedProjectId),
                    null, null));
            convertedResourceEnvironments.addAll(processResources(projectEntity.getResources(), projectId,
                    (resourceType, resourceEntity, boxedProjectId) ->
                            createDbResourceEnvironments(resourceType, resourceEntity, boxedProjectId),
                    null, null));
        }

        // Second de-duplication on the converted rows. When one copy is dropped, its shared and
        // environment rows are dropped with it, so no row keeps a resource id that is never
        // inserted.
        removeDuplicatesInDefaultProject(convertedResources, convertedSharedResources, convertedResourceEnvironments);
        // Resources are inserted before their environment and shared rows, which carry the
        // resource id.
        insertIntoTable(connection, convertedResources);
        batchUpdateProjectResourceEnvironments(connection, convertedResourceEnvironments);
        batchUpdateProjectSharedResources(connection, convertedSharedResources);
        // Counts resources after de-duplication, so dropped copies are not included.
        this.resourcesMigrated = convertedResources.size();
    }

    /**
     * Removes resource duplications, dropping the copy in the "default" project if possible.<br>
     *     If one of the duplications is located in the "default" project it will be removed. If none are located in the "default": the copy in the alphabetically lowest project key is removed.
     *
     * @param convertedResources a list of all known DbProjectResource
     * @param convertedSharedResources a list of all known DbProjectSharedResources
     * @param convertedResourceEnvironments a list of all known DbProjectResourceEnvironments
     */
    private void removeDuplicatesInDefaultProject(List<DbProjectResource> convertedResources,
            List<DbProjectSharedResource> convertedSharedResources, List<DbProjectResourceEnvironment> convertedResourceEnvironments) {

        Map<String, DbProjectResource> resourceMap = new HashMap<>();
        // When there is no 'default' project, 0 is compared instead. It matches only a resource
        // whose project id is 0.
        Long defaultProjectId = projectKeyToId.getOrDefault(DEFAULT_PROJECT_KEY, 0L);

        if (!convertedResources.isEmpty()) {
            Iterator<DbProjectResource> iterator = convertedResources.iterator();
            while (iterator.hasNext()) {
                DbProjectResource resource = iterator.next();
                String key = resourceKey(resource.name(), resource.type());
                handleResource(resourceMap, defaultProjectId, resource, key,
                        convertedSharedResources, convertedResourceEnvironments);
            }
        }
        // The list is rebuilt from a HashMap, so the insert order does not follow the input order.
        convertedResources.clear();
        convertedResources.addAll(resourceMap.values());
    }

    /**
     * handles the resolving of a new {@code resource} duplication in the {@code resourceMap}<br>
     *  the copy in the "default" project is the one that gets overwritten.
     *
     * @param resourceMap a map of all known 'DbProjectResource' saved under their key.
     * @param defaultProjectId the projectId for the "default".
     * @param resource the newly introduced resource
     * @param key the key to map each resource to (derived from name, type)
     * @param convertedSharedResources a list of all known DbProjectSharedResources
     * @param convertedResourceEnvironments a list of all known DbProjectResourceEnvironments
     */
    private void handleResource(Map<String, DbProjectResource> resourceMap, Long defaultProjectId, DbProjectResource resource, String key, List<DbProjectSharedResource> convertedSharedResources, List<DbProjectResourceEnvironment> convertedResourceEnvironments) {
        if (resourceMap.containsKey(key)) {
            DbProjectResource existingResource = resourceMap.get(key);
            DbProjectResource removedResource;
            // An existing copy in 'default' is replaced by the new one. If both copies are in
            // 'default', the later one is kept.
            if (Objects.equals(existingResource.projectId(), defaultProjectId)) {
                resourceMap.remove(key);
                resourceMap.put(key, resource);
                removedResource = existingResource;
                log.warn("Resource {} already exists in default project. Overwriting it", key);
            }
            else if (Objects.equals(resource.projectId(), defaultProjectId) ){
                removedResource = resource;
                log.warn("Resource {} already exists in default project. Overwriting it", key);
            }
            else {
                // Ids with no known key compare as "unknown" in the key ordering below.
                String resourceProjectKey = projectIdToKey.getOrDefault(resource.projectId(), UNKNOWN_PROJECT_KEY);
                String existingProjectKey = projectIdToKey.getOrDefault(existingResource.projectId(), UNKNOWN_PROJECT_KEY);
                // We remove from the lower key and keep the resource of the higher key.
                String projectToRemoveFrom = ObjectUtils.min(resourceProjectKey, existingProjectKey);
                log.warn("Resource {} already exist in project {}. Overwriting it", existingResource.name(), projectToRemoveFrom);
                if (projectToRemoveFrom.equals(resourceProjectKey)){
                    removedResource = resource;
                } else {
                    removedResource = existingResource;
                    resourceMap.put(key, resource);
                }
            }
            removeRelatedEntries(removedResource.id(), convertedSharedResources, convertedResourceEnvironments);
        }
        else {
            resourceMap.put(key, resource);
        }
    }

    /**
     * Removes 'DbProjectSharedResource' and 'DbProjectResourceEnvironment' entries whose resource id is {@code resourceId}.
     *
     * @param resourceId       the ID of the resource of which all related entries are to be removed.
     * @param convertedSharedResources a list of all known DbProjectSharedResources
     * @param convertedResourceEnvironments a list of all known DbProjectResourceEnvironments
     */
    private void removeRelatedEntries(Long resourceId, List<DbProjectSharedResource> convertedSharedResources,
            List<DbProjectResourceEnvironment> convertedResourceEnvironments) {
        // Drops every shared row for the removed resource id, across all projects.
        convertedSharedResources.removeIf(sharedResource -> sharedResource.resourceId().equals(resourceId));
        convertedResourceEnvironments.removeIf(env -> Objects.equals(env.resourceId(), resourceId));
    }

    /**
     * Filters out resources where 'environments' is missing or empty in a ProjectResourceEntity.
     *
     * @param entity ProjectResourceEntity to check
     * @return true if environment exists and not empty
     */
    private static boolean hasEnvironments(ProjectResourceEntity entity) {
        // Only a null or empty set counts as missing. Names that do not match any environment
        // still pass here and are filtered later.
        Set<String> envs = entity.getEnvironments();
        return envs != null && !envs.isEmpty();
    }

    private void onResourceSkippedNoEnv(ProjectResourceEntity entity) {
        resourcesSkippedNoEnv++;
        log.info("[MIGRATION] Resource '{}' has no environments. Skipping migration.", entity.getResourceName());
    }

    /**
     * Move between all the resources in 'resourceEntityMap' and perform 'function.apply' on each, if 'includeFilter' is specified the function is activated only if 'includeFilter.test' returns <b>true</b>.
     * In case {@code includeFilter} is specified the 'skipCallback' function is called if the result of {@code 'includeFilter'} is <b>false</b>.
     *
     * @param resourceEntityMap JSON representation of the project resources
     * @param projectId the project id
     * @param function the entity-specific function to apply
     * @param includeFilter converts entities to only those that return <b>true</b>, if null all entities are included in the function.
     * @param skipCallback will be activated in case the {@code includeFilter} is <i>NOT null</i> and it returned <b>false</b>
     * @return List of objects flattened from the iteration
     */
    private <T extends Object> List<T> processResources(Map<String, ProjectResourcesEntity> resourceEntityMap, Long projectId,
            TriFunction<String, ProjectResourceEntity, Long, List<T>> function,
            Predicate<ProjectResourceEntity> includeFilter,
            Consumer<ProjectResourceEntity> skipCallback) {
        List<T> createdResources = new ArrayList<>();

        // A project with no resources map contributes nothing to any of the three lists.
        if (resourceEntityMap == null) {
            return createdResources;
        }

        for (Map.Entry<String, ProjectResourcesEntity> entry : resourceEntityMap.entrySet()) {
            ProjectResourcesEntity typeEntity = entry.getValue();
            if (typeEntity == null || typeEntity.getResources() == null) continue;

            String resourceType = entry.getKey();
            for (ProjectResourceEntity resourceEntity : typeEntity.getResources().values()) {
                createdResources.addAll(processOneResource(resourceType, resourceEntity, projectId, function, includeFilter, skipCallback));
            }
        }

        return createdResources;
    }

    /**
     * If included the function is applied, otherwise, empty list is returned.
     *
     * @param resourceType the current resource type in the map
     * @param resourceEntity the current resource entity in the map
     * @param projectId the project id
     * @param function the entity-specific function to apply
     * @param includeMapper converts entities to only those that return <b>true</b>, if null all entities are included in the function.
     * @param skipCallback will be activated in case the {@code includeMapper} is <i>NOT null</i> and it returned <b>false</b>
     * @return converted data by from the {@code function} or an empty list.
     */
    private <T> List<T> processOneResource(String resourceType, ProjectResourceEntity resourceEntity, Long projectId,
            TriFunction<String, ProjectResourceEntity, Long, List<T>> function,
            Predicate<ProjectResourceEntity> includeMapper,
            Consumer<ProjectResourceEntity> skipCallback) {
        // A null filter lets every resource through. The skip callback runs only when a filter
        // exists and rejects the resource.
        if(includeMapper != null && !includeMapper.test(resourceEntity)) {
            if(skipCallback != null) {
                skipCallback.accept(resourceEntity);
            }
            return Collections.emptyList();
        }
        return function.apply(resourceType, resourceEntity, projectId);
    }

    /**
     * Creates a {@link DbProjectResource} entity from the provided resource entity,
     * assigning it a unique ID and linking it to the given project.
     *
     * @param resourceType the type of the resource (e.g., pipeline source)
     * @param entity the {@link ProjectResourceEntity} containing resource details
     * @param projectId the ID of the project that owns this resource
     * @return a list containing the created {@link DbProjectResource}
     */
    private List<DbProjectResource> createDbResource(String resourceType, ProjectResourceEntity entity, Long projectId) {
        // Shared projects are re-filtered here, so the read-only decision uses only existing
        // projects.
        Set<String> validShared = validSharedProjects(entity);
        boolean readOnly = normalizeReadOnlyShare(entity, validShared);

        DbProjectResource dbProjectResource = DbProjectResource.builder()
                .id(this.idGeneratorService.nextId())
                .type(resourceType)
                .name(entity.getResourceName())
                .projectId(projectId)
                .autoShare(entity.isSharedWithAllProjects())
                .readOnlyShare(readOnly)
                .build();
        // Later passes look this id up by name and type. An entry for the same name and type is
        // overwritten.
        resourceNameAndTypeToId.put(resourceKey(entity.getResourceName(), resourceType), dbProjectResource.id());
        return List.of(dbProjectResource);
    }

    /**
     * Returns the subset of {@code sharedWithProjects} that correspond to real DB projects.
     *
     * @param entity the {@link ProjectResourceEntity} containing resource details
     * @return Set of valid project keys of this resource.
     */
    private Set<String> validSharedProjects(ProjectResourceEntity entity) {
        Set<String> sharedWith = entity.getSharedWithProjects();
        if (sharedWith == null || sharedWith.isEmpty()) return Collections.emptySet();
        return sharedWith.stream()
                .filter(projectKeyToId::containsKey)
                .collect(Collectors.toSet());
    }

    /**
     * if {@code readOnlyShare} is true but this resource is neither auto-shared
     * nor shared with any valid project, it is normalized to false.
     *
     * @param entity the {@link ProjectResourceEntity} containing resource details
     * @param validSharedProjects Set of valid project keys of this resource.
     * @return true if the resource is read-only shared and has a valid share
     */
    private boolean normalizeReadOnlyShare(ProjectResourceEntity entity, Set<String> validSharedProjects) {
        if (!entity.isSharedReadOnly()) return false;

        // readOnlyShare survives only if there is a real share. With sharedReadOnly=true,
        // sharedWithAll=false and shares {"ghost"}, where "ghost" has no project row, the result
        // is false.
        boolean hasShares = entity.isSharedWithAllProjects() || !validSharedProjects.isEmpty();
        if (hasShares) {
            return true;
        }
        log.info("[MIGRATION] Resource '{}': readOnlyShare=true but no shares. Normalizing to false.",
                entity.getResourceName());
        readOnlyNormalized++;
        return false;
    }

    /**
     * Creates a list of {@link DbProjectSharedResource} entities representing a resource
     * shared across multiple projects.
     *
     * @param resourceType the type of the resource (e.g., "pipeline source")
     * @param entity       the {@link ProjectResourceEntity} containing the original resource data
     * @param projectId    the ID of the project from which the resource is being shared
     * @return a list of {@link DbProjectSharedResource} objects, one for each shared project
     */
    private List<DbProjectSharedResource> createDbSharedResourcesWithoutAutoShare(String resourceType, ProjectResourceEntity entity, Long projectId) {
        List<DbProjectSharedResource> dbProjectSharedResources = new ArrayList<>();

        Long resourceId = resourceNameAndTypeToId.get(resourceKey(entity.getResourceName(), resourceType));
        // Resources shared with all projects get no per-project rows. A null id means the resource
        // got no row, for example because it had no environments, so it gets no shared rows
        // either.
        if (resourceId == null || entity.getSharedWithProjects() == null || entity.isSharedWithAllProjects()) {
            return dbProjectSharedResources;
        }

        // Project keys without a project row are filtered out again, so the shared rows match what
        // validSharedProjects allows.
        Set<String> valid = validSharedProjects(entity);
        for (String projectKey : valid) {
            Long targetProjectId = projectKeyToId.get(projectKey);
            // Project ids of -1 are never written as share targets.
            if (targetProjectId != null && !Objects.equals(targetProjectId, -1L)) {
                dbProjectSharedResources.add(DbProjectSharedResource.builder().resourceId(resourceId).projectId(targetProjectId).build());
            }
        }

        return dbProjectSharedResources;
    }

    /**
     * Creates a list of {@link DbProjectResourceEnvironment} entities representing the association
     * between a resource and one or more environments it belongs to.
     *
     * @param resourceType the type of the resource (e.g., "pipeline source")
     * @param entity       the {@link ProjectResourceEntity} containing the original resource data,
     *                     including its associated environments
     * @param projectId    the ID of the project that owns the resource
     * @return a list of {@link DbProjectResourceEnvironment} objects linking the resource to its environments
     */
    private List<DbProjectResourceEnvironment> createDbResourceEnvironments(String resourceType, ProjectResourceEntity entity, Long projectId) {
        List<DbProjectResourceEnvironment> dbProjectResourceEnvironments = new ArrayList<>();

        // A missing id means the resource got no row, so no environment rows are created for it.
        Long resourceId = resourceNameAndTypeToId.get(resourceKey(entity.getResourceName(), resourceType));
        if (resourceId == null) return dbProjectResourceEnvironments;

        Set<String> environments = entity.getEnvironments();
        if (environments == null || environments.isEmpty()){
            return dbProjectResourceEnvironments;
        }
        // Unknown environment names are skipped one by one. A resource that names only unknown
        // environments still gets its resource row but no environment rows.
        for (String envKey : environments) {
            if(envNameToId.containsKey(envKey)){
                dbProjectResourceEnvironments.add(DbProjectResourceEnvironment.builder().resourceId(resourceId).environmentId(envNameToId.get(envKey)).build());
            }
            else{
                log.warn("[MIGRATION] Resource '{}': Environment '{}' not found. Skipping.", entity.getResourceName(), envKey);
            }
        }

        return dbProjectResourceEnvironments;
    }

    /**
     * Retrieves a {@link ProjectsMigrator.DbPConfig} entity from the provided {@link ResultSet}.
     *
     * @param resultSet the {@link ResultSet} containing the current row's configuration data
     * @return a {@link ProjectsMigrator.DbPConfig} object populated with the key, configuration bytes, revision, created, and modified timestamps
     * @throws SQLException if a database access error occurs while reading from the {@link ResultSet}
     */
    @Nonnull
    private static ProjectsMigrator.DbPConfig getDbPConfig(ResultSet resultSet) throws SQLException {
        return ProjectsMigrator.DbPConfig.builder()
                .key(resultSet.getString(CONFIG_KEY_COLUMN))
                .configuration(resultSet.getBytes(CONFIG_CONFIGURATION_COLUMN))
                .revision(resultSet.getLong(CONFIG_REVISION_COLUMN))
                .created(resultSet.getLong(CONFIG_CREATED_COLUMN))
                .modified(resultSet.getLong(CONFIG_MODIFIED_COLUMN))
                .build();
    }

    /**
     * Generic template to execute a batch insert for a given table and list of domain objects.
     *
     * @param connection   JDBC connection
     * @param list         list of domain objects to insert
     * @param sql          parametrized SQL INSERT statement with placeholders
     * @param mappers      sequence of functions mapping each object to statement parameters in order
     * @throws SQLException if any database error occurs
     */
    @SafeVarargs
    private static <T> void executeBatchIfNotEmpty(Connection connection,
                                            List<T> list,
                                            String sql,
                                            Function<T, ?>... mappers) throws SQLException {
        // Null or empty lists return before any statement is prepared.
        if(list == null || list.isEmpty()){
            return;
        }
        DbMigrationUtils.executeBatchUpdate(connection, sql, list, mappers);
    }

    /**
     * Insert the 'convertedResources' into the DB ({@value PROJECTS_RESOURCES_TABLE}).
     *
     * @param connection JDBC connection
     * @param convertedResources list of DbProjectResource objects to insert
     * @throws SQLException if any database error occurs
     */
    private void insertIntoTable(Connection connection, List<DbProjectResource> convertedResources) throws SQLException {
        // Parameter order must match ALL_COLUMNS: id, type, name, project_id, auto_share,
        // read_only_share.
        String sql = String.format(
                "INSERT INTO " + PROJECTS_RESOURCES_TABLE +"(%s) VALUES (?, ?, ?, ?, ?, ?)", ALL_COLUMNS);

        // Booleans are written as bytes through DaoUtils, in the same order as the placeholders.
        executeBatchIfNotEmpty(connection, convertedResources, sql,
                DbProjectResource::id,
                DbProjectResource::type,
                DbProjectResource::name,
                DbProjectResource::projectId,
                r -> DaoUtils.booleanAsByte(r.autoShare()),
                r -> DaoUtils.booleanAsByte(r.readOnlyShare()));
    }

    /**
     * Batch inserts {@link DbProjectResourceEnvironment} records into the {@value PROJECT_RESOURCE_ENV_TABLE} table.
     *
     * @param connection                 the JDBC connection to use for executing the batch insert
     * @param dbProjectResourceEnvironments the list of {@link DbProjectResourceEnvironment} objects to be inserted
     * @throws SQLException if a database error occurs during batch execution
     */
    private void batchUpdateProjectResourceEnvironments(Connection connection, List<DbProjectResourceEnvironment> dbProjectResourceEnvironments) throws SQLException {
        executeBatchIfNotEmpty(connection,dbProjectResourceEnvironments,
                "INSERT INTO " + PROJECT_RESOURCE_ENV_TABLE + " (resource_id, environment_id) VALUES (?, ?)",
                DbProjectResourceEnvironment::resourceId,
                DbProjectResourceEnvironment::environmentId);
    }

    /**
     * Batch inserts {@link DbProjectSharedResource} records into the {@value PROJECT_SHARED_RESOURCE_TABLE} table.
     *
     * @param connection             the JDBC connection to use for executing the batch insert
     * @param dbProjectSharedResources the list of {@link DbProjectSharedResource} objects to be inserted
     * @throws SQLException if a database error occurs during batch execution
     */
    private void batchUpdateProjectSharedResources(Connection connection, List<DbProjectSharedResource> dbProjectSharedResources) throws SQLException {
        executeBatchIfNotEmpty(connection, dbProjectSharedResources,
                "INSERT INTO " + PROJECT_SHARED_RESOURCE_TABLE + " (resource_id, project_id) VALUES (?, ?)",
                DbProjectSharedResource::resourceId,
                DbProjectSharedResource::projectId);
    }

    /**
     * Deletes all rows from the V2 project resource tables.
     *
     * @param connection an open DB connection to be used
     * @throws SQLException if DB exception occurred
     */
    private void cleanAllTables(Connection connection) throws SQLException {
        // The tables holding resource_id are emptied before the resources table, so no referencing
        // row outlives its resource during the delete.
        cleanTable(connection, PROJECT_RESOURCE_ENV_TABLE);
        cleanTable(connection, PROJECT_SHARED_RESOURCE_TABLE);
        cleanTable(connection, PROJECTS_RESOURCES_TABLE);
    }

    private void cleanTable(Connection connection, String tableName) throws SQLException {
        try {
            DbMigrationUtils.executeUpdate(connection, DELETE_TABLE + tableName);
        } catch (SQLException e) {
            // Wraps the failure with the table name and keeps the original exception as the cause.
            throw new SQLException("Failed to clean table " + tableName, e);
        }
    }
}
