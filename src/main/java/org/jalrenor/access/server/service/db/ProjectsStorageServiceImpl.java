/*
 * Keeps projects in the database and keeps each project's dependent data in step: users, groups,
 * resources, roles, lifecycle and environments, each held by its own injected storage. Creating a
 * project writes the project row first and then its admin role, members and lifecycle. Deleting
 * does the reverse, with the row removed last. Reads go through the DAO and the mapper, and
 * key-filtered pages are fetched in batches sized by the internal configuration. Database failures
 * are logged at debug level and rethrown as AccessStorageException. Backup export and import carry
 * the whole project list, and import replaces every existing project.
 */
package org.jalrenor.access.server.service.db;

import com.fasterxml.jackson.core.type.TypeReference;

import jakarta.validation.constraints.NotNull;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.db.dao.ProjectsDao;
import org.jalrenor.access.server.db.entity.DbProject;
import org.jalrenor.access.server.db.util.SQLRuntimeException;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.ProjectConflictException;
import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.db.mappers.ProjectV2Mapper;
import org.jalrenor.access.server.service.projects.AdminPrivileges;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.jalrenor.access.server.service.projects.ProjectModel;
import org.jalrenor.access.server.service.projects.ProjectRequestSortField;
import org.jalrenor.access.server.service.projects.ProjectUtils;
import org.jalrenor.access.server.service.projects.UserContextProjectsRequestModel;
import org.jalrenor.common.ClockUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ProjectsStorageServiceImpl implements ProjectsStorageService {

    /**
     * Read again on each key-batched query, so a change to the configured batch size applies to
     * the next call.
     */
    private final InternalConfigurationServicePool configurationServicePool;
    private final ProjectsDao dao;
    private final ProjectV2Mapper mapper;
    private final EnvironmentsStorage environmentsStorage;
    private final RolesStorageService rolesStorage;
    private final LifecycleStorage lifecycleStorage;
    private final ProjectUsersStorageService usersStorage;
    private final ProjectGroupsStorageService groupsStorage;
    private final ProjectResourcesStorage resourcesStorage;

    public ProjectsStorageServiceImpl(InternalConfigurationServicePool configurationServicePool, ProjectsDao dao,
                                      ProjectV2Mapper mapper, EnvironmentsStorage environmentsStorage,
                                      RolesStorageService rolesStorage, LifecycleStorage lifecycleStorage,
                                      ProjectUsersStorageService usersStorage, ProjectGroupsStorageService groupsStorage,
                                      ProjectResourcesStorage resourcesStorage
    ) {
        this.dao = dao;
        this.mapper = mapper;
        this.environmentsStorage = environmentsStorage;
        this.rolesStorage = rolesStorage;
        this.lifecycleStorage = lifecycleStorage;
        this.configurationServicePool = configurationServicePool;

        this.usersStorage = usersStorage;
        this.groupsStorage = groupsStorage;
        this.resourcesStorage = resourcesStorage;
    }

    @Override
    @NonNull
    public ProjectModel create(ProjectEntity projectEntity) {
        try {
            // Both duplicate checks run before anything is written, so a clash throws
            // ProjectConflictException and leaves no row behind. The key is checked before the
            // name, so when both clash, the key conflict is the one reported.
            validateDuplicateProjectKey(projectEntity.getProjectKey());
            validateDuplicateProjectName(projectEntity.getName());
            ProjectModel project = mapper.toModel(projectEntity);
            DbProject dbProject = mapper.toDbProject(project, true);

            dao.create(dbProject);

            //create project admin role
            rolesStorage.createProjectAdmin(projectEntity.getProjectKey(),
                    ProjectUtils.getProjectAdminRoleManageBitSet(projectEntity),
                    ProjectUtils.getProjectAdminRoleManageMask(projectEntity));

            // Users and groups are stored after the project row and its admin role exist, keyed by
            // the same project key.
            createUsers(project.projectKey(), projectEntity.getUsers());
            createGroups(project.projectKey(), projectEntity.getGroups());
            lifecycleStorage.createProjectLifecycleFromDefault(project.projectKey());

            // The returned model takes its created and modified times from the row that was
            // written, not from the incoming entity.
            return project.toBuilder().created(dbProject.created()).modified(dbProject.modified()).build();
        } catch (SQLException e) {
            log.debug("Could not create project", e);
            throw new AccessStorageException("Could not create project", e);
        }
    }

    /**
     * Each map entry becomes one membership, with the map key as the member name and the entry's
     * roles. An empty map passes an empty list to set, and a null map throws NullPointerException
     * at entrySet().
     */
    private void createUsers(String projectKey, Map<String, ProjectMembership> users) {
        List<ProjectMembershipModel> list = users.entrySet().stream()
                .map(entry -> ProjectMembershipModel.builder()
                        .projectKey(projectKey).name(entry.getKey()).roles(entry.getValue().getRoles()).build()
                ).toList();

        usersStorage.set(projectKey, list);
    }

    /**
     * Same mapping as createUsers, but for group memberships.
     */
    private void createGroups(String projectKey, Map<String, ProjectMembership> groups) {
        List<ProjectMembershipModel> list = groups.entrySet().stream()
                .map(entry -> ProjectMembershipModel.builder()
                        .projectKey(projectKey).name(entry.getKey()).roles(entry.getValue().getRoles()).build()
                ).toList();

        groupsStorage.set(projectKey, list);
    }

    @Override
    @NonNull
    public Optional<ProjectModel> findByName(String projectName) {
        try {
            // Gives an empty Optional when no project has that name; only database errors become
            // AccessStorageException.
            return dao.findByName(projectName).map(mapper::toModel);
        } catch (SQLException | SQLRuntimeException e) {
            log.debug("Could not find project: '{}'", projectName, e);
            throw new AccessStorageException("Could not find project: '" + projectName + "'", e);
        }
    }

    @Override
    @NotNull
    public Optional<ProjectModel> findByKey(String key) {
        try {
            return dao.findByKey(key).map(mapper::toModel);
        } catch (SQLException | SQLRuntimeException e) {
            log.debug("Could not find project with key: '{}'", key, e);
            throw new AccessStorageException("Could not find project with key: '" + key + "'", e);
        }
    }

    @Override
    public List<ProjectModel> getAll() {
        try {
            return dao.getAll().stream().map(mapper::toModel).toList();
        } catch (SQLException | SQLRuntimeException e) {
            log.debug("Could not find all projects", e);
            throw new AccessStorageException("Could not find all projects", e);
        }
    }

    @Override
    public List<ProjectModel> findPaginated(UserContextProjectsRequestModel request) {
        try {
            // Without a key set, the whole request is answered by one DAO query.
            return mapper.toModels(dao.findByFieldWithPagination(request));
        } catch (SQLException | SQLRuntimeException e) {
            log.debug("Could not find projects by filter and pagination", e);
            throw new AccessStorageException("Could not find projects by filter and pagination", e);
        }
    }

    @Override
    public List<ProjectModel> findPaginated(UserContextProjectsRequestModel request, Set<String> projectKeys) {
        try {
            // The keys are split into batches so that no single query carries the whole set.
            return findPaginatedByBatches(request, projectKeys).stream().map(mapper::toModel).toList();
        } catch (SQLException | SQLRuntimeException e) {
            log.debug("Could not find projects by filter and pagination", e);
            throw new AccessStorageException("Could not find projects by filter and pagination", e);
        }
    }

    /**
     * Walks the key list in slices of batchSize. With 5 keys and a batch size of 2, the slices are
     * [0,2), [2,4) and [4,5); then subList(5,5) is empty and the loop stops after three queries.
     * An empty key set, or a batch size of zero, gives an empty first slice, so no query runs and
     * the result is empty.
     */
    private List<DbProject> findPaginatedByBatches(UserContextProjectsRequestModel request, Set<String> projectKeys) throws SQLException {

        // Copied to a list so it can be sliced by index; the set's iteration order decides which
        // keys share a batch.
        List<String> projectKeysList = new ArrayList<>(projectKeys);
        int batchSize = configurationServicePool.getInternalConfigurationService().getConfiguration().getProject().getDbBatchSize();

        int passed = 0;
        int toIndex = Math.min(passed + batchSize, projectKeysList.size());

        List<DbProject> resultSet = new LinkedList<>();

        // The condition stays true while the walk advances, so the loop actually ends through the
        // empty-slice break below.
        while (passed <= toIndex) {
            List<String> partialProjectKeysList = projectKeysList.subList(passed, toIndex);
            if (partialProjectKeysList.isEmpty()) {
                break;
            }
            // Each call receives the whole request together with one slice of keys, and its rows
            // are appended in batch order.
            resultSet.addAll(dao.findByFieldWithPagination(request, partialProjectKeysList));
            passed += partialProjectKeysList.size();
            toIndex = Math.min(passed + batchSize, projectKeysList.size());
        }
        // Over more than one batch, the joined rows are ordered and limited once more, as one query
        // orders and limits them when sorted by key.
        if (request.column() == ProjectRequestSortField.KEY && projectKeysList.size() > batchSize) {
            // Sorting is by project key, reversed when the request asks for descending order.
            resultSet.sort(request.desc() ? Comparator.comparing(DbProject::projectKey).reversed() : Comparator.comparing(DbProject::projectKey));
            // A limit of zero or less means no cap. For example, with limit 10 and three batches
            // returning 10 rows each, the 30 merged rows are sorted and cut to the first 10.
            return resultSet.stream().limit(request.limit() > 0 ? request.limit() : Integer.MAX_VALUE).toList();
        }
        // Reached for other sort columns or when all keys fit in one batch; the rows stay in batch
        // order, exactly as the DAO returned them.
        return resultSet;
    }

    @Override
    public long count() {
        try {
            return dao.countAll();
        } catch (SQLException | SQLRuntimeException e) {
            log.debug("Could not find all projects", e);
            throw new AccessStorageException("Could not find all projects", e);
        }
    }

    @Override
    public ProjectModel deleteByKey(String projectKey) {
        try {
            // Fails before anything is removed: ProjectNotFoundException for an unknown key,
            // AccessStorageException for a predefined project.
            DbProject project = getProjectByKey(projectKey);

            // Every dependent store is cleared for this key before the project row itself is
            // deleted by its id.
            usersStorage.deleteAll(projectKey);
            groupsStorage.deleteAll(projectKey);
            resourcesStorage.deleteAll(projectKey);
            rolesStorage.deleteAll(projectKey);
            lifecycleStorage.deleteLifecycle(projectKey);
            environmentsStorage.deleteAll(projectKey);
            dao.deleteById(project.id());

            // Built from the row read before deletion, so the caller receives the project as it
            // was.
            return mapper.toModel(project);
        } catch (SQLException | SQLRuntimeException e) {
            log.debug("Could not delete project with key: '{}'", projectKey, e);
            throw new AccessStorageException("Could not delete project with key: '" + projectKey + "'", e);
        }
    }

    @Override
    @NotNull
    public ProjectModel update(ProjectModel model) {
        String projectKey = model.projectKey();
        try {
            // 1. check model exists and is not predefined
            DbProject project = getProjectByKey(projectKey);

            // 2. get new model and update, check result
            DbProject.DbProjectBuilder builder = project.toBuilder();
            // The builder starts from the stored row, so the id and any field the mapper leaves
            // untouched keep their database values.
            DbProject update = mapper.update(builder, model, false);
            int res = dao.update(update);

            // Zero affected rows means the update matched no row, which is treated as a failure.
            if (res == 0) {
                log.debug("Could not update project with key: '{}", projectKey);
                throw new AccessStorageException("Could not update project with key: '" + projectKey);
            }

            // 3. update project admin role
            AdminPrivileges adminModel = rolesStorage.updateProjectAdmin(projectKey,
                    model.projectAdminCanManageMembers(), model.projectAdminCanManageResources(), model.projectAdminCanIndexResources(),
                    model.projectAdminCanManageRemoteRepository(), model.projectAdminCanCreateRemoteRepository(),
                    model.projectAdminCanDeleteRemoteRepository(), model.projectAdminCanCreateLocalRepository(),
                    model.projectAdminCanDeleteLocalRepository(), model.projectAdminCanCreateVirtualRepository(),
                    model.projectAdminCanDeleteVirtualRepository());

            return mapper.toModel(update, adminModel);
        } catch (SQLException | SQLRuntimeException e) {
            log.debug("Could not update project with key: '{}", projectKey);
            throw new AccessStorageException("Could not update project with key: '" + projectKey);
        }
    }

    /**
     * Shared by update and delete, so the predefined default project can be neither changed nor
     * removed. Boolean.TRUE.equals treats a null predefined value as false.
     */
    private DbProject getProjectByKey(String projectKey) throws SQLException {
        DbProject dbProject = dao
                .findByKey(projectKey)
                .orElseThrow(() -> new ProjectNotFoundException("Could not find project with key: '" + projectKey + "'"));

        if (Boolean.TRUE.equals(dbProject.predefined())) {
            log.warn("Can not delete default project");
            throw new AccessStorageException("Can not delete default project");
        }

        return dbProject;
    }

    @Override
    public void createDefaultProject() {
        try {
            // One timestamp serves as both created and modified, so a new default project shows
            // them equal.
            long now = ClockUtils.epochMillis();
            ProjectModel defaultProject = ProjectModel.builder()
                    .name("default").projectKey("default").description("Virtual project with all resources")
                    .created(now).modified(now)
                    .build();
            DbProject dbProject = mapper.toDbProject(defaultProject, true);
            // The predefined flag is set after mapping, and that flag is what getProjectByKey
            // later refuses to touch.
            dao.create(dbProject.toBuilder().predefined(true).build());
        } catch (SQLException e) {
            // Failures are only logged here, so startup or any other caller continues without an
            // exception.
            log.warn("Could not create default project v2, error: {}", e.getMessage());
            log.debug("", e);
        }
    }

    @Override
    public List<String> getAllProjectKeys() {
        try {
            // Reuses the key-to-name query and keeps only its keys, in the order of the map the
            // DAO returns.
            return new ArrayList<>(dao.getAllProjectKeysToNames().keySet());
        } catch (SQLException e) {
            log.debug("Could not find all project keys", e);
            throw new AccessStorageException("Could not find all project keys", e);
        }
    }

    @Override
    public Map<String, String> getAllProjectKeysToNames() {
        try {
            return dao.getAllProjectKeysToNames();
        } catch (SQLException e) {
            log.debug("Could not find all project keys", e);
            throw new AccessStorageException("Could not find all project keys", e);
        }
    }

    @Override
    public String backupKey() {
        return "projects";
    }

    @Override
    public List<ProjectModel> exportContent() {
        // An export is simply every stored project, in the form getAll returns.
        return getAll();
    }

    @Override
    public void importContent(List<ProjectModel> projects, boolean saas) {
        try {
            log.info("Deleting existing projects");
            // Every existing project and all its dependent data are removed before the imported
            // list is written, so an import replaces rather than merges.
            deleteAllProjects();
            log.info("Importing {} projects", projects.size());
            createProjects(projects);
        } catch (SQLException | SQLRuntimeException e) {
            log.error("Could not import projects", e);
            throw new AccessStorageException("Could not import projects", e);
        }

    }

    /**
     * Keeps the created and modified times from the imported models instead of the mapper's. A
     * project keyed "default" is marked predefined again, so it stays protected after a restore.
     * All rows go to the DAO in one call.
     */
    private void createProjects(List<ProjectModel> projects) throws SQLException {
        List<DbProject> dbProjects = projects.stream()
                .map(project -> mapper.toDbProject(project, true).toBuilder()
                        .created(project.created())
                        .modified(project.modified())
                        .build())
                .map(project -> "default".equals(project.projectKey())
                        ? project.toBuilder().predefined(true).build()
                        : project)
                .toList();

        dao.create(dbProjects);
    }

    private void deleteAllProjects() throws SQLException {
        // Dependent stores are cleared first and the projects table last; here roles are cleared
        // after environments.
        usersStorage.deleteAll();
        groupsStorage.deleteAll();
        resourcesStorage.deleteAll();
        lifecycleStorage.deleteAll();
        environmentsStorage.deleteAll();
        rolesStorage.deleteAll();

        dao.deleteAll();
    }

    @Override
    public TypeReference<List<ProjectModel>> type() {
        // The anonymous subclass keeps the generic type List<ProjectModel> at runtime, so Jackson
        // can read the backup as a typed list.
        return new TypeReference<>() {
        };
    }

    private void validateDuplicateProjectKey(String projectKey) throws SQLException {
        // The exception is thrown inside the lambda, so it leaves this method as an unchecked
        // exception. Its message names the project that already holds the key.
        dao.findByKey(projectKey).ifPresent(p -> {
            throw new ProjectConflictException(String.format(
                    "Could not insert new project with key `%s`; project with the same key already exist: `%s`",
                    projectKey, p.name()));
        });
    }

    private void validateDuplicateProjectName(String projectName) throws SQLException {
        // Rejects the new project when any stored project already has the same name.
        dao.findByName(projectName).ifPresent(p -> {
            throw new ProjectConflictException(String.format(
                    "Could not insert new project with name `%s`; project with the same name already exist: `%s`",
                    projectName, p.name()));
        });
    }

    @Override
    public Map<String, Long> getProjectIdsForKeys(List<String> projectKeys) {
        try {
            // Duplicate keys are merged by the HashSet before the query. Keys with no stored
            // project are simply absent from the returned map.
            return dao.findAllByKeys(new HashSet<>(projectKeys)).stream().collect(Collectors.toMap(DbProject::projectKey, DbProject::id));
        } catch (SQLException e) {
            log.debug("Could not fetch project IDs for keys", e);
            throw new AccessStorageException("Could not fetch project IDs for keys", e);
        }
    }

    @Override
    public List<ProjectModel> findAllByKeys(Set<String> projectKeys) {
        // A null or empty set returns an immutable empty list without touching the database.
        if (projectKeys == null || projectKeys.isEmpty()) {
            return List.of();
        }

        try {
            return dao.findAllByKeys(projectKeys).stream().map(mapper::toModel).toList();
        } catch (SQLException e) {
            log.debug("Could not fetch projects by keys", e);
            throw new AccessStorageException("Could not fetch projects by keys", e);
        }
    }
}
