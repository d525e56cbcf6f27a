/*
 * Stores and retrieves environments in the database. Each environment belongs to a project looked
 * up by key, and the project "default" holds the predefined environments and receives every
 * key-less overload. Public methods resolve the project key to an id through ProjectsDao, call the
 * environment DAOs, and map rows to EnvironmentModel through EnvironmentsMapper, wrapping
 * SQLException in AccessStorageException. Deletion first validates against roles, project
 * resources and lifecycles, then removes the admin role's actions and the resource links before
 * the environment row. Backup export returns every environment with its custom data; import clears
 * the environment tables and recreates rows with their original timestamps.
 */
package org.jalrenor.access.server.service.db;

import com.fasterxml.jackson.core.type.TypeReference;

import jakarta.annotation.Nonnull;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.access.server.db.dao.EnvironmentActionsDao;
import org.jalrenor.access.server.db.dao.EnvironmentCustomDataDao;
import org.jalrenor.access.server.db.dao.EnvironmentsDao;
import org.jalrenor.access.server.db.dao.ProjectResourceEnvironmentDao;
import org.jalrenor.access.server.db.dao.ProjectsDao;
import org.jalrenor.access.server.db.dao.RolesDao;
import org.jalrenor.access.server.db.entity.DbCustomDataEntry;
import org.jalrenor.access.server.db.entity.DbEnvironment;
import org.jalrenor.access.server.db.entity.DbProject;
import org.jalrenor.access.server.db.entity.DbRole;
import org.jalrenor.access.server.db.util.SQLRuntimeException;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.EnvironmentConflictException;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.model.CustomDataImpl;
import org.jalrenor.access.server.model.mapping.type.CustomDataMapper;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.service.backup.BackupOrder;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.db.mappers.EnvironmentsMapper;
import org.jalrenor.access.server.service.environments.EnvironmentModel;
import org.jalrenor.access.server.service.environments.EnvironmentUtils;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.jalrenor.common.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Import through importContent resolves each environment's project key with findProjectId and
 * fails with ProjectNotFoundException for an unknown project, so the projects have to exist
 * already; the annotation names the projects storage as the one to import first.
 */
@Component
@BackupOrder(importAfter = ProjectsStorageServiceImpl.class)
public class EnvironmentsStorageImpl implements EnvironmentsStorage {
    private static final Logger log = LoggerFactory.getLogger(EnvironmentsStorageImpl.class);
    /**
     * Custom data key that addDependabotConfig writes on the PROD environment, with the flag
     * stored as the text "true" or "false".
     */
    private static final String GITHUB_DEPENDABOT_ENABLE = "github.dependabot.enable";
    private final EnvironmentsDao dao;
    private final EnvironmentsMapper mapper;

    private final EnvironmentCustomDataDao environmentCustomDataDao;
    private final CustomDataMapper customDataMapper;
    private final ProjectsDao projectsDao;
    private final ProjectResourceEnvironmentDao resourcesEnvDao;
    private final EnvironmentActionsDao environmentActionsDao;
    private final RolesDao rolesDao;
    private final RolesStorageService rolesStorageService;
    private final ProjectResourcesStorage projectResourcesStorage;
    private final LifecycleStorage lifecycleStorage;
    private final InternalConfigurationServicePool accessConfigServicePool;

    /**
     * Sole constructor, so Spring supplies every collaborator by constructor injection; all fields
     * are final and are set only here.
     */
    public EnvironmentsStorageImpl(EnvironmentsDao dao,
                                   EnvironmentsMapper mapper,
                                   EnvironmentCustomDataDao environmentCustomDataDao,
                                   CustomDataMapper customDataMapper,
                                   ProjectsDao projectsDao,
                                   ProjectResourceEnvironmentDao resourcesEnvDao,
                                   EnvironmentActionsDao environmentActionsDao,
                                   RolesDao rolesDao,
                                   RolesStorageService rolesStorageService,
                                   ProjectResourcesStorage projectResourcesStorage, LifecycleStorage lifecycleStorage,
                                   InternalConfigurationServicePool accessConfigServicePool) {
        this.dao = dao;
        this.mapper = mapper;
        this.environmentCustomDataDao = environmentCustomDataDao;
        this.customDataMapper = customDataMapper;
        this.projectsDao = projectsDao;
        this.resourcesEnvDao = resourcesEnvDao;
        this.environmentActionsDao = environmentActionsDao;
        this.rolesDao = rolesDao;
        this.rolesStorageService = rolesStorageService;
        this.projectResourcesStorage = projectResourcesStorage;
        this.lifecycleStorage = lifecycleStorage;
        this.accessConfigServicePool = accessConfigServicePool;
    }

    @Override
    public void create(EnvironmentModel model) {
        // Key-less overload that targets the project "default"; the created model it returns is
        // discarded.
        create("default", model);
    }

    @Override
    public EnvironmentModel create(String projectKey, EnvironmentModel model) {
        return create(projectKey, model, false);
    }

    @Override
    public EnvironmentModel createFederated(String projectKey, EnvironmentModel entity) {
        return create(projectKey, entity, true);
    }

    /**
     * Shared by create and createFederated, and resolves the project first, so an unknown key
     * fails with ProjectNotFoundException before any insert. With updateTimestamp false the row
     * keeps whatever created and modified values toDbObject produced. With true both values are
     * copied from the incoming model. The returned model is mapped from the inserted object, not
     * read back from the database.
     */
    private EnvironmentModel create(String projectKey, EnvironmentModel model, boolean updateTimestamp) {
        Long projectId = findProjectId(projectKey);
        DbEnvironment dbObject = mapper.toDbObject(projectId, model);
        if (updateTimestamp) {
            dbObject = dbObject.toBuilder().created(model.getCreated()).modified(model.getModified()).build();
        }

        try {
            dao.create(dbObject);
            return mapper.toModelFromDb(projectKey, dbObject);
        } catch (SQLException e) {
            log.debug("Could not create an environment: `{}`", model.getName(), e);
            throw new AccessStorageException(
                    "Could not create an environment with name `%s`".formatted(model.getName()), e);
        }
    }

    @Override
    public List<EnvironmentModel> list() {
        return list("default");
    }

    @Override
    public List<EnvironmentModel> list(String projectKey) {
        Long projectId = findProjectId(projectKey);
        // Sorted by the stored ordinal in ascending order, so rows with ordinals 2, 0, 1 come back
        // as 0, 1, 2.
        return mapper.toModelsFromDb(projectKey, getEnvironments(projectId).stream()
                .sorted(Comparator.comparingInt(DbEnvironment::ordinal)).toList());
    }

    @Override
    public List<EnvironmentModel> list(String projectKey, boolean includeGlobal, boolean includeCustomData) {
        Long projectId = findProjectId(projectKey);
        List<DbEnvironment> dbEnvironments = new ArrayList<>(getEnvironments(projectId));

        // The global environments are those of the default project. When the requested project is
        // itself "default" they are already in the list, and adding them again would duplicate
        // every row. Global rows are appended after the project's own rows, are mapped with the
        // requested projectKey, and no ordinal sort is applied here.
        if (includeGlobal && !"default".equals(projectKey)) {
            long projectIdForGlobal = findProjectId("default");
            dbEnvironments.addAll(getEnvironments(projectIdForGlobal));
        }

        List<Long> environmentIds = dbEnvironments.stream().map(DbEnvironment::id).toList();
        // One batched query covers all ids instead of one query per environment; an id without
        // entries is simply absent from the map.
        Map<Long, List<DbCustomDataEntry>> customDataMap = fetchAllCustomData(environmentIds);

        return dbEnvironments.stream()
                .map(dbEnv -> {
                    EnvironmentModel model = mapper.toModelFromDb(projectKey, dbEnv);
                    // Only environments that have entries get their customData replaced; the
                    // others keep what the mapper produced.
                    if (customDataMap.containsKey(dbEnv.id())) {
                        model = model.toBuilder()
                                .customData(customDataMapper.customDataMap(customDataMap.get(dbEnv.id())))
                                .build();
                    }
                    return model;
                })
                .toList();
    }

    private Map<Long, List<DbCustomDataEntry>> fetchAllCustomData(List<Long> environmentIds) {
        // Empty input returns early, so the DAO never receives an empty id list. A failing query
        // is logged and treated as no custom data, so callers still get their environments, just
        // without custom data.
        if (environmentIds.isEmpty()) {
            return Map.of();
        }
        try {
            return environmentCustomDataDao.getEntries(environmentIds);
        } catch (SQLException e) {
            log.debug("Could not fetch custom data for environments", e);
            return Map.of();
        }
    }

    @Override
    public Optional<EnvironmentModel> get(String projectKey, String name) {
        Long projectId = findProjectId(projectKey);
        try {
            // A missing environment gives an empty Optional; only a SQL failure throws.
            return dao.findByName(projectId, name).map(dbEnvironment -> mapper.toModelFromDb(projectKey, dbEnvironment));
        } catch (SQLException e) {
            log.debug("Could not find environment: `%s` ".formatted(name), e);
            throw new AccessStorageException("Could not find environment: `%s` ".formatted(name), e);
        }
    }

    @Override
    public List<EnvironmentModel> getAll() {
        try {
            List<EnvironmentModel> models = new ArrayList<>();
            List<DbEnvironment> dbEnvironments = dao.getAll();
            // Skips the custom data query when there are no environments; otherwise a single query
            // fetches the entries for all ids.
            Map<Long, List<DbCustomDataEntry>> customDataMap = dbEnvironments.isEmpty() ? Map.of()
                    : environmentCustomDataDao.getEntries(dbEnvironments.stream().map(DbEnvironment::id).toList());

            dbEnvironments.forEach(dbEnvironment -> {
                // Environments without entries get custom data built from an empty list instead of
                // keeping the mapper's value, so every returned model carries custom data.
                CustomDataImpl customData = customDataMapper.customDataMap(
                        customDataMap.getOrDefault(dbEnvironment.id(), List.of())
                );
                // The project key is looked up once per environment, so this issues one project
                // query for each row. An environment whose project cannot be found makes the whole
                // call fail with ProjectNotFoundException.
                EnvironmentModel model = mapper.toModelFromDb(findProjectKey(dbEnvironment.projectId()), dbEnvironment)
                        .toBuilder().customData(customData).build();
                models.add(model);
            });
            return models;
        } catch (SQLException e) {
            log.debug("Could not find all environments", e);
            throw new AccessStorageException("Could not find all environments", e);
        }
    }

    @Override
    public EnvironmentModel rename(String name, String newName) {
        return rename("default", name, newName);
    }

    @Override
    public EnvironmentModel rename(String projectKey, String name, String newName) {
        Long projectId = findProjectId(projectKey);
        return renameEnvironment(projectId, name, newName);
    }

    @Override
    public EnvironmentModel update(String projectKey, String name, EnvironmentModel newEnvModel) {
        Long projectId = findProjectId(projectKey);
        try {
            // A missing name throws NotFoundException, which the SQLException handler below does
            // not catch, so it reaches the caller unchanged.
            var dbObject = dao.findByName(projectId, name)
                    .orElseThrow(() -> new NotFoundException("Could not find environment `%s`".formatted(name)));
            return update(projectKey, newEnvModel, dbObject);
        } catch (SQLException e) {
            log.debug("Could not update environment `{}` to `{}`", name, newEnvModel.getName(), e);
            throw new AccessStorageException("Could not update environment", e);
        }
    }

    @Override
    public EnvironmentModel update(String projectKey, EnvironmentModel environmentModel) {
        // Finds the row by the model's environment key rather than by name, so the name itself can
        // be changed through this overload.
        Long projectId = findProjectId(projectKey);
        try {
            String environmentKey = environmentModel.getEnvironmentKey();
            var dbObject = dao.findByKey(projectId, environmentKey)
                    .orElseThrow(() -> new NotFoundException("Could not find environment `%s`".formatted(environmentKey)));
            return update(projectKey, environmentModel, dbObject);
        } catch (SQLException e) {
            log.debug("Could not update environment `{}` to `{}`",
                    environmentModel.getEnvironmentKey(), environmentModel.getName(), e);
            throw new AccessStorageException("Could not update environment", e);
        }
    }

    /**
     * Common path for both update overloads. Predefined environments are refused before
     * validation. After that only the name, the category key and the modified time change, and
     * dao.update writes only those columns, so any other field of newEnvModel is ignored.
     */
    private EnvironmentModel update(String projectKey, EnvironmentModel newEnvModel, DbEnvironment dbObject) throws SQLException {
        if (dbObject.predefined()) {
            log.info("Cannot update predefined environment `{}`", dbObject.name());
            throw new ForbiddenException("Cannot update predefined environments");
        }
        validateUpdateEnvironment(dbObject, newEnvModel);

        // The category is stored as its key string, the same form that validateUpdateEnvironment
        // compares; modified becomes the current epoch milliseconds.
        dbObject = dbObject.toBuilder().name(newEnvModel.getName()).category(newEnvModel.getCategory().getKey()).modified(ClockUtils.epochMillis()).build();
        dao.update(dbObject.id(), dbObject.name(), dbObject.category(), dbObject.modified());
        return mapper.toModelFromDb(projectKey, dbObject);
    }

    /**
     * Renames by looking up the current name. The returned model is the found row with only its
     * name replaced, built before the write, and dao.rename receives just the id and the new name.
     */
    private EnvironmentModel renameEnvironment(Long projectId, String name, String newName) {
        try {
            var dbObject = dao.findByName(projectId, name)
                    .map(dbEnvironment -> dbEnvironment.toBuilder().name(newName).build()).orElseThrow(
                            () -> new NotFoundException("Could not find environment `%s`".formatted(
                                    name)));
            // The project key is read back from the id only so the returned model can be mapped.
            String projectKey = findProjectKey(projectId);
            dao.rename(dbObject.id(), newName);
            return mapper.toModelFromDb(projectKey, dbObject);
        } catch (SQLException e) {
            log.debug("Could not update environment `{}` to `{}`", name, newName, e);
            throw new AccessStorageException("Could not update environment name", e);
        }
    }

    @Override
    public EnvironmentModel delete(String name) {
        return delete("default", name);
    }

    @Override
    public EnvironmentModel delete(String projectKey, String name) {
        try {
            // Validation runs before anything is removed, so a rejected delete leaves the
            // environment's rows in place. When lifecycles are disabled, validation may already
            // have removed the stage from lifecycles.
            validateDeleteEnvironments(projectKey, name);
            Long projectId = findProjectId(projectKey);
            DbEnvironment dbEnvironment = dao.findByName(projectId, name).orElseThrow(
                    () -> new NotFoundException("Could not find environment `%s`".formatted(
                            name)));
            // Second guard. Validation matched predefined names case-insensitively, while this
            // checks the stored flag, which also catches flagged rows whose name matches no
            // predefined name.
            if (dbEnvironment.predefined()) {
                log.info("Cannot remove predefined environment `{}`", dbEnvironment.name());
                throw new ForbiddenException("Cannot remove predefined environments");
            }
            // Dependent rows go first: the environment's actions under the project admin role,
            // then its resource links, and only then the environment row itself.
            removeEnvFromProjectAdmin(name, projectId, dbEnvironment);
            int rowCount = resourcesEnvDao.deleteAllProjectResourceEnvironmentByEnvId(dbEnvironment.id());
            log.debug("Delete {} rows from resource environment table", rowCount);

            dao.delete(dbEnvironment.id());
            return mapper.toModelFromDb(projectKey, dbEnvironment);
        } catch (SQLException e) {
            log.debug("Could not delete environment `{}`", name, e);
            throw new AccessStorageException("Could not delete environment", e);
        }
    }

    @Override
    public void deleteAll(String projectKey) {
        try {
            // Removes only the project's environment rows through the DAO. Unlike delete and
            // deleteAll(), it runs no validation and does not touch role actions or resource links
            // here.
            Long projectId = findProjectId(projectKey);
            dao.deleteAllForProject(projectId);
        } catch (SQLException e) {
            log.debug("Could not delete project {} environments", projectKey, e);
            throw new AccessStorageException("Could not delete environments", e);
        }
    }


    private void removeEnvFromProjectAdmin(String name, Long projectId, DbEnvironment dbEnvironment) throws SQLException {
        // Looks up the canned project admin role of this project by name. If the project has no
        // such role, nothing is removed; otherwise the environment's action rows for that role are
        // deleted, with the id passed as a one-element list.
        Optional<DbRole> dbRole = rolesDao.findRoleByRoleNameAndProjectId(CannedRoles.PROJECT_ADMIN.getName(),
                projectId);
        if (dbRole.isPresent()) {
            log.debug("remove environment `{}` from role `{}`", name, dbRole.get().getName());
            environmentActionsDao.delete(List.of(dbEnvironment.id()), dbRole.get().getId());
        }
    }

    @Override
    public void reorder(List<EnvironmentModel> envs) {
        reorder("default", envs);
    }

    @Override
    public void reorder(String projectKey, List<EnvironmentModel> envs) {
        // The list must name exactly the project's environments, as checked in
        // reorderEnvironments.
        Long projectId = findProjectId(projectKey);
        reorderEnvironments(projectId, envs);
    }

    @Override
    public void createDefaultEnvironments() {
        try {
            // Predefined environments belong to the default project. Each entry of the predefined
            // list becomes one row with the predefined flag set, and that flag later blocks update
            // and delete. A SQL failure stops the loop at that entry, and rows inserted before it
            // are not removed here.
            Long projectId = findProjectId("default");
            for (EnvironmentEntity env : EnvironmentUtils.PRE_DEFINED_ENV_NAMES) {
                DbEnvironment dbObject = mapper.toDbObject(projectId, mapper.toModel(env));
                dao.create(dbObject.toBuilder().predefined(true).build());
            }
        } catch (SQLException e) {
            log.debug("Could not create default environments", e);
            throw new AccessStorageException("Could not create default environments", e);
        }
    }

    private void reorderEnvironments(Long projectId, List<EnvironmentModel> envs) {
        // Input content check
        List<DbEnvironment> dbEnvironments = getEnvironments(projectId);
        // Compares the stored count with the number of distinct requested models, as judged by
        // their equals. For example, three stored environments against a request [A, B, B] with
        // two equal B entries gives 3 against 2, and the request is rejected.
        if (dbEnvironments.size() != new HashSet<>(envs).size()) {
            log.debug("Could not reorder envs, size mismatch");
            throw new AccessStorageException("Could not reorder envs, size mismatch");
        }

        // Keyed by name; Collectors.toMap throws IllegalStateException if two stored environments
        // of the project share a name.
        Map<String, DbEnvironment> envsMap =
                dbEnvironments.stream().collect(Collectors.toMap(DbEnvironment::name, Function.identity()));

        List<Long> envIds = new ArrayList<>();
        // Each requested name must exist in the project, and the first unknown name aborts before
        // anything is written. For example, stored {DEV, QA, PROD} with request [PROD, DEV, QA]
        // yields the ids of PROD, DEV and QA in that order.
        for (EnvironmentModel model : envs) {
            if (!envsMap.containsKey(model.getName())) {
                log.debug("Unrecognized env {}", model.getName());
                throw new AccessStorageException("Could not reorder envs, missing environment");
            }
            // IDs in the requested order, passed to dao.reorder()
            envIds.add(envsMap.get(model.getName()).id());
        }

        try {
            dao.reorder(envIds);
        } catch (SQLException e) {
            log.debug("Could not reorder environments", e);
            throw new AccessStorageException("Could not reorder environments", e);
        }
    }

    private List<DbEnvironment> getEnvironments(@Nonnull Long projectId) {
        // Wraps the DAO list so callers get AccessStorageException instead of a checked
        // SQLException; the callers shown pass ids obtained from findProjectId.
        try {
            return dao.list(projectId);
        } catch (SQLException e) {
            log.debug("Could not retrieve environments", e);
            throw new AccessStorageException("Could not retrieve environments", e);
        }
    }

    private Long findProjectId(String projectKey) {
        // Every project-scoped method starts here. An unknown key gives ProjectNotFoundException,
        // and a SQL failure gives an AccessStorageException that carries only the message.
        try {
            return projectsDao.getProjectId(projectKey).orElseThrow(
                    () -> new ProjectNotFoundException("Could not find project `%s`".formatted(projectKey)));
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find project `%s`".formatted(projectKey));
        }
    }

    private String findProjectKey(Long id) {
        // Reverse lookup that attaches a project key to rows carrying only the project id.
        try {
            return projectsDao.findById(id).map(DbProject::projectKey).orElseThrow(
                    () -> new ProjectNotFoundException("Could not find project for id`%s`".formatted(id)));
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find project for id`%s`".formatted(id));
        }
    }

    @Override
    public String backupKey() {
        // Key under which this storage's content is stored in a backup.
        return "environments";
    }

    @Override
    public List<EnvironmentModel> exportContent() {
        // Export is the full getAll result, custom data included.
        return getAll();
    }

    @Override
    public void importContent(List<EnvironmentModel> content, boolean saas) {
        // Replace semantics: everything is deleted before import, so the imported list becomes the
        // complete set of environments. SQLRuntimeException is caught alongside SQLException, and
        // both are rethrown as AccessStorageException.
        try {
            log.info("Deleting existing environments");
            deleteAll();
            log.info("Importing {} environments", content.size());
            create(content);
        } catch (SQLException | SQLRuntimeException e) {
            log.info("Could not import environments", e);
            throw new AccessStorageException("Could not import environments", e);
        }
    }

    @Override
    public void deleteAll() {
        try {
            // Clears resource links and environment actions before the environment rows, the same
            // dependents-first order that delete uses for a single environment.
            resourcesEnvDao.deleteAll();
            environmentActionsDao.deleteAll();
            dao.deleteAll();
        } catch (SQLException e) {
            log.info("Could not delete all environments", e);
            throw new AccessStorageException("Could not delete all environments", e);
        }
    }

    private void create(List<EnvironmentModel> environments) throws SQLException {
        // Grouping by project key makes findProjectId run once per project rather than once per
        // environment. Created and modified are copied from each model, which keeps the exported
        // timestamps.
        Map<String, List<EnvironmentModel>> environmentsGroupedByProjectKey = environments.stream()
                .collect(Collectors.groupingBy(EnvironmentModel::getProjectKey));

        List<DbEnvironment> dbEnvironments = new ArrayList<>();
        List<DbCustomDataEntry> customDataEntries = new ArrayList<>();
        for (var entry : environmentsGroupedByProjectKey.entrySet()) {
            String projectKey = entry.getKey();
            Long projectId = findProjectId(projectKey);
            List<EnvironmentModel> models = entry.getValue();
            for (EnvironmentModel model : models) {
                var dbEnvironment = mapper.toDbObject(projectId, model).toBuilder()
                        .created(model.getCreated()).modified(model.getModified())
                        .build();

                // The predefined flag is recomputed rather than read from the model, so a restored
                // built-in environment stays protected from update and delete.
                if (isPredefined(dbEnvironment)) {
                    dbEnvironment = dbEnvironment.toBuilder().predefined(true).build();
                }
                dbEnvironments.add(dbEnvironment);
                // Models with null custom data add no entries; entries are linked through
                // dbEnvironment.id() as set by the mapper.
                if (model.getCustomData() != null) {
                    customDataEntries.addAll(customDataMapper.customDataMap(model.getCustomData(), dbEnvironment.id()));
                }
            }
        }
        // Both lists are written in bulk after the loop: custom data entries first, then all
        // environments in a single dao.create call.
        environmentCustomDataDao.createEntries(customDataEntries);
        dao.create(dbEnvironments);
    }

    private boolean isPredefined(DbEnvironment environment) {
        // A row counts as predefined only if its environment key equals a predefined entry's id
        // and its name equals that same entry's name, both compared case-sensitively. A predefined
        // environment that was renamed before export is therefore imported without the flag.
        return EnvironmentUtils.PRE_DEFINED_ENV_NAMES.stream().anyMatch(predef -> predef.getId().equals(environment.environmentKey()) && predef.getName().equals(environment.name()));
    }

    private void validateDeleteEnvironments(String projectKey, String environmentName) {
        // The name check ignores case: if a predefined entry is named PROD, deleting "prod" is
        // refused as well.
        if (EnvironmentUtils.PRE_DEFINED_ENV_NAMES.stream().anyMatch(env -> env.getName().equalsIgnoreCase(environmentName))) {
            throw new ForbiddenException(String.format("Could not remove predefined environment `%s`", environmentName));
        }
        // Existence is checked through get, so a missing environment raises NotFoundException with
        // a delete-specific message.
        EnvironmentModel environmentModel = get(projectKey, environmentName)
                .orElseThrow(() -> new NotFoundException(String.format("Could not delete environment with name `%s`; environment with the name does not exists", environmentName)));
        // Both checks take the environment key rather than the name, and are expected to throw
        // while the environment is still referenced.
        rolesStorageService.validateIsUsedInEnv(projectKey, environmentModel.getEnvironmentKey());
        projectResourcesStorage.validateIsUsedInEnv(projectKey, environmentModel.getEnvironmentKey());
        try {
            // A lifecycle conflict blocks the delete only while lifecycles are enabled in the
            // internal configuration. When they are disabled, the stage is removed from the
            // lifecycles instead and the delete goes ahead.
            lifecycleStorage.validateStageNotUsedInLifecycle(environmentModel.getEnvironmentKey());
        } catch (EnvironmentConflictException e) {
            boolean isLifecycleEnabled = accessConfigServicePool.getInternalConfigurationService()
                    .getConfiguration().getLifecycles().getEnabled();
            if (isLifecycleEnabled) {
                throw e;
            }
            log.debug("Lifecycle is not enabled, ignoring validation result and deleting stage `{}` from lifecycle",
                    environmentModel.getEnvironmentKey());
            lifecycleStorage.deleteStageFromLifecycles(environmentModel.getEnvironmentKey());
        }
    }


    private void validateUpdateEnvironment(DbEnvironment dbEnvironment, EnvironmentModel newEnvModel) {
        // The name comparison is exact, so a change of case alone counts as an update. The
        // category is compared as the stored key string against the new category's key.
        boolean isNameUpdated = !newEnvModel.getName().equals(dbEnvironment.name());
        String currentCategory = dbEnvironment.category();
        StageCategory newCategory = newEnvModel.getCategory();
        boolean isCategoryUpdated = !currentCategory.equals(newCategory.getKey());

        // Any change of name or category requires that the environment is not used in a lifecycle.
        if (isNameUpdated || isCategoryUpdated) {
            EnvironmentUtils.validateEnvironmentNotUsedInLifecycle(dbEnvironment.environmentKey(), accessConfigServicePool, lifecycleStorage);
        }
        if (isCategoryUpdated) {
            String envKey = dbEnvironment.environmentKey();
            // Only a move from PROMOTE to CODE also checks project resources; CODE to PROMOTE, or
            // any unchanged category, skips it. The resource check uses the project key carried by
            // newEnvModel, not the key passed to update.
            if (currentCategory.equals(StageCategory.PROMOTE.getKey()) && newCategory.equals(StageCategory.CODE)) {
                projectResourcesStorage.validateIsUsedInEnv(newEnvModel.getProjectKey(), envKey);
            }
        }
    }

    @Override
    public TypeReference<List<EnvironmentModel>> type() {
        // The anonymous subclass keeps the generic type List<EnvironmentModel> available at
        // runtime, which Jackson needs to read backup content into models rather than maps.
        return new TypeReference<>() {
        };
    }

    @Override
    @Transactional
    public void addDependabotConfig(boolean dependabotEnabled) {
        // Stores the flag on PROD as non-sensitive, non-cluster-local custom data, inserting it
        // the first time and updating it on later calls.
        checkAndUpsertEnvironmentCustomData("PROD", GITHUB_DEPENDABOT_ENABLE, String.valueOf(dependabotEnabled), false, false);
    }

    public void checkAndUpsertEnvironmentCustomData(String environmentName,
                                                    String propKey,
                                                    String propValue,
                                                    boolean sensitive,
                                                    boolean clusterLocal) {
        // Check-then-write: an existing entry is updated, otherwise one is inserted. A lookup that
        // fails on SQL yields an empty Optional, so that case falls through to the insert path.
        var datum = findEnvironmentCustomData(environmentName, propKey);
        if (datum.isPresent()) {
            log.debug("performing update for environment {} with key {} ", environmentName, propKey);
            updateEnvironmentCustomData(environmentName, propKey, propValue, sensitive, clusterLocal);
        } else {
            log.debug("creating custom data for environment {} with key {}", environmentName, propKey);
            addEnvironmentCustomData(environmentName, propKey, propValue, sensitive, clusterLocal);
        }
    }

    private Optional<DbCustomDataEntry> findEnvironmentCustomData(String environmentName, String propKey) {
        try {
            // The owner id is resolved through getProdEnvironmentId. A missing PROD environment
            // throws NotFoundException, which this SQLException handler does not turn into an
            // empty result.
            Long environmentId = getProdEnvironmentId();
            return environmentCustomDataDao.getEntry(environmentId, propKey);
        } catch (SQLException e) {
            log.debug("Could not find custom data for environment '{}' with key '{}'", environmentName, propKey, e);
            return Optional.empty();
        }
    }

    private int addEnvironmentCustomData(String environmentName, String propKey, String propValue, boolean sensitive, boolean clusterLocal) {
        try {
            Long environmentId = getProdEnvironmentId();
            // Inserts a single entry owned by the resolved environment; the returned 1 is a fixed
            // value, not a count reported by the DAO.
            environmentCustomDataDao.createEntries(DbCustomDataEntry.builder()
                    .ownerId(environmentId)
                    .propKey(propKey)
                    .propValue(propValue)
                    .sensitive(sensitive)
                    .clusterLocal(clusterLocal)
                    .build());
            return 1;
        } catch (SQLException e) {
            throw new AccessStorageException(String.format("Could not add custom data '%s' to environment '%s'", propKey, environmentName), e);
        }
    }

    private int updateEnvironmentCustomData(String environmentName, String propKey, String propValue, boolean sensitive, boolean clusterLocal) {
        try {
            Long environmentId = getProdEnvironmentId();
            DbCustomDataEntry customDataEntry = DbCustomDataEntry.builder()
                    .ownerId(environmentId)
                    .propKey(propKey)
                    .propValue(propValue)
                    .sensitive(sensitive)
                    .clusterLocal(clusterLocal)
                    .build();
            // An updated count of zero or less is raised as AccessStorageException rather than
            // falling back to an insert.
            int updated = environmentCustomDataDao.updateEntries(List.of(customDataEntry));
            if (updated <= 0) {
                throw new AccessStorageException(String.format("Could not update custom data '%s' for environment '%s'",
                        propKey, environmentName));
            }
            return updated;
        } catch (SQLException e) {
            throw new AccessStorageException(String.format("Could not update custom data '%s' for environment '%s'",
                    propKey, environmentName), e);
        }
    }

    /**
     * Determine the PROD environment ID
     */
    private Long getProdEnvironmentId() {
        // Resolved on every call by looking up the default project and then the environment named
        // exactly PROD. An upsert therefore resolves it twice, once for the lookup and once for
        // the write.
        try {
            String prodEnvironmentName = "PROD";
            Long projectId = findProjectId("default");
            return dao.findByName(projectId, prodEnvironmentName)
                    .map(DbEnvironment::id)
                    .orElseThrow(() -> new NotFoundException("PROD environment not found"));
        } catch (SQLException e) {
            log.debug("Could not retrieve PROD environment ID", e);
            throw new AccessStorageException("Could not retrieve PROD environment ID", e);
        }
    }

    @Override
    public Map<Long, List<EnvironmentModel>> listByProjectIds(Collection<Long> projectIds) {
        // Null or empty input returns an immutable empty map without querying.
        if (projectIds == null || projectIds.isEmpty()) {
            return Map.of();
        }

        try {
            // Two queries in total, however many ids are given: one for all the environments and
            // one for the projects, to map ids to keys.
            List<DbEnvironment> dbEnvironments = dao.findAllByProjectIds(projectIds);

            Map<Long, String> projectIdToKey = projectsDao.findAllById(projectIds)
                    .stream()
                    .collect(Collectors.toMap(
                            DbProject::id,
                            DbProject::projectKey
                    ));

            // Grouping by project id means a requested project without environments has no key in
            // the result, rather than an empty list. An environment whose project id is missing
            // from the project query is mapped with a null project key.
            return dbEnvironments.stream()
                    .collect(Collectors.groupingBy(
                            DbEnvironment::projectId,
                            Collectors.mapping(
                                    dbEnv -> {
                                        String projectKey = projectIdToKey.get(dbEnv.projectId());
                                        return mapper.toModelFromDb(projectKey, dbEnv);
                                    },
                                    Collectors.toList()
                            )
                    ));
        } catch (SQLException e) {
            log.debug("Could not retrieve environments for project IDs", e);
            throw new AccessStorageException("Could not retrieve environments for project IDs", e);
        }
    }
}
