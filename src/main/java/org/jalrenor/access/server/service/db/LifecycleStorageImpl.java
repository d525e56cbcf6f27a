/*
 * Persists per-project lifecycles, each an ordered set of environment "stages" grouped by stage
 * category, and rebuilds them as LifecycleModel objects. Writes validate the model, resolve every
 * stage name to a DbEnvironment in the owning project or the "default" project, and check that the
 * environment's category matches the lifecycle category. They then take ids from
 * IdGeneratorService and insert the lifecycle row before its stage rows. Reads group stage rows by
 * their environment's category and sort them by ordinal, while updates diff each requested
 * category against the stored rows. The same class serves backup export and import, and a
 * configuration flag gates default-based creation, usage lookups and export.
 */
package org.jalrenor.access.server.service.db;

import com.fasterxml.jackson.core.type.TypeReference;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.db.dao.EnvironmentsDao;
import org.jalrenor.access.server.db.dao.LifecycleDao;
import org.jalrenor.access.server.db.dao.ProjectsDao;
import org.jalrenor.access.server.db.entity.DbEnvironment;
import org.jalrenor.access.server.db.entity.DbLifecycle;
import org.jalrenor.access.server.db.entity.DbLifecycleStage;
import org.jalrenor.access.server.db.entity.DbProject;
import org.jalrenor.access.server.db.service.IdGeneratorService;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.EnvironmentConflictException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.model.EnvironmentDetailsEntity;
import org.jalrenor.access.server.service.backup.BackupOrder;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.lifecycles.LifecycleCategoryModel;
import org.jalrenor.access.server.service.lifecycles.LifecycleModel;
import org.jalrenor.access.server.service.lifecycles.LifecycleStageModel;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.ClockUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Storage for lifecycles keyed by project. The "default" project's lifecycle is the template
 * copied for other projects and cannot be deleted. The backup annotation places its import after
 * the environments storage, so the stage names it resolves already exist.
 */
@Slf4j
@Component
@BackupOrder(importAfter = EnvironmentsStorageImpl.class)
public class LifecycleStorageImpl implements LifecycleStorage {
    /**
     * Sequence name passed to IdGeneratorService for lifecycle row ids; stage rows draw from their
     * own sequence, named on the next line.
     */
    private static final String LIFECYCLES_INDEX_TYPE = "lifecycles";
    private static final String LIFECYCLE_STAGES_INDEX_TYPE = "lifecycle_stages";
    /**
     * Key under which exportContent output is stored in a backup, returned by backupKey.
     */
    private static final String LIFECYCLES_BACKUP_KEY = "lifecycles";
    /**
     * Name of the single stage that every RELEASE category must contain, taken from the "default"
     * project; a stage key equal to it cannot be removed from lifecycles.
     */
    private static final String RELEASE_STAGE = "PROD";

    private final IdGeneratorService idGeneratorService;
    private final LifecycleDao lifecycleDao;
    private final ProjectsDao projectsDao;
    private final EnvironmentsDao environmentsDao;
    /**
     * Queried on every isLifecyclesEnabled call rather than cached in a field here.
     */
    private final InternalConfigurationServicePool accessConfigServicePool;

    public LifecycleStorageImpl(IdGeneratorService idGeneratorService, LifecycleDao lifecycleDao,
                                ProjectsDao projectsDao, EnvironmentsDao environmentsDao,
                                InternalConfigurationServicePool accessConfigServicePool) {
        this.idGeneratorService = idGeneratorService;
        this.lifecycleDao = lifecycleDao;
        this.projectsDao = projectsDao;
        this.environmentsDao = environmentsDao;
        this.accessConfigServicePool = accessConfigServicePool;
    }

    /**
     * Validates the whole model first, then resolves and checks every stage and allocates every id
     * before the first insert, so an unknown stage name or a category mismatch throws with nothing
     * written. A stage whose projectKey is "default" is looked up in the default project; any
     * other projectKey is looked up in the lifecycle's own project, whatever key it names.
     * Ordinals and created/modified times are copied from the model unchanged, which lets imported
     * lifecycles keep their timestamps.
     */
    @Override
    @Transactional
    public void createLifecycle(LifecycleModel entity) {
        validateLifecycleModel(entity);
        Long projectId = findProjectId(entity.getProjectKey());
        // When the lifecycle belongs to the default project the same id is reused instead of a
        // second lookup; otherwise the default project must exist or ProjectNotFoundException is
        // thrown, even if no stage is global.
        Long defaultProjectId = entity.getProjectKey().equals("default") ? projectId : findProjectId("default");
        long lifecycleId = nextLifecycleId();
        // toList is terminal, so the stream runs here: one stage id is drawn per requested stage
        // and each environment is fetched, all before the database writes below.
        List<DbLifecycleStage> lifecycleStages = entity.getCategories().stream().flatMap(lifecycleCategory -> {
            return lifecycleCategory.getStages().stream().map(stage -> {
                boolean isGlobalStage = stage.getProjectKey().equals("default");
                // findStage has no fallback: a non-global stage missing from the project throws
                // NotFoundException even if the default project has one with that name, unlike the
                // update path.
                DbEnvironment dbStage = isGlobalStage ? findStage(defaultProjectId, stage.getStageName()) : findStage(projectId, stage.getStageName());
                // An environment stored under one category key but listed under a different
                // lifecycle category fails here with IllegalArgumentException.
                validateLifecycleCategoryStageAssignment(lifecycleCategory, dbStage);
                return DbLifecycleStage.builder()
                        .id(nextLifecycleStageId())
                        .lifecycleId(lifecycleId)
                        .stageId(dbStage.id())
                        .ordinal(stage.getOrdinal())
                        .created(stage.getCreated())
                        .modified(stage.getModified())
                        .build();
            });
        }).toList();
        // The lifecycle row is inserted before the stage rows, which carry its id in lifecycleId.
        try {
            DbLifecycle dbLifecycle = DbLifecycle.builder()
                    .id(lifecycleId)
                    .projectId(projectId)
                    .created(entity.getCreated())
                    .modified(entity.getModified())
                    .build();
            lifecycleDao.createLifecycle(dbLifecycle);
        } catch (SQLException e) {
            log.debug("Could not create lifecycle for project: `{}`", entity.getProjectKey(), e);
            throw new AccessStorageException("Could not create lifecycle for project `%s`".formatted(entity.getProjectKey()), e);
        }

        try {
            lifecycleDao.createStages(lifecycleStages);
        } catch (SQLException e) {
            log.debug("Could not create lifecycle stages for project: `{}`", entity.getProjectKey(), e);
            throw new AccessStorageException("Could not create lifecycle stages for project `%s`".formatted(entity.getProjectKey()), e);
        }
    }

    /**
     * Builds the built-in template: PROMOTE holds the default project's DEV stage and RELEASE
     * holds its PROD stage, both at ordinal 0 and stamped with one clock reading. createLifecycle
     * then requires both environments to exist in the default project with those categories, else
     * it throws NotFoundException or IllegalArgumentException.
     */
    @Override
    @Transactional
    public void createDefaultLifecycle() {
        long now = ClockUtils.epochMillis();
        LifecycleModel defaultLifecycle = LifecycleModel.builder()
                .projectKey("default")
                .categories(List.of(LifecycleCategoryModel.builder()
                        .category(StageCategory.PROMOTE)
                        .stages(List.of(LifecycleStageModel.builder().stageName("DEV").projectKey("default").ordinal(0).created(now).modified(now).build()))
                        .build(), LifecycleCategoryModel.builder()
                        .category(StageCategory.RELEASE)
                        .stages(List.of(LifecycleStageModel.builder().stageName(RELEASE_STAGE).projectKey("default").ordinal(0).created(now).modified(now).build()))
                        .build()))
                .created(now)
                .modified(now)
                .build();
        createLifecycle(defaultLifecycle);
    }

    /**
     * Clones the default project's lifecycle for a new project, keeping categories, stage names
     * and ordinals and restamping every created/modified time with the current clock. Stage models
     * read back from the default lifecycle always carry projectKey "default", because
     * getLifecycleForDbLifecycle reports an environment owned by the lifecycle's own project under
     * the given key, here "default". The copy therefore references the global environments. Does
     * nothing when lifecycles are disabled, and throws NotFoundException when the default
     * lifecycle is missing.
     */
    @Override
    public void createProjectLifecycleFromDefault(String projectKey) {
        if (!isLifecyclesEnabled()) {
            log.debug("Lifecycles are not enabled, skipping project lifecycle creation for `{}`", projectKey);
            return;
        }
        LifecycleModel defaultLifecycle = getLifecycle("default");
        long now = ClockUtils.epochMillis();
        List<LifecycleCategoryModel> updatedProjectLifecycleCategories = defaultLifecycle.getCategories()
                .stream()
                .map(category -> {
                    List<LifecycleStageModel> updatedStages = category.getStages().stream()
                            .map(stage -> stage.toBuilder()
                                    .created(now)
                                    .modified(now)
                                    .build())
                            .toList();
                    return LifecycleCategoryModel.builder()
                            .category(category.getCategory())
                            .stages(updatedStages)
                            .build();
                })
                .toList();
        // toBuilder keeps any other fields of the default model; only the owner key, the
        // categories and the timestamps are replaced.
        LifecycleModel projectLifecycle = defaultLifecycle.toBuilder()
                .projectKey(projectKey)
                .categories(updatedProjectLifecycleCategories)
                .created(now)
                .modified(now)
                .build();

        createLifecycle(projectLifecycle);
    }

    /**
     * Resolves the key to an id, throwing ProjectNotFoundException if it is unknown, then fails
     * with NotFoundException when the project has no lifecycle row.
     */
    @Override
    public LifecycleModel getLifecycle(String projectKey) {
        Long projectId = findProjectId(projectKey);
        try {
            DbLifecycle dbLifecycle = lifecycleDao.getLifecycleByProjectId(projectId).orElseThrow(() -> new NotFoundException("Could not find lifecycle for project `%s`".formatted(projectKey)));
            return getLifecycleForDbLifecycle(projectKey, dbLifecycle);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not get lifecycle for project `%s`".formatted(projectKey),e);
        }
    }

    /**
     * Lists every lifecycle row and, for each one, looks up the owning project's key and its stage
     * rows, so each lifecycle costs one project query and one stage query. Also the data source of
     * exportContent.
     */
    @Override
    public List<LifecycleModel> getAll() {
        try {
            List<LifecycleModel> lifecycles = new ArrayList<>();
            List<DbLifecycle> dbLifecycles = lifecycleDao.getAllLifecycles();
            for (DbLifecycle dbLifecycle : dbLifecycles) {
                String projectKey = findProjectKey(dbLifecycle.projectId());
                LifecycleModel lifecycleModel = getLifecycleForDbLifecycle(projectKey, dbLifecycle);
                lifecycles.add(lifecycleModel);
            }
            return lifecycles;
        } catch (SQLException e) {
            log.debug("Could not get all lifecycles", e);
            throw new AccessStorageException("Could not get all lifecycles", e);
        }
    }

    /**
     * Reports where an environment is used. With projectKey "default" every lifecycle containing
     * the stage counts; otherwise only that project's own lifecycle does. For example, if the
     * stage sits in the lifecycles of default, A and B, asking for "default" yields
     * usedInLifecycles [default, A, B] in DAO order and usedInProjects {A: name, B: name}. Asking
     * for A yields usedInLifecycles [A] and an empty usedInProjects. The empty builder result is
     * returned when lifecycles are disabled or nothing matches.
     */
    @Override
    public EnvironmentDetailsEntity getLifecyclesUsingStage(String projectKey, String stageKey) {
        EnvironmentDetailsEntity.EnvironmentDetailsEntityBuilder stageDetailsBuilder = EnvironmentDetailsEntity.builder()
                .usedInLifecycles(List.of())
                .usedInProjects(Map.of());
        if (!isLifecyclesEnabled()) {
            return stageDetailsBuilder.build();
        }
        try {
            // The stage is found by key alone, not scoped to projectKey; an unknown key throws
            // NotFoundException.
            long stageId = findStageIdByKey(stageKey);
            List<DbLifecycleStage> dbLifecycleStages = lifecycleDao.getAllStagesById(stageId);
            if (dbLifecycleStages.isEmpty()) {
                log.debug("Could not find any lifecycle stages for stage key `{}`", stageKey);
                return stageDetailsBuilder.build();
            }
            // distinct collapses several rows pointing at the same lifecycle into one id.
            List<Long> lifecycleIds = dbLifecycleStages.stream().map(DbLifecycleStage::lifecycleId).distinct().toList();

            // For the "default" project the usage spans all projects,
            // otherwise it is restricted to the given project's lifecycle
            boolean isDefaultProject = projectKey.equals("default");
            if (!isDefaultProject) {
                Long projectId = findProjectId(projectKey);
                Optional<DbLifecycle> dbProjectLifecycle = lifecycleDao.getLifecycleByProjectId(projectId);
                if (dbProjectLifecycle.isEmpty()) {
                    log.debug("Could not find lifecycle for project `{}` so lifecycle usage of stage `{}` can not be calculated", projectKey, stageKey);
                    return stageDetailsBuilder.build();
                }
                // At most one id survives: the project's own lifecycle, and only if it contains
                // the stage.
                lifecycleIds = lifecycleIds.stream().filter(id -> id.equals(dbProjectLifecycle.get().id())).toList();
            }

            if (lifecycleIds.isEmpty()) {
                log.debug("Could not find any lifecycle stages for stage key `{}` in project `{}`", stageKey, projectKey);
                return stageDetailsBuilder.build();
            }

            List<DbLifecycle> dbLifecycles = lifecycleDao.getAllLifecyclesByIds(lifecycleIds);
            Set<Long> projectIds = dbLifecycles.stream().map(DbLifecycle::projectId).collect(Collectors.toSet());
            // projectIds is a set, so each owning project is loaded once, and projectKeys below
            // holds one entry per loaded project.
            List<DbProject> dbProjects = projectsDao.findAllById(projectIds);

            // If the given project is default, we want to show the *other* projects in which the stage is used.
            Map<String, String> usedInProjectsMap = isDefaultProject
                    ? dbProjects.stream().filter(project -> !"default".equals(project.projectKey()))
                    .collect(Collectors.toMap(DbProject::projectKey, DbProject::name)) // collect map with projectKey and name
                    : Map.of();
            List<String> projectKeys = dbProjects.stream().map(DbProject::projectKey).toList();

            return stageDetailsBuilder.usedInProjects(usedInProjectsMap)
                    .usedInLifecycles(projectKeys)
                    .build();
        } catch (SQLException e) {
            log.debug("Could not get lifecycle stages for stage key `{}`", stageKey, e);
            throw new AccessStorageException("Could not get lifecycle stages for stage key `%s`".formatted(stageKey), e);
        }
    }

    /**
     * Replaces the stages of only the categories listed; categories absent from the request are
     * left as stored. Validation rejects RELEASE and NONE, so the release stage cannot be changed
     * here. The add, update and remove counts of every category are summed, and the lifecycle's
     * modified time is bumped only when that sum is positive. The result is re-read through
     * getLifecycle, so the caller sees the stored state.
     */
    @Override
    @Transactional
    public LifecycleModel updateLifecycle(String projectKey, List<LifecycleCategoryModel> categories) {
        validateCategoriesForUpdate(projectKey, categories);

        // An empty list is valid and performs no writes, but the project and its lifecycle must
        // still exist for getLifecycle to succeed.
        if (categories.isEmpty()) {
            log.debug("No categories provided for project '{}', returning existing lifecycle", projectKey);
            return getLifecycle(projectKey);
        }

        Long projectId = findProjectId(projectKey);
        // Needed by the fallback lookup: stages not found in the project are searched for in the
        // default project.
        Long defaultProjectId = projectKey.equals("default")
                ? projectId
                : findProjectId("default");
        long currentTimeMillis = ClockUtils.epochMillis();

        try {
            DbLifecycle dbLifecycle = lifecycleDao.getLifecycleByProjectId(projectId)
                    .orElseThrow(() -> new NotFoundException("Could not find lifecycle for project `%s`".formatted(projectKey)));

            List<DbLifecycleStage> existingDbStages = lifecycleDao.getStagesByLifecycle(dbLifecycle.id());
            // Keyed by environment id, which assumes each environment appears once per lifecycle;
            // a repeated stageId would make toMap throw IllegalStateException.
            Map<Long, DbLifecycleStage> existingDbStagesMap = existingDbStages.stream()
                    .collect(Collectors.toMap(DbLifecycleStage::stageId, Function.identity()));
            log.debug("Found {} existing lifecycle stages for '{}' lifecycle", existingDbStages.size(), projectKey);

            List<DbEnvironment> existingEnvironments = environmentsDao.findAllByIds(
                    existingDbStages.stream().map(DbLifecycleStage::stageId).toList());
            // Groups the lifecycle's environments by their stored category key. List::of gives an
            // immutable one-element list per environment, so the merge function copies into an
            // ArrayList before adding. For example, DEV and QA in promote plus PROD in release
            // yield two entries, one of them holding two environments.
            Map<String, List<DbEnvironment>> existingEnvsPerCategory = existingEnvironments.stream()
                    .collect(Collectors.toMap(
                            DbEnvironment::category,
                            List::of,
                            (existing, replacement) -> {
                                List<DbEnvironment> combined = new ArrayList<>(existing);
                                combined.addAll(replacement);
                                return combined;
                            }
                    ));

            // Summed across categories; decides whether the lifecycle's modified time changes.
            int modifiedStagesCount = 0;

            // Update each lifecycle category
            for (LifecycleCategoryModel category : categories) {
                int modifiedStages = updateLifecycleCategory(category, projectId, defaultProjectId,
                        dbLifecycle, existingEnvsPerCategory, existingDbStagesMap, currentTimeMillis);
                modifiedStagesCount += modifiedStages;
                log.debug("Category '{}' resulted in {} modified stages", category.getCategory(), modifiedStages);
            }

            // Only update modified timestamp if changes were made
            if (modifiedStagesCount > 0) {
                log.debug("Updated lifecycle for project `{}` with {} modified stages", projectKey, modifiedStagesCount);
                DbLifecycle updatedDbLifecycle = dbLifecycle.toBuilder()
                        .modified(currentTimeMillis)
                        .build();
                lifecycleDao.updateLifecycleModified(updatedDbLifecycle);
                log.debug("Updated lifecycle modified timestamp to {}", currentTimeMillis);
            } else {
                log.debug("No changes made to lifecycle for project `{}`", projectKey);
            }

            log.debug("Retrieving updated lifecycle for project '{}'", projectKey);
            return getLifecycle(projectKey);

        } catch (SQLException e) {
            log.debug("Could not update lifecycle for project: `{}`", projectKey, e);
            throw new AccessStorageException("Could not update lifecycle for project `%s`".formatted(projectKey), e);
        }
    }

    /**
     * Diffs one requested category against the stored rows and returns the number of rows added,
     * reordered or deleted. Unlike createLifecycle, each stage name is resolved in the project
     * first and in the default project second, ignoring the stage model's projectKey. Example:
     * stored promote stages are DEV at 0 and QA at 1, and the request is QA at 0 and STAGING at 1.
     * QA gets an ordinal update, STAGING a new row and DEV is deleted, so 3 is returned.
     */
    private int updateLifecycleCategory(LifecycleCategoryModel category, Long projectId, Long defaultProjectId,
                                        DbLifecycle dbLifecycle,
                                        Map<String, List<DbEnvironment>> existingEnvsPerCategory,
                                        Map<Long, DbLifecycleStage> existingDbStagesMap,
                                        long currentTimeMillis) throws SQLException {

        StageCategory stageCategory = category.getCategory();
        log.debug("Updating lifecycle category '{}' with {} stages", stageCategory, category.getStages().size());

        List<DbLifecycleStage> stagesToAdd = new ArrayList<>();
        List<DbLifecycleStage> stagesToRemove = new ArrayList<>();
        List<DbLifecycleStage> stagesToUpdate = new ArrayList<>();

        // Get stages from new request and create maps for both DbEnvironment and LifecycleStageModel
        Map<Long, DbEnvironment> newEnvMap = new HashMap<>();
        // Both maps share the environment id as key, so each resolved environment can be matched
        // back to its requested ordinal; duplicate names were already rejected during validation.
        Map<Long, LifecycleStageModel> newLifecycleStageMap = new HashMap<>();

        // Populate the maps from the category stages
        category.getStages().forEach(stage -> {
            DbEnvironment dbEnv = findStageWithDefaultFallback(projectId, defaultProjectId, stage.getStageName());
            // Each resolved environment must carry this category's key, so update cannot move a
            // stage into a different category.
            validateLifecycleCategoryStageAssignment(category, dbEnv);
            newEnvMap.put(dbEnv.id(), dbEnv);
            newLifecycleStageMap.put(dbEnv.id(), stage);
        });

        // If current lifecycle doesn't have the category, it means there are no stages in it.
        // We need to create all the stages and add them to the lifecycle.
        boolean currentLifecycleHasCategory = existingEnvsPerCategory.containsKey(stageCategory.getKey());
        // existingEnvsPerCategory only has keys for categories with at least one stored stage, so
        // this branch also covers a requested category with an empty stage list, which inserts
        // nothing and returns 0.
        if (!currentLifecycleHasCategory) {
            log.debug("Adding new category '{}' to lifecycle", stageCategory);
            newEnvMap.values().forEach(newEnvFromMap -> {
                LifecycleStageModel lifecycleStage = newLifecycleStageMap.get(newEnvFromMap.id());
                DbLifecycleStage newStage = DbLifecycleStage.builder()
                        .id(nextLifecycleStageId())
                        .lifecycleId(dbLifecycle.id())
                        .stageId(newEnvFromMap.id())
                        .ordinal(lifecycleStage.getOrdinal())
                        .created(currentTimeMillis)
                        .modified(currentTimeMillis)
                        .build();
                stagesToAdd.add(newStage);
            });
            log.debug("Creating {} new lifecycle stages for category '{}'", stagesToAdd.size(), stageCategory);
            lifecycleDao.createStages(stagesToAdd);
            // Every requested stage is new in this branch, so the count equals the number of rows
            // inserted.
            return stagesToAdd.size();
        }

        // Non-null because the containsKey check above returned true.
        List<DbEnvironment> existingEnvs = existingEnvsPerCategory.get(stageCategory.getKey());

        // Create a map of existing environments for faster lookup
        Map<Long, DbEnvironment> existingEnvMap = existingEnvs.stream()
                .collect(Collectors.toMap(DbEnvironment::id, Function.identity()));
        log.debug("Found {} existing environments for category '{}'", existingEnvs.size(), stageCategory);

        // Step 1: Find new stages that already exist in the lifecycle.
        for (DbEnvironment newEnv : newEnvMap.values()) {
            LifecycleStageModel newLifecycleStage = newLifecycleStageMap.get(newEnv.id());
            log.debug("Processing new environment ID {} with ordinal {}", newEnv.id(), newLifecycleStage.getOrdinal());

            if (existingEnvMap.containsKey(newEnv.id())) {
                // Existing environment exists -> check for ordinal changes
                log.debug("Environment ID {} already exists in lifecycle", newEnv.id());
                // Present because existingEnvMap was built from environments referenced by these
                // same stored rows.
                DbLifecycleStage existingDbStage = existingDbStagesMap.get(newEnv.id());
                // Only the ordinal is compared; the row id and created time are kept, and modified
                // is set to the shared timestamp.
                if (existingDbStage.ordinal() != newLifecycleStage.getOrdinal()) {
                    log.debug("Ordinal change detected for environment ID {}: {} -> {}",
                            newEnv.id(), existingDbStage.ordinal(), newLifecycleStage.getOrdinal());
                    DbLifecycleStage updatedDbStage = existingDbStage.toBuilder()
                            .ordinal(newLifecycleStage.getOrdinal())
                            .modified(currentTimeMillis)
                            .build();
                    stagesToUpdate.add(updatedDbStage);
                }
                // If ordinals are the same, no action needed
            } else {
                // No existing environment exists -> create a new lifecycle stage
                log.debug("Adding new environment ID {} to lifecycle", newEnv.id());
                // A fresh stage id is drawn for each added stage.
                DbLifecycleStage newDbLifecycleStage = DbLifecycleStage.builder()
                        .id(nextLifecycleStageId())
                        .lifecycleId(dbLifecycle.id())
                        .stageId(newEnv.id())
                        .ordinal(newLifecycleStage.getOrdinal())
                        .created(currentTimeMillis)
                        .modified(currentTimeMillis)
                        .build();
                stagesToAdd.add(newDbLifecycleStage);
            }
        }

        // Step 2: Find existing environments that are no longer needed
        for (DbEnvironment existingEnv : existingEnvs) {
            // Stored environments of this category that the request does not name lose their row;
            // rows of other categories are never touched here.
            if (!newEnvMap.containsKey(existingEnv.id())) {
                log.debug("Environment ID {} no longer needed, marking for removal", existingEnv.id());
                DbLifecycleStage stageToRemove = existingDbStagesMap.get(existingEnv.id());
                stagesToRemove.add(stageToRemove);
            }
        }

        log.debug("Operations for category '{}': {} to add, {} to update, {} to remove",
                stageCategory, stagesToAdd.size(), stagesToUpdate.size(), stagesToRemove.size());

        // Apply changes in order:
        // 1. Delete stages that are no longer needed
        lifecycleDao.deleteLifecycleStages(stagesToRemove.stream().map(DbLifecycleStage::id).toList());

        // 2. Create new stages
        lifecycleDao.createStages(stagesToAdd);

        // 3. Update existing stages
        stagesToUpdate.forEach(stage -> {
            // The lambda cannot throw the checked SQLException, so each failed ordinal update is
            // wrapped into AccessStorageException here rather than by the caller's catch.
            try {
                lifecycleDao.updateLifecycleStageOrder(stage);
            } catch (SQLException e) {
                log.debug("Could not update lifecycle stage `{}`", stage.id(), e);
                throw new AccessStorageException("Could not update lifecycle stage `%s`".formatted(stage.id()), e);
            }
        });
        // Each operation counts once, so swapping the ordinals of two stages counts 2.
        int totalModifications = stagesToAdd.size() + stagesToUpdate.size() + stagesToRemove.size();
        log.debug("Total modifications for category '{}': {}", stageCategory, totalModifications);
        return totalModifications;
    }

    /**
     * Runs the same per-category checks as creation, but an empty list is accepted and RELEASE is
     * forbidden rather than required; NONE is rejected in both paths.
     */
    private static void validateCategoriesForUpdate(String projectKey, List<LifecycleCategoryModel> categories) {
        ArgUtils.requireNonBlank(projectKey, "Project key must not be blank");
        ArgUtils.requireNonNull(categories, "Lifecycle categories must not be null");

        // If no categories provided, that's valid for update
        if (categories.isEmpty()) {
            return;
        }

        // Validate categories are unique
        Set<StageCategory> uniqueCategories = categories.stream()
                .map(LifecycleCategoryModel::getCategory)
                .collect(Collectors.toSet());
        // Example: [PROMOTE, PROMOTE] collapses to one set element, 1 is not 2, so the request
        // fails before any lookup.
        if (uniqueCategories.size() != categories.size()) {
            throw new IllegalArgumentException("Lifecycle categories must be unique");
        }

        // Validate that disallowed categories are not included in update
        List<StageCategory> nonAllowedCategories = List.of(StageCategory.RELEASE, StageCategory.NONE);
        for (StageCategory category : nonAllowedCategories){
            if (uniqueCategories.contains(category)) {
                throw new IllegalArgumentException("Updating the " + category + " category is not allowed");
            }
        }
        // Validate each category
        categories.forEach(LifecycleStorageImpl::validateLifecycleCategoryModel);
    }

    /**
     * The default lifecycle is refused outright. For other projects a missing lifecycle is a
     * silent no-op, while an unknown project key throws ProjectNotFoundException. Stage rows are
     * deleted before the lifecycle row they reference.
     */
    @Override
    @Transactional
    public void deleteLifecycle(String projectKey) {
        if (projectKey.equals("default")) {
            log.warn("Can not delete default lifecycle");
            throw new AccessStorageException("Can not delete default lifecycle");
        }
        Long projectId = findProjectId(projectKey);
        try {
            Optional<DbLifecycle> lifecycle = lifecycleDao.getLifecycleByProjectId(projectId);
            if (lifecycle.isEmpty()) {
                log.debug("Could not find lifecycle for project `{}` so there is nothing to delete", projectKey);
                return;
            }
            long lifecycleId = lifecycle.get().id();
            lifecycleDao.deleteAllStagesForLifecycle(lifecycleId);
            lifecycleDao.deleteLifecycle(lifecycleId);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not delete lifecycle for project `%s`".formatted(projectKey),e);
        }
    }

    /**
     * One DAO call clears lifecycles in bulk, the same call importContent makes before re-creating
     * them.
     */
    @Override
    public void deleteAll() {
        try {
            log.info("Deleting all lifecycles");
            lifecycleDao.deleteAllLifecycles();
        } catch (SQLException e) {
            log.debug("Could not delete all lifecycles", e);
            throw new AccessStorageException("Could not delete all lifecycles", e);
        }
    }

    /**
     * Compares the raw key to the release stage name before any lookup, so PROD is refused even
     * when no such environment exists. Any other key must resolve to an environment id or
     * NotFoundException is thrown, and the stage is then removed from all lifecycles in one DAO
     * call.
     */
    @Override
    public void deleteStageFromLifecycles(String stageKey) {
        if (stageKey.equals(RELEASE_STAGE)) {
            String errMsg = "Can not delete release stage `"+ RELEASE_STAGE +"` from lifecycle";
            log.debug(errMsg);
            throw new AccessStorageException(errMsg);
        }
        try {
            Long stageId = findStageIdByKey(stageKey);
            lifecycleDao.deleteStageFromLifecycles(stageId);
        } catch (SQLException e) {
            log.debug("Could not delete stage `{}` from all lifecycles", stageKey, e);
            throw new AccessStorageException("Could not delete stage `%s` from all lifecycles".formatted(stageKey), e);
        }
    }

    /**
     * Guard for callers about to change an environment: an unknown key throws NotFoundException,
     * and any lifecycle row referencing the stage throws EnvironmentConflictException.
     */
    @Override
    public void validateStageNotUsedInLifecycle(String stageKey) {
        Long stageId = findStageIdByKey(stageKey);
        try {
            Optional<DbLifecycleStage> dbLifecycleStage = lifecycleDao.getStageById(stageId);
            if(dbLifecycleStage.isPresent()){
                throw new EnvironmentConflictException("Stage `%s` is used in lifecycles and can not be modified".formatted(stageKey));
            }
        } catch (SQLException e) {
            log.debug("Could not determine if stage is used in any lifecycle", e);
            throw new AccessStorageException("Could not determine if stage is used in any lifecycle", e);
        }
    }

    @Override
    public String backupKey() {
        return LIFECYCLES_BACKUP_KEY;
    }

    /**
     * Same data as getAll, so exported models keep the stored created/modified times and the stage
     * project keys that createLifecycle reads back on import.
     */
    @Override
    public List<LifecycleModel> exportContent() {
        return getAll();
    }

    /**
     * Deletes every lifecycle, then recreates each model through createLifecycle, which
     * revalidates it and resolves its stages by name. Environments must therefore be in place
     * first, and every imported lifecycle must include the RELEASE category. The saas flag is not
     * read.
     */
    @Override
    public void importContent(List<LifecycleModel> content, boolean saas) {
        try {
            log.info("Deleting existing lifecycles");
            lifecycleDao.deleteAllLifecycles();
            log.info("Importing {} lifecycles", content.size());
            for (LifecycleModel lifecycleModel : content) {
                createLifecycle(lifecycleModel);
            }
        } catch (SQLException e) {
            log.info("Could not import lifecycles", e);
            throw new AccessStorageException("Could not import lifecycles", e);
        }
    }

    @Override
    public TypeReference<List<LifecycleModel>> type() {
        // The anonymous subclass captures List<LifecycleModel> as a runtime type, which Jackson
        // needs to deserialize the backup into models rather than maps.
        return new TypeReference<>() {};
    }

    /**
     * Export follows the same flag, so nothing is exported while lifecycles are disabled.
     */
    @Override
    public boolean isExportEnabled() {
        return isLifecyclesEnabled();
    }

    /**
     * Looked up on each call, so callers see the current configuration value.
     */
    private boolean isLifecyclesEnabled() {
        return accessConfigServicePool.getInternalConfigurationService().getConfiguration().getLifecycles().getEnabled();
    }

    /**
     * Rebuilds a model from one lifecycle row: fetches its stage rows, loads their environments in
     * one query, then buckets each row by its environment's category. Categories with no rows are
     * omitted, and a lifecycle with no rows comes back with an empty category list. Categories are
     * sorted by StageCategory declaration order and stages by ordinal, so rows stored as DEV at
     * ordinal 1 and QA at ordinal 0 come back as [QA, DEV].
     */
    private LifecycleModel getLifecycleForDbLifecycle(String projectKey, DbLifecycle dbLifecycle) {
        try {
            LifecycleModel.LifecycleModelBuilder lifecycleBuilder = LifecycleModel.builder()
                    .projectKey(projectKey)
                    .categories(List.of())
                    .created(dbLifecycle.created())
                    .modified(dbLifecycle.modified());

            List<DbLifecycleStage> dbLifecycleStages = lifecycleDao.getStagesByLifecycle(dbLifecycle.id());
            if (dbLifecycleStages.isEmpty()) {
                return lifecycleBuilder.build();
            }

            Map<StageCategory, List<LifecycleStageModel>> lifecycleCategories = new HashMap<>();
            List<DbEnvironment> dbStages = getStagesByIds(dbLifecycleStages.stream().map(DbLifecycleStage::stageId).toList());
            Map<Long, DbEnvironment> idToDbStageMap = dbStages.stream().collect(Collectors.toMap(DbEnvironment::id, Function.identity()));
            for (DbLifecycleStage dbLifecycleStage : dbLifecycleStages) {
                DbEnvironment dbStage = idToDbStageMap.get(dbLifecycleStage.stageId());
                // fromValue turns the stored category string back into the enum used for grouping.
                StageCategory category = StageCategory.fromValue(dbStage.category());
                // longValue forces a numeric comparison instead of a Long reference comparison. An
                // environment owned by the lifecycle's project is reported under projectKey and
                // any other under "default", which is the form createLifecycle expects on
                // re-import.
                String stageProjectKey = dbStage.projectId().longValue() == dbLifecycle.projectId() ? projectKey : "default";
                LifecycleStageModel stageModel = LifecycleStageModel.builder()
                        .stageName(dbStage.name())
                        .projectKey(stageProjectKey)
                        .ordinal(dbLifecycleStage.ordinal())
                        .created(dbLifecycleStage.created())
                        .modified(dbLifecycleStage.modified())
                        .build();
                // Wraps the first model in a mutable ArrayList so later rows of the same category
                // can be appended.
                if (!lifecycleCategories.containsKey(category)) {
                    lifecycleCategories.put(category, new ArrayList<>(List.of(stageModel)));
                } else {
                    lifecycleCategories.get(category).add(stageModel);
                }
            }

            List<LifecycleCategoryModel> lifecycleCategoryModels = lifecycleCategories.entrySet().stream()
                    .map(entry -> LifecycleCategoryModel.builder()
                            .category(entry.getKey())
                            .stages(entry.getValue().stream().sorted(Comparator.comparingInt(LifecycleStageModel::getOrdinal)).toList())
                            .build())
                    .sorted(Comparator.comparingInt(lifecycleCategoryModel -> lifecycleCategoryModel.getCategory().ordinal()))
                    .toList();

            return lifecycleBuilder.categories(lifecycleCategoryModels).build();
        } catch (SQLException e) {
            throw new AccessStorageException("Could not get lifecycle for project `%s`".formatted(projectKey),e);
        }
    }

    /**
     * Used by every operation that takes a project key; a missing key surfaces as
     * ProjectNotFoundException and a database error as AccessStorageException.
     */
    private Long findProjectId(String projectKey) {
        try {
            return projectsDao.getProjectId(projectKey).orElseThrow(() -> new ProjectNotFoundException("Could not find project `%s`".formatted(projectKey)));
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find project `%s`".formatted(projectKey));
        }
    }

    /**
     * Reverse of findProjectId, used when listing all lifecycles, where only the project id is
     * stored.
     */
    private String findProjectKey(Long id) {
        try {
            return projectsDao.findById(id).map(DbProject::projectKey).orElseThrow(() -> new ProjectNotFoundException("Could not find project for id `%s`".formatted(id)));
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find project for id `%s`".formatted(id));
        }
    }

    private List<DbEnvironment> getStagesByIds(List<Long> stageIds) throws SQLException {
        return environmentsDao.findAllByIds(stageIds);
    }

    /**
     * Strict lookup within one project, used by createLifecycle, with no fallback to the default
     * project.
     */
    private DbEnvironment findStage(Long projectId, String stageName) {
        try {
            return environmentsDao.findByName(projectId, stageName).orElseThrow(() -> new NotFoundException("Could not find stage `%s`".formatted(stageName)));
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find stage `%s`".formatted(stageName));
        }
    }

    /**
     * Searches the project first, then the default project. Example: project A asks for "QA". If A
     * has its own QA, that one wins even when default also has QA; if not, default's QA is used;
     * if neither has it, NotFoundException is thrown.
     */
    private DbEnvironment findStageWithDefaultFallback(Long projectId, Long defaultProjectId, String stageName) {
        try {
            // First try to find stage in the specified project
            Optional<DbEnvironment> projectStage = environmentsDao.findByName(projectId, stageName);
            if (projectStage.isPresent()) {
                log.debug("Found stage `{}` in given project with id `{}`", stageName, projectId);
                return projectStage.get();
            }

            // If not found and the projectId is different from defaultProjectId,
            // try to find stage in default project i.e., use the global stage
            boolean fallbackToDefault = !projectId.equals(defaultProjectId);
            if (fallbackToDefault) {
                Optional<DbEnvironment> globalStage = environmentsDao.findByName(defaultProjectId, stageName);
                if (globalStage.isPresent()) {
                    log.debug("Found stage `{}` in default project as fallback", stageName);
                    return globalStage.get();
                }
            }

            // If still not found, throw NotFoundException
            throw new NotFoundException("Could not find stage `%s`".formatted(stageName));
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find stage `%s`".formatted(stageName));
        }
    }

    /**
     * Rules for a complete lifecycle: a non-blank owner key, a non-null category list, no repeated
     * category, no NONE category and exactly one RELEASE category, followed by the per-category
     * checks. Set.copyOf rejects null elements with NullPointerException, so a null category entry
     * fails here before the per-category null check.
     */
    private static void validateLifecycleModel(LifecycleModel lifecycle) {
        ArgUtils.requireNonBlank(lifecycle.getProjectKey(), "Project key must not be blank");
        ArgUtils.requireNonNull(lifecycle.getCategories(), "Categories must not be null");
        List<StageCategory> categories = lifecycle.getCategories().stream().map(LifecycleCategoryModel::getCategory).toList();
        Set<StageCategory> uniqueCategories = Set.copyOf(categories);
        if (uniqueCategories.size() != categories.size()) {
            throw new IllegalArgumentException("Lifecycle categories must be unique");
        }
        boolean hasNoneCategory = categories.contains(StageCategory.NONE);
        if (hasNoneCategory) {
            throw new IllegalArgumentException("Lifecycle must not contain the " + StageCategory.NONE + " category");
        }
        boolean hasReleaseCategory = categories.contains(StageCategory.RELEASE);
        if (!hasReleaseCategory) {
            throw new IllegalArgumentException("Lifecycle must contain the " + StageCategory.RELEASE + " category");
        }

        lifecycle.getCategories().forEach(LifecycleStorageImpl::validateLifecycleCategoryModel);
    }

    /**
     * Per-category rules shared by create and update: non-null category and stages, non-blank
     * stage names and project keys, and names and ordinals each unique within the category.
     * Ordinals need not start at 0 or be contiguous; for example 0, 5, 9 pass while 0, 0 fail.
     * Names are only checked within each category here.
     */
    private static void validateLifecycleCategoryModel(LifecycleCategoryModel category) {
        ArgUtils.requireNonNull(category.getCategory(), "Category must not be null");
        ArgUtils.requireNonNull(category.getStages(), "Stages must not be null");
        category.getStages().forEach(stage -> {
            ArgUtils.requireNonNull(stage.getStageName(), "Stage name must not be null in category " + category.getCategory());
            ArgUtils.requireNonBlank(stage.getStageName(), "Stage name must not be blank in category " + category.getCategory());
            ArgUtils.requireNonNull(stage.getProjectKey(), "Stage project key must not be null in category " + category.getCategory());
            ArgUtils.requireNonBlank(stage.getProjectKey(), "Stage project key must not be blank in category " + category.getCategory());
        });
        List<String> stageNames = category.getStages().stream().map(LifecycleStageModel::getStageName).toList();
        Set<String> uniqueStages = Set.copyOf(stageNames);
        if (uniqueStages.size() != stageNames.size()) {
            throw new IllegalArgumentException("Stages for category " + category.getCategory() + " must be unique");
        }
        List<Integer> ordinals = category.getStages().stream().map(LifecycleStageModel::getOrdinal).toList();
        Set<Integer> uniqueOrdinals = Set.copyOf(ordinals);
        if (uniqueOrdinals.size() != ordinals.size()) {
            throw new IllegalArgumentException("Stage ordinals in lifecycle category `%s` must be unique".formatted(category.getCategory().getKey()));
        }

        // in release category we will always only have one stage and it will be the global predefined stage
        if (category.getCategory() == StageCategory.RELEASE) {
            //make sure we only have one stage
            if (stageNames.size() != 1) {
                throw new IllegalArgumentException("Release category must contain only one stage");
            }
            // make sure that single stage is predefined global release stage
            LifecycleStageModel releaseStage = category.getStages().getFirst();
            // Both name and owner must match, so a project-local environment named PROD is still
            // rejected.
            boolean isReleaseStage = releaseStage.getStageName().equals(RELEASE_STAGE);
            boolean isDefaultProject = releaseStage.getProjectKey().equals("default");
            if (!isReleaseStage || !isDefaultProject) {
                throw new IllegalArgumentException("The one and only stage in the " + StageCategory.RELEASE + " category must be the global predefined `%s` stage".formatted(RELEASE_STAGE));
            }
        }
    }

    /**
     * StringUtils.equals is null-safe, so an environment with no category fails the check instead
     * of throwing NullPointerException, as long as the category key is set.
     */
    private static void validateLifecycleCategoryStageAssignment(LifecycleCategoryModel lifecycleSection, DbEnvironment stage) {
        String lifecycleCategory = lifecycleSection.getCategory().getKey();
        if (!StringUtils.equals(stage.category(), lifecycleCategory)) {
            throw new IllegalArgumentException("Can not assign stage `%s` with type `%s` to lifecycle category `%s`".formatted(stage.name(), stage.category(), lifecycleCategory));
        }
    }

    /**
     * Lifecycle ids and stage ids are drawn from two separately named sequences of
     * IdGeneratorService.
     */
    private long nextLifecycleId() {
        return this.idGeneratorService.nextId(LIFECYCLES_INDEX_TYPE);
    }

    private long nextLifecycleStageId() {
        return this.idGeneratorService.nextId(LIFECYCLE_STAGES_INDEX_TYPE);
    }

    /**
     * Looks an environment up by key alone, with no project scope; used by the usage, delete and
     * guard operations.
     */
    private Long findStageIdByKey(String stageKey){
        try {
            return environmentsDao.getEnvironmentId(stageKey).orElseThrow(() ->
                    new NotFoundException("Could not find stage `%s`".formatted(stageKey)));
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to fetch stage `%s`".formatted(stageKey));
        }
    }
}
