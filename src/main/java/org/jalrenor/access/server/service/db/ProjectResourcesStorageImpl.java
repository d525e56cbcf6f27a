/*
 * Keeps project resources in the database, each identified by resource type and name and owned by
 * one project, together with two kinds of link rows: the environments a resource is attached to
 * and the other projects it is explicitly shared with; an auto-share flag on the resource row
 * makes it visible to all other projects instead. Write paths resolve project and environment keys
 * to ids, write the resource rows first and then replace their link rows, while delete paths
 * remove link rows before resource rows. Read paths load the three tables separately and join them
 * in memory into ProjectResourceEntity or ProjectResourceModel objects, marking resources seen
 * from a project they are shared into as share targets. Most checked SQLException failures surface
 * as AccessStorageException, and the class also serves backup export and import and role lookups
 * for a resource's users and groups.
 */
package org.jalrenor.access.server.service.db;

import com.fasterxml.jackson.core.type.TypeReference;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.db.dao.EnvironmentsDao;
import org.jalrenor.access.server.db.dao.ProjectGroupsDao;
import org.jalrenor.access.server.db.dao.ProjectResourceEnvironmentDao;
import org.jalrenor.access.server.db.dao.ProjectResourcesDao;
import org.jalrenor.access.server.db.dao.ProjectSharedResourcesDao;
import org.jalrenor.access.server.db.dao.ProjectUsersDao;
import org.jalrenor.access.server.db.dao.ProjectsDao;
import org.jalrenor.access.server.db.dao.RolesDao;
import org.jalrenor.access.server.db.entity.DbEnvironment;
import org.jalrenor.access.server.db.entity.DbProject;
import org.jalrenor.access.server.db.entity.DbProjectGroup;
import org.jalrenor.access.server.db.entity.DbProjectResource;
import org.jalrenor.access.server.db.entity.DbProjectResourceEnvironment;
import org.jalrenor.access.server.db.entity.DbProjectSharedResource;
import org.jalrenor.access.server.db.entity.DbProjectUser;
import org.jalrenor.access.server.db.entity.DbRole;
import org.jalrenor.access.server.db.util.SQLRuntimeException;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.EnvironmentConflictException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.model.EnvironmentDetailsEntity;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.service.backup.BackupOrder;
import org.jalrenor.access.server.service.db.mappers.ProjectV2ResourcesMapper;
import org.jalrenor.access.server.service.projects.MoveResourcesRequest;
import org.jalrenor.access.server.service.projects.ProjectResourceModel;
import org.jalrenor.access.server.service.projects.ProjectUtils;
import org.jalrenor.access.server.service.projects.ShareResourcesRequest;
import org.jalrenor.common.ClockUtils;
import org.springframework.stereotype.Service;

/**
 * Spring registers this as a service; the BackupOrder annotation names EnvironmentsStorageImpl as
 * the storage to import first, which matters to importContent because upsert resolves each
 * environment key of an imported resource to an id and throws for keys that cannot be found.
 */
@Slf4j
@BackupOrder(importAfter = EnvironmentsStorageImpl.class)
@Service
public class ProjectResourcesStorageImpl implements ProjectResourcesStorage {

    /**
     * dao holds the resource rows; resourceEnvironmentDao and sharedResourcesDao hold the link
     * rows keyed by resource id, environmentsDao and projectsDao turn keys into ids and back, and
     * rolesDao, projectUsersDao and projectGroupsDao serve only the role lookups near the end.
     * mapper converts between the row, model and entity forms.
     */
    private final ProjectResourcesDao dao;
    private final ProjectResourceEnvironmentDao resourceEnvironmentDao;
    private final EnvironmentsDao environmentsDao;
    private final ProjectSharedResourcesDao sharedResourcesDao;
    private final ProjectV2ResourcesMapper mapper;
    private final ProjectsDao projectsDao;
    private final RolesDao rolesDao;
    private final ProjectUsersDao projectUsersDao;
    private final ProjectGroupsDao projectGroupsDao;

    /**
     * All nine collaborators arrive through this single constructor, which Spring uses for
     * injection; none is null-checked here, so each must be supplied.
     */
    public ProjectResourcesStorageImpl(ProjectResourcesDao dao, ProjectResourceEnvironmentDao resourceEnvironmentDao,
                                       EnvironmentsDao environmentsDao, ProjectSharedResourcesDao sharedResourcesDao,
                                       ProjectV2ResourcesMapper mapper, ProjectsDao projectsDao, RolesDao rolesDao,
                                       ProjectUsersDao projectUsersDao, ProjectGroupsDao projectGroupsDao) {
        this.dao = dao;
        this.resourceEnvironmentDao = resourceEnvironmentDao;
        this.environmentsDao = environmentsDao;
        this.sharedResourcesDao = sharedResourcesDao;
        this.mapper = mapper;
        this.projectsDao = projectsDao;
        this.rolesDao = rolesDao;
        this.projectUsersDao = projectUsersDao;
        this.projectGroupsDao = projectGroupsDao;
    }

    /**
     * Called by upsert with the rows already stored under the requested names for one type; if any
     * row's project id differs from projectId the whole batch is rejected with
     * AlreadyExistsException before anything is written, so upsert cannot take a name over from
     * another project. An empty list passes.
     */
    private static void validateResources(List<DbProjectResource> dbProjectResources, Long projectId) {
        dbProjectResources.forEach(res -> {
            if (res.projectId() != projectId) {
                throw new AlreadyExistsException("Resources %s already exists in another project, consider removing them first from source project or use force=true query param to force override resources".formatted(res.name()));
            }
        });
    }

    /**
     * Looks the resource up by type and name and, when found, enriches the mapped model with its
     * owner's project key, the keys of the projects it is explicitly shared with and its
     * environment keys, each through separate lookups. A row whose owner project is missing raises
     * SQLException, which is wrapped into AccessStorageException like any other database failure;
     * no match returns an empty Optional.
     */
    @Override
    public Optional<ProjectResourceModel> findByNameAndType(ResourceType resourceType, String resourceName) {
        try {
            Optional<DbProjectResource> resource = dao.findProjectResourceByNameAndType(resourceType, resourceName);
            if (resource.isEmpty()) {
                return Optional.empty();
            }
            return Optional.ofNullable(mapper.toModel(resource.get()).toBuilder()
                    .projectKey(projectsDao.findById(resource.get().projectId())
                            .orElseThrow(() -> new SQLException("project was not found")).projectKey())
                    .sharedWithProjects(getProjectsSharedWithResource(resource.get().id()))
                    .environments(getEnvironmentsForResource(resource.get().id()))
                    .build());
        } catch (SQLException | SQLRuntimeException e) {
            // Logged at debug level only; the caller receives the wrapped exception with the
            // resource name in its message.
            log.debug("Could not find project resource: '{}'", resourceName, e);
            throw new AccessStorageException("Could not find project resource: '" + resourceName + "'", e);
        }
    }

    /**
     * Each map key is a resource type key converted with ResourceType.fromKey, and each value's
     * resources are created or updated in the given project; nothing is deleted. Results are
     * appended per type in the map's iteration order.
     */
    @Override
    public List<ProjectResourceModel> upsert(String projectKey, Map<String, ProjectResourcesEntity> projectResources) {
        List<ProjectResourceModel> result = new ArrayList<>();
        projectResources.forEach((type, resources) -> {
            result.addAll(upsert(projectKey, ResourceType.fromKey(type), resources.getResources().values()));
        });
        return result;
    }

    /**
     * Upserts only filteredProjectResources, then deletes what projectResources has but
     * filteredProjectResources lacks. For example, with projectResources {repo: a, b} and
     * filteredProjectResources {repo: a}, resource a is upserted and b is deleted from the
     * project; a type missing from the filtered map is deleted in full. The returned list holds
     * only upserted resources.
     */
    @Override
    public List<ProjectResourceModel> upsert(String projectKey, Map<String, ProjectResourcesEntity> projectResources, Map<String, ProjectResourcesEntity> filteredProjectResources) {
        List<ProjectResourceModel> result = new ArrayList<>();
        filteredProjectResources.forEach((type, resources) -> {
            result.addAll(upsert(projectKey, ResourceType.fromKey(type), resources.getResources().values()));
        });
        Map<String, ProjectResourcesEntity> resourcesToDelete = calculateResourcesToDelete(projectResources, filteredProjectResources);
        if (!resourcesToDelete.isEmpty()) {
            // Deletion goes by name only, through the private delete, which removes just the rows
            // owned by this project; a null resource map is treated as no names.
            resourcesToDelete.forEach((t, r) ->
                delete(projectKey, t, Optional.ofNullable(r.getResources()).orElse(Collections.emptyMap()).keySet()));
        }
        return result;
    }

    /**
     * Returns resources that were removed in the updated map (resources to be deleted)
     * Fast path: return empty map if input maps are equal
     */
    private Map<String, ProjectResourcesEntity> calculateResourcesToDelete(Map<String, ProjectResourcesEntity> originalResources,
                                                                           Map<String, ProjectResourcesEntity> updatedResources) {
        if (Objects.equals(originalResources, updatedResources)) {
            return Collections.emptyMap();
        }
        Map<String, ProjectResourcesEntity> resourcesToDelete = new HashMap<>();
        originalResources.forEach((resourceType, originalResourcesEntity) -> {
            ProjectResourcesEntity updatedResourcesEntity = updatedResources.get(resourceType);
            if (updatedResourcesEntity == null) {
                // No resources of this type in the updated map, so all should be deleted
                resourcesToDelete.put(resourceType, originalResourcesEntity);
            } else {
                // Find resources that are in original but not in updated
                Map<String, ProjectResourceEntity> resourcesToDeleteForType = new HashMap<>();
                // Only names are compared, so a resource present in both maps with changed
                // attributes is not scheduled for deletion; its new values come from the upsert
                // instead.
                originalResourcesEntity.getResources().forEach((resourceName, originalResource) -> {
                    if (!updatedResourcesEntity.getResources().containsKey(resourceName)) {
                        resourcesToDeleteForType.put(resourceName, originalResource);
                    }
                });
                if (!resourcesToDeleteForType.isEmpty()) {
                    // A type appears in the result only when at least one of its names is missing
                    // from the update, which keeps empty groups out of the delete loop.
                    resourcesToDelete.put(resourceType, ProjectResourcesEntity.builder()
                            .resources(resourcesToDeleteForType)
                            .build());
                }
            }
        });
        return resourcesToDelete;
    }

    /**
     * For one type, splits the entities into updates and creates by whether a row with that name
     * already exists, after validateResources has checked that each such row belongs to this
     * project. Example: entities a and b with a stored in the project: a is updated and b created;
     * had a belonged to another project, AlreadyExistsException would be thrown and nothing
     * written. Returns the created models followed by the updated ones, with SQL failures wrapped
     * in AccessStorageException.
     */
    private List<ProjectResourceModel> upsert(String projectKey, ResourceType type, Collection<ProjectResourceEntity> resources) {
        try {
            // An unknown project key throws ProjectNotFoundException here, before the resources
            // are looked up.
            Long projectId = findProjectIdByKey(projectKey);
            List<DbProjectResource> dbProjectResources = dao.findByNamesAndType(type, resources
                    .stream().map(ProjectResourceEntity::getResourceName).toList());
            validateResources(dbProjectResources, projectId);
            List<String> existingResources = dbProjectResources.stream().map(DbProjectResource::name).toList();
            List<ProjectResourceEntity> toUpdate = resources.stream().filter(res -> existingResources.contains(res.getResourceName())).toList();
            List<ProjectResourceEntity> toCreate = resources.stream().filter(res -> !existingResources.contains(res.getResourceName())).toList();
            // Creates run before updates; the two sets are disjoint because both filters test the
            // same list of existing names.
            List<ProjectResourceModel> createdResources = create(type, toCreate, projectId, projectKey);
            List<ProjectResourceModel> updatedResources = update(type, dbProjectResources, toUpdate, projectId, projectKey);
            return Stream.concat(createdResources.stream(), updatedResources.stream()).toList();
        } catch (SQLException | SQLRuntimeException e) {
            log.debug("Could not create project resource", e);
            throw new AccessStorageException("Could not create project resource", e);
        }
    }

    /**
     * Rebuilds each stored row from the entity while keeping the id, the read-only and auto-share
     * flags and the created time of the stored row, setting project and type and stamping modified
     * with one shared timestamp. Environment links are then replaced wholesale; explicit share
     * links and share flags are left as they are, so sharing changes only through the share
     * methods. Precondition: every entity's name is a key of existingResources, which upsert
     * ensures by filtering on those names.
     */
    private List<ProjectResourceModel> update(ResourceType resourceType, List<DbProjectResource> existingResources, List<ProjectResourceEntity> resources, Long projectId, String projectKey) throws SQLException {
        if (resources.isEmpty()) {
            return Collections.emptyList();
        }
        // Keyed by name; Collectors.toMap throws IllegalStateException if two stored rows have the
        // same name.
        Map<String, DbProjectResource> dbProjectResourceMap = existingResources.stream().collect(Collectors.toMap(DbProjectResource::name, Function.identity()));
        long now = ClockUtils.epochMillis();
        Map<DbProjectResource, ProjectResourceEntity> dbProjectResources = new HashMap<>();
        for (ProjectResourceEntity resource : resources) {
            DbProjectResource dbResource = dbProjectResourceMap.get(resource.getResourceName());
            DbProjectResource dbProjectResource = mapper.toDbProjectResource(resource, false).toBuilder()
                    .id(dbResource.id())
                    .projectId(projectId)
                    .type(resourceType.getKey())
                    .readOnlyShare(dbResource.readOnlyShare())
                    .autoShare(dbResource.autoShare())
                    .created(dbResource.created())
                    .modified(now)
                    .build();
            dbProjectResources.put(dbProjectResource, resource);
        }
        dao.updateProjectResources(dbProjectResources.keySet().stream().toList());
        // The environment links are built before the old ones are deleted, so an unknown
        // environment key throws IllegalArgumentException after the rows were updated but before
        // any existing link is removed.
        List<DbProjectResourceEnvironment> resourceEnvironments = dbProjectResources.entrySet().stream()
                .map(e -> toEnvironmentResource(e.getKey(), e.getValue()))
                .flatMap(Collection::stream)
                .toList();

        // Delete then insert replaces the full environment set; an entity with an empty
        // environment set ends with no links.
        resourceEnvironmentDao.deleteByResourceIds(dbProjectResources.keySet().stream().map(DbProjectResource::id).toList());
        resourceEnvironmentDao.createProjectResourceEnvironments(resourceEnvironments);

        List<String> resourceNames = resources.stream().map(ProjectResourceEntity::getResourceName).toList();
        // The result is read back from the table instead of built from the in-memory rows, so it
        // shows what was actually stored.
        List<DbProjectResource> updatedDbResources = dao.findByNamesAndType(resourceType, resourceNames);
        return updatedDbResources.stream()
                .map(dbResource -> buildProjectResourceModel(projectKey, dbResource))
                .toList();
    }

    /**
     * Inserts new rows owned by projectId with the type key set, then their environment links and
     * their explicit share links, each share target key resolved to a project id. The link rows
     * read id() from the same row objects that were passed to createProjectResources, so those
     * objects must carry the resource id by then. An unknown environment or project key throws
     * after the rows are inserted.
     */
    private List<ProjectResourceModel> create(ResourceType type, Collection<ProjectResourceEntity> resources, Long projectId, String projectKey) throws SQLException {
        if (resources.isEmpty()) {
            return Collections.emptyList();
        }
        Map<DbProjectResource, ProjectResourceEntity> dbProjectResources = resources.stream()
                .collect(Collectors.toMap(r -> mapper.toDbProjectResource(r,true).toBuilder()
                        .projectId(projectId)
                        .type(type.getKey()).build(), Function.identity()));
        dao.createProjectResources(dbProjectResources.keySet().stream().toList());
        List<DbProjectResourceEnvironment> resourceEnvironments = dbProjectResources.entrySet().stream()
                .map(e -> toEnvironmentResource(e.getKey(), e.getValue()))
                .flatMap(Collection::stream)
                .toList();
        resourceEnvironmentDao.createProjectResourceEnvironments(resourceEnvironments);
        // Share links come from each entity's sharedWithProjects; an entity with none adds no
        // rows, and an unknown project key throws ProjectNotFoundException.
        List<DbProjectSharedResource> sharedResources = toSharedResources(dbProjectResources);
        sharedResourcesDao.create(sharedResources);

        // Models are built per row with extra lookups each, for share target keys and environment
        // keys.
        return dbProjectResources.keySet().stream()
                .map(dbResource -> buildProjectResourceModel(projectKey, dbResource))
                .toList();
    }

    /**
     * Returns the sum of the row counts reported by the private delete for each type, counting
     * environment links, share links and resource rows together; the AtomicInteger is needed
     * because the lambda cannot assign to a local int.
     */
    @Override
    public int delete(String projectKey, Map<String, ProjectResourcesEntity> resources) {
        AtomicInteger res = new AtomicInteger();
        resources.forEach((t, r) ->
            res.addAndGet(delete(projectKey, t, Optional.ofNullable(r.getResources()).orElse(Collections.emptyMap()).keySet())));
        return res.get();
    }

    /**
     * Removes every resource of the project, but only if all of them are the project's predefined
     * resources; otherwise validateOnlyPredefinedResource throws IllegalArgumentException, which
     * is not caught here. Link rows go first, then the resource rows. A SQLException becomes
     * AccessStorageException with a fixed message.
     */
    @Override
    public void deleteAll(String projectKey) {
        try {
            Long projectId = findProjectIdByKey(projectKey);
            List<DbProjectResource> projectResources = dao.findByProjectId(projectId);
            // Validation runs before any deletion, so a project holding other resources loses
            // nothing.
            validateOnlyPredefinedResource(projectKey, projectResources);
            resourceEnvironmentDao.deleteByResourceIds(projectResources.stream().map(DbProjectResource::id).toList());
            // Share rows selected by this project's id are removed before the project's resource
            // rows.
            sharedResourcesDao.deleteByProjectId(projectId);
            dao.deleteAllProjectResources(projectId);
        } catch (SQLException e) {
            log.debug("Could not delete project `{}` resources", projectKey, e);
            throw new AccessStorageException("Project containing resources can't be removed");
        }
    }

    /**
     * The allowed names are the five names ProjectUtils derives from the project key. Example: a
     * project holding only the names returned by buildRepoName and releaseBundleRepoName passes,
     * and one that also holds any other name throws; a project with no resources passes because an
     * empty set is contained in any set.
     */
    private void validateOnlyPredefinedResource(String projectKey, List<DbProjectResource> resources) throws SQLException {
        Set<String> existingResource = resources.stream().map(DbProjectResource::name).collect(Collectors.toSet());
        Set<String> predefinedResource = Set.of(ProjectUtils.buildRepoName(projectKey),
                ProjectUtils.pipeInfoRepoName(projectKey), ProjectUtils.releaseBundleRepoName(projectKey), ProjectUtils.releaseBundleV2RepoName(projectKey),
                ProjectUtils.applicationVersionsRepoName(projectKey));
        if (predefinedResource.containsAll(existingResource)) {
            return;
        }
        log.debug("Project {} contains non predefined resources", projectKey);
        throw new IllegalArgumentException("Project containing resources can't be removed");
    }

    /**
     * Looks the names up by type across all projects and keeps only rows owned by this project, so
     * names owned elsewhere or not stored at all are ignored rather than rejected. Environment and
     * share links are deleted before the resource rows, and the three reported counts are summed
     * into the return value.
     */
    private int delete(String projectKey, String type, Set<String> names) {
        try {
            Long projectId = findProjectIdByKey(projectKey);
            List<DbProjectResource> dbProjectResources = dao.findByNamesAndType(ResourceType.fromKey(type), names.stream().toList())
                    .stream().filter(r -> r.projectId() == projectId).toList();
            List<Long> resourceIds = dbProjectResources.stream().map(DbProjectResource::id).toList();
            int res = 0 ;
            res += resourceEnvironmentDao.deleteByResourceIds(resourceIds);
            res += sharedResourcesDao.deleteByResourceIds(resourceIds);
            res += dao.deleteByResourceIds(resourceIds);
            return res;
        } catch (SQLException | SQLRuntimeException e) {
            log.debug("Could not delete project resource", e);
            throw new AccessStorageException("Could not delete project resource", e);
        }
    }

    /**
     * Each request names a source project and, per type key, the resources whose sharing settings
     * are to be applied; requests and types are processed one at a time, each in its own call.
     */
    @Override
    public void shareProjectResources(Collection<ShareResourcesRequest> shareResourcesRequests) {
        shareResourcesRequests.forEach(shareResourcesRequest -> {
            shareResourcesRequest.getResources().forEach((type, resources) -> {
                shareProjectResources(shareResourcesRequest.getSourceProject(), ResourceType.fromKey(type), resources.getResources());
            });
        });
    }

    /**
     * Resolves each named resource by type and name; a blank source key means the default project,
     * where a missing resource is first created through upsert, while for any other source a
     * missing resource throws NotFoundException. The found rows then pass through three steps in a
     * fixed order: replacing explicit share links, applying auto-share changes, which removes
     * links of resources switching to auto-share, and applying read-only changes. Flags are
     * compared against the rows as read before these steps.
     */
    private void shareProjectResources(String sourceProjectKey, ResourceType type, Map<String, ProjectResourceEntity> resources) {
        try {
            String projectKey = sourceProjectKey.isBlank() ? "default" : sourceProjectKey;
            Map<DbProjectResource, ProjectResourceEntity> dbProjectResources = new HashMap<>();
            for (ProjectResourceEntity projectResource : resources.values()) {
                // The lookup is by type and name only, so the row is not checked against the
                // source project here.
                DbProjectResource dbProjectResource = dao.findProjectResourceByNameAndType(type, projectResource.getResourceName()).orElse(null);
                if (dbProjectResource == null && "default".equals(projectKey)) {
                    // The single-entity upsert also writes the entity's environment and share
                    // links; the share links are replaced again below.
                    upsert(projectKey, type, List.of(projectResource));
                    dbProjectResource = dao.findProjectResourceByNameAndType(type, projectResource.getResourceName())
                            .orElseThrow(() -> new NotFoundException("Could not find resource `%s` with type `%s`".formatted(projectResource.getResourceName(), type)));
                }
                if (dbProjectResource == null) {
                    throw new NotFoundException("Could not find resource `%s` with type `%s`".formatted(projectResource.getResourceName(), type));
                }
                dbProjectResources.put(dbProjectResource, projectResource);
            }
            // Each requested project key becomes one link row; an unknown key throws
            // ProjectNotFoundException before any share setting of this batch is changed, apart
            // from resources created above.
            List<DbProjectSharedResource> sharedResources = toSharedResources(dbProjectResources);
            updateSharedResources(sharedResources, dbProjectResources.keySet());
            updateAutoShare(dbProjectResources);
            updateReadOnly(sharedResources, dbProjectResources);
        } catch (SQLException e) {
            log.debug("Could not share project resources", e);
            throw new AccessStorageException("Could not share project resources", e);
        }
    }

    /**
     * When the batch requests no shares at all, all links of every resource in the batch are
     * removed. Otherwise links are replaced only for resources that request at least one share; a
     * resource in the same batch that requests none keeps its existing links.
     */
    private void updateSharedResources(List<DbProjectSharedResource> sharedResources, Set<DbProjectResource> dbProjectResources) throws SQLException {
        if (sharedResources == null || sharedResources.isEmpty()) {
            sharedResourcesDao.deleteByResourceIds(dbProjectResources.stream().map(DbProjectResource::id).toList());
            return;
        }
        sharedResourcesDao.deleteByResourceIds(sharedResources.stream().map(DbProjectSharedResource::resourceId).toList());
        sharedResourcesDao.create(sharedResources);
    }

    /**
     * Only resources whose stored read-only flag differs from the requested one are considered.
     * The flag is turned on only when the resource has at least one share in this request, and
     * turned off only when it was on and the request gives it no shares. Example: stored false,
     * requested true, shares {p2}: set to true; stored true, requested false, shares {p2}: in
     * neither list, so it stays true; stored false, requested true, no shares: stays false. One
     * timestamp serves both updates.
     */
    private void updateReadOnly(List<DbProjectSharedResource> sharedResources, Map<DbProjectResource, ProjectResourceEntity> dbProjectResources) throws SQLException {
        Map<Long, Set<Long>> shareResToProject = sharedResources.stream()
                .collect(Collectors.groupingBy(DbProjectSharedResource::resourceId
                        , Collectors.mapping(DbProjectSharedResource::projectId, Collectors.toSet())));
        List<Long> addReadOnly = new ArrayList<>();
        List<Long> removeReadOnly = new ArrayList<>();
        dbProjectResources.entrySet().stream()
                .filter(e -> e.getKey().readOnlyShare() != e.getValue().isSharedReadOnly())
                .forEach(entry -> {
                    if (entry.getValue().isSharedReadOnly() && (shareResToProject.get(entry.getKey().id()) != null && !shareResToProject.get(entry.getKey().id()).isEmpty())) {
                        addReadOnly.add(entry.getKey().id());
                    }
                    if (entry.getKey().readOnlyShare() && (shareResToProject.get(entry.getKey().id()) == null || shareResToProject.get(entry.getKey().id()).isEmpty())) {
                        removeReadOnly.add(entry.getKey().id());
                    }
                });
        long now = ClockUtils.epochMillis();
        dao.updateReadOnlyShare(addReadOnly, true, now);
        dao.updateReadOnlyShare(removeReadOnly, false, now);
    }

    /**
     * Collects resources whose stored auto-share flag differs from the requested
     * sharedWithAllProjects and writes the new flags with one timestamp. Resources being switched
     * on lose all explicit share links first, since the flag replaces them; this runs after
     * updateSharedResources, so within one request auto-share wins over listed projects. Resources
     * switched off keep whatever links updateSharedResources just left.
     */
    private void updateAutoShare(Map<DbProjectResource, ProjectResourceEntity> dbProjectResources) throws SQLException {
        Map<Long, Boolean> updateAutoShare = new HashMap<>();
        dbProjectResources.forEach((key, value) -> {
            if (key.autoShare() != value.isSharedWithAllProjects()) {
                updateAutoShare.put(key.id(), value.isSharedWithAllProjects());
            }
        });
        sharedResourcesDao.deleteByResourceIds(updateAutoShare.entrySet().stream()
                .filter(Map.Entry::getValue).map(Map.Entry::getKey).toList());
        long now = ClockUtils.epochMillis();
        dao.updateAutoShare(updateAutoShare, now);
    }

    /**
     * Flattens the per-resource link rows into one list in the map's iteration order.
     */
    private List<DbProjectSharedResource> toSharedResources(Map<DbProjectResource, ProjectResourceEntity> dbProjectResources) throws SQLException {
        List<DbProjectSharedResource> sharedResources = new ArrayList<>();
        for (Map.Entry<DbProjectResource, ProjectResourceEntity> entry : dbProjectResources.entrySet()) {
            sharedResources.addAll(toSharedResource(entry.getKey(), entry.getValue()));
        }
        return sharedResources;
    }

    /**
     * One link row per key in sharedWithProjects, each resolved through findProjectIdByKey, so an
     * unknown key throws ProjectNotFoundException; a null or empty list yields no rows.
     */
    private List<DbProjectSharedResource> toSharedResource(DbProjectResource dbProjectResource, ProjectResourceEntity resourceEntity) {
        if (resourceEntity.getSharedWithProjects() != null && !resourceEntity.getSharedWithProjects().isEmpty()) {
            List<DbProjectSharedResource> projectSharedResources = new ArrayList<>();
            for (String projectKey : resourceEntity.getSharedWithProjects()) {
                Long projectId = findProjectIdByKey(projectKey);
                projectSharedResources.add(DbProjectSharedResource.builder()
                        .resourceId(dbProjectResource.id())
                        .projectId(projectId)
                        .build());
            }
            return projectSharedResources;
        }
        return Collections.emptyList();
    }

    /**
     * One link row per environment key of the entity, resolved through
     * findArgumentEnvironmentIdByKey, so an unknown key throws IllegalArgumentException.
     */
    private List<DbProjectResourceEnvironment> toEnvironmentResource(DbProjectResource dbProjectResource, ProjectResourceEntity resourceEntity) {
        return resourceEntity.getEnvironments().stream()
                .map(env -> DbProjectResourceEnvironment.builder()
                        .resourceId(dbProjectResource.id())
                        .environmentId(findArgumentEnvironmentIdByKey(env))
                        .build())
                .toList();
    }

    /**
     * Any key that ProjectUtils.isDefault accepts is looked up as "default", so every such key
     * resolves to the same project. A missing project throws ProjectNotFoundException, which is
     * unchecked and passes through the callers' SQLException handlers; only a SQLException is
     * wrapped in AccessStorageException.
     */
    private Long findProjectIdByKey(String key) {
        try {
            String projectKey = ProjectUtils.isDefault(key) ? "default" : key;
            return projectsDao.getProjectId(projectKey).orElseThrow(() -> new ProjectNotFoundException("Could not find project `%s`".formatted(projectKey)));
        } catch (SQLException e) {
            throw new AccessStorageException("Could not fetch project `%s`".formatted(key), e);
        }
    }

    /**
     * Used when environment keys come from request entities; a missing key throws
     * IllegalArgumentException, while findEnvironmentIdByKey below throws NotFoundException for
     * the same case.
     */
    private Long findArgumentEnvironmentIdByKey(String environmentKey) {
        try {
            return environmentsDao.getEnvironmentId(environmentKey)
                    .orElseThrow(() -> new IllegalArgumentException("Could not find Environment `%s`".formatted(environmentKey)));
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to fetch environment `%s`".formatted(environmentKey));
        }
    }

    /**
     * Used for lookups by an environment key given directly to an operation; a missing key throws
     * NotFoundException.
     */
    private Long findEnvironmentIdByKey(String environmentKey) {
        try {
            return environmentsDao.getEnvironmentId(environmentKey)
                    .orElseThrow(() -> new NotFoundException("Could not find Environment `%s`".formatted(environmentKey)));
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to fetch environment `%s`".formatted(environmentKey));
        }
    }

    /**
     * Shares one resource with one target project. An existing resource must keep its read-only
     * value once it is shared and must not already be shared with the target, otherwise
     * IllegalArgumentException or AlreadyExistsException is thrown; a missing resource is first
     * created in the default project, attached to DEV and not auto-shared. A share link is then
     * inserted, the modified time bumped and, when asked, the read-only flag set. An unknown
     * target project throws ProjectNotFoundException, which is not wrapped.
     */
    @Override
    public ProjectResourceModel shareResourceWithProject(String repoName, ResourceType resourceType, String targetProject, boolean isReadOnly) {
        List<ProjectResourceModel> updatedResources = new ArrayList<>();
        try {
            Optional<DbProjectResource> optionalResource = dao.findProjectResourceByNameAndType(resourceType, repoName);
            DbProjectResource dbProjectResource;
            if (optionalResource.isPresent()) {
                dbProjectResource = optionalResource.get();
                // Checked before the share link is written, so a rejected request changes nothing.
                validateReadOnlyNotChanged(isReadOnly, dbProjectResource);
                validateResourceNotAlreadyShared(dbProjectResource.id(), repoName, targetProject);
            } else {
                // The result list serves only as a marker: a non-empty list tells the return
                // statement below that the resource was created here.
                updatedResources = upsert("default", resourceType,
                        List.of(ProjectResourceEntity.builder()
                                .resourceName(repoName)
                                .sharedWithAllProjects(false)
                                .environments(Set.of("DEV"))
                                .build()));
                dbProjectResource = dao.findProjectResourceByNameAndType(resourceType, repoName)
                        .orElseThrow(() -> new NotFoundException("Could not find resource `%s` with type `%s`".formatted(repoName, resourceType)));
            }
            // The link row is written whether the resource was found or created; for an existing
            // resource validateResourceNotAlreadyShared has ruled out a duplicate link.
            sharedResourcesDao.create(List.of(DbProjectSharedResource.builder()
                    .resourceId(dbProjectResource.id())
                    .projectId(findProjectIdByKey(targetProject))
                    .build()));
            long time = ClockUtils.epochMillis();
            dao.updateModifiedTimestamp(List.of(dbProjectResource.id()), time);
            // The flag is only set here, not cleared; an unshared resource that is already
            // read-only passes validation with a false request and stays read-only, as the OR in
            // the returned model shows.
            if (isReadOnly) {
                dao.updateReadOnlyShare(List.of(dbProjectResource.id()), true, time);
            }
            // When the resource was just created, it is re-read after the writes above. Otherwise the
            // model is built from the stored row with the new modified time and read-only flag.
            return !updatedResources.isEmpty() && updatedResources.getFirst() != null ? mapToProjectModel("default", resourceType, repoName) : buildProjectResourceModel("default", dbProjectResource.toBuilder()
                    .modified(time)
                    .readOnlyShare(dbProjectResource.readOnlyShare() || isReadOnly)
                    .build());
        } catch (SQLException e) {
            throw new AccessStorageException("Could not share resource `%s` with project `%s`".formatted(repoName, targetProject), e);
        }
    }

    /**
     * Removes the link between the resource and one target project; when that was the last link
     * and the resource is read-only, its read-only flag is cleared. The returned model comes
     * straight from the mapper with only the modified time replaced, so it carries the read-only
     * value read before the update and no project key, environments or share targets. A missing
     * resource throws NotFoundException.
     */
    @Override
    public ProjectResourceModel removeSharedResourceFromProject(String repoName, ResourceType resourceType, String targetProject) {
        try {
            DbProjectResource dbProjectResource = dao.findProjectResourceByNameAndType(resourceType, repoName)
                    .orElseThrow(() -> new NotFoundException("Could not find resource `%s`".formatted(repoName)));
            sharedResourcesDao.deleteByResourceIdAndProjectId(dbProjectResource.id(), findProjectIdByKey(targetProject));
            long time = ClockUtils.epochMillis();
            // The links are read after the delete, so they are the remaining targets; auto-share
            // is not considered here.
            if (dbProjectResource.readOnlyShare() && sharedResourcesDao.findByResourceId(dbProjectResource.id()).isEmpty()) {
                dao.updateReadOnlyShare(List.of(dbProjectResource.id()), false, time);
            }
            return mapper.toModel(dbProjectResource.toBuilder().modified(time).build());
        } catch (SQLException e) {
            throw new AccessStorageException("Could not remove resource `%s` from project `%s`".formatted(repoName, targetProject), e);
        }
    }

    /**
     * Drops every explicit share link of the resource and clears its read-only flag if set; the
     * auto-share flag is left as it is.
     */
    @Override
    public void unshare(String resourceName, ResourceType resourceType) {
        try {
            DbProjectResource dbProjectResource = dao.findProjectResourceByNameAndType(resourceType, resourceName)
                    .orElseThrow(() -> new NotFoundException("Could not find resource `%s`".formatted(resourceName)));
            sharedResourcesDao.deleteByResourceId(dbProjectResource.id());
            if (dbProjectResource.readOnlyShare()) {
                dao.updateReadOnlyShare(List.of(dbProjectResource.id()), false, ClockUtils.epochMillis());
            }
        } catch (SQLException e) {
            throw new AccessStorageException("Could not unshare resource `%s`".formatted(resourceName), e);
        }
    }

    /**
     * Turns on auto-share for a resource, which makes it visible to all other projects, and
     * removes its explicit share links since the flag covers them. When existingResource is
     * present the stored row is reloaded by type and name, checked by validateReadOnlyNotChanged
     * and rewritten with the new read-only flag; otherwise the resource is created in the default
     * project, attached to DEV. The branch is chosen by existingResource alone, not by the lookup.
     */
    @Override
    public ProjectResourceModel shareResourceWithAllProjects(String resourceName, ResourceType resourceType, boolean readOnly, Optional<ProjectResourceModel> existingResource) {
        try {
            long now = ClockUtils.epochMillis();
            boolean isNewResource = existingResource.isEmpty();
            DbProjectResource dbProjectResource;
            String projectKey;
            if (existingResource.isPresent()) {
                DbProjectResource existingDbResource = dao.findProjectResourceByNameAndType(resourceType, resourceName)
                        .orElseThrow(() -> new NotFoundException("Could not find resource `%s` with type `%s`".formatted(resourceName, resourceType)));
                validateReadOnlyNotChanged(readOnly, existingDbResource);
                // readOnly is written as given; validateReadOnlyNotChanged has already rejected a
                // change when the resource is shared.
                dbProjectResource = existingDbResource.toBuilder().readOnlyShare(readOnly).modified(now).autoShare(true).build();
                dao.updateProjectResources(dbProjectResource);
                projectKey = existingResource.get().projectKey();
            } else {
                // The entity carries the auto-share and read-only values as sharedWithAllProjects
                // and sharedReadOnly and lists no share targets, so create writes no share links.
                upsert("default", resourceType, List.of(ProjectResourceEntity.builder().resourceName(resourceName).sharedWithAllProjects(true).environments(Set.of("DEV")).sharedReadOnly(readOnly).build()));
                dbProjectResource = dao.findProjectResourceByNameAndType(resourceType, resourceName)
                        .orElseThrow(() -> new NotFoundException("Could not find resource `%s` with type `%s`".formatted(resourceName, resourceType)));
                projectKey = "default";
            }
            // Runs in both branches; for an existing resource it removes links made by earlier
            // per-project shares, for a new one it finds none.
            sharedResourcesDao.deleteByResourceIds(List.of(dbProjectResource.id()));
            // Share targets are read after the deletion above, so an existing resource reports
            // none as well; the project key is the owner's key from existingResource, or "default"
            // for a new resource.
            return mapper.toModel(dbProjectResource).toBuilder()
                    .projectKey(projectKey)
                    .sharedWithProjects(isNewResource ? Set.of() : getProjectsSharedWithResource(dbProjectResource.id()))
                    .environments(getEnvironmentsForResource(dbProjectResource.id()))
                    .build();
        } catch (SQLException e) {
            throw new AccessStorageException("Could not share resource `%s` with all projects".formatted(resourceName), e);
        }
    }

    /**
     * Clears only the auto-share flag and bumps modified; explicit links removed when auto-share
     * was switched on are not restored, and the read-only flag is left as stored. The returned
     * model is mapped from the updated row without project key, environments or share targets.
     */
    @Override
    public ProjectResourceModel unshareResourceWithAllProjects(String resourceName, ResourceType resourceType) {
        try {
            DbProjectResource dbProjectResource = dao.findProjectResourceByNameAndType(resourceType, resourceName)
                    .orElseThrow(() -> new NotFoundException("Could not find resource `%s`".formatted(resourceName)));
            long timeNow = ClockUtils.epochMillis();
            DbProjectResource toUpdate = dbProjectResource.toBuilder()
                    .modified(timeNow)
                    .autoShare(false)
                    .build();
            dao.updateProjectResources(toUpdate);
            return mapper.toModel(toUpdate).toBuilder().build();
        } catch (SQLException e) {
            throw new AccessStorageException("Could not unshare resource `%s` with all projects".formatted(resourceName), e);
        }
    }

    /**
     * Resolves the target key first, so an unknown target throws ProjectNotFoundException before
     * the duplicate check.
     */
    private void validateResourceNotAlreadyShared(long resourceId, String resourceName, String targetProject) throws SQLException {
        if (sharedResourcesDao.isResourceSharedWithProject(resourceId, findProjectIdByKey(targetProject))) {
            log.debug("Resource {} is already shared with project {}", resourceName, targetProject);
            throw new AlreadyExistsException("Resource `%s` is already shared with project `%s`".formatted(resourceName, targetProject));
        }
    }

    /**
     * Once a resource is shared, by auto-share or by at least one link, its read-only value is
     * fixed. Example: a resource linked to p2 with read-only true rejects a request with false by
     * throwing IllegalArgumentException but accepts true; a resource that is neither auto-shared
     * nor linked accepts either value.
     */
    private void validateReadOnlyNotChanged(boolean readOnly, DbProjectResource dbProjectResource) throws SQLException {
        List<DbProjectSharedResource> dbSharedResources = sharedResourcesDao.findByResourceId(dbProjectResource.id());
        if ((!dbProjectResource.autoShare() && dbSharedResources.isEmpty())
                || dbProjectResource.readOnlyShare() == readOnly) {
            return;
        }
        throw new IllegalArgumentException("Can't change readOnly value, already shared");
    }

    /**
     * Returns, grouped by type key, the resources that other projects share with this one, as
     * share-target entities; the private overload below decides what is included.
     */
    @Override
    public Map<String, List<ProjectResourceEntity>> getSharedResources(String projectKey) {
        try {
            Long projectId = findProjectIdByKey(projectKey);
            return getSharedResources(projectId);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not get shared resources from %s project".formatted(projectKey), e);
        }
    }

    private Map<String, List<ProjectResourceEntity>> getSharedResources(long projectId) throws SQLException {
        return getSharedResources(projectId, null);
    }

    /**
     * Takes the resources linked to this project as a share target, optionally narrowed by type,
     * plus every auto-shared resource owned by another project. All links of the linked resources
     * are loaded, not only those to this project, so each linked entity lists every project it is
     * shared with. The type filter is not applied to auto-shared resources; the typed caller picks
     * its type out of the grouped result.
     */
    private Map<String, List<ProjectResourceEntity>> getSharedResources(long projectId, String resourceType)
            throws SQLException {
        List<Long> ids = sharedResourcesDao.findByProjectId(projectId).stream()
                .map(DbProjectSharedResource::resourceId)
                .toList();
        List<DbProjectSharedResource> fullSharedResources = sharedResourcesDao.findByResourceIds(ids);
        List<DbProjectResource> sharedResources = findResourceByResourceIdsAndType(ids, resourceType);
        // Auto-shared resources are fetched for the whole database, and only those owned by this
        // project are dropped.
        List<DbProjectResource> autoSharedResources = dao.getAllAutoShareResource().stream()
                .filter(dbProjectResource -> dbProjectResource.projectId() != projectId)
                .toList();
        List<DbProjectResource> combinedResources = Stream.concat(sharedResources.stream(),
                autoSharedResources.stream()).toList();
        // Passing true marks the entities as share targets and changes how their environment keys
        // are resolved.
        return dbResourceToFullResource(combinedResources, fullSharedResources, true);
    }

    /**
     * Finds resources by a list of IDs and an optional resource type.
     *
     * @param ids          the list of resource IDs to filter by
     * @param resourceType the optional resource type to filter by
     * @return a list of resources matching the provided criteria
     * @throws SQLException if a database access error occurs
     */
    private List<DbProjectResource> findResourceByResourceIdsAndType(List<Long> ids,
                                                                     String resourceType)
            throws SQLException {
        // A null or blank type means no filtering by type.
        if (resourceType == null || resourceType.isBlank()) {
            return dao.findByResourceIds(ids);
        } else {
            return dao.findByResourceIdsAndType(ids, resourceType);
        }
    }

    /**
     * Grouping key for the conversion methods: the type string of the model on the left of the
     * pair.
     */
    private String getType(Pair<ProjectResourceModel, ProjectResourceEntity> pair) {
        return pair.getLeft().type();
    }

    /**
     * Lists the resources of one type attached to an environment. For the project key "default",
     * resources of every owner match and the list of projects using the environment is kept; for
     * any other project only its own resources match and that list is cleared. findProjectIdByKey
     * maps every key accepted by ProjectUtils.isDefault to the default project, but only the
     * literal "default" gets the cross-project view here.
     */
    @Override
    public EnvironmentDetailsEntity getProjectResourcesUsedByEnv(String projectKey, ResourceType resourceType, String environmentKey) {
        // Resolved before the filter, so an unknown project key fails before the environment
        // lookup; the id is compared against each resource's owner.
        Long projectId = findProjectIdByKey(projectKey);
        EnvironmentDetailsEntity detailsEntity = getProjectResourcesUsedByEnv(environmentKey, r -> {
            boolean isResourceTypeMatch = r.type().equals(resourceType.getKey());
            boolean isProjectMatch = "default".equals(projectKey) || r.projectId() == projectId;
            return isResourceTypeMatch && isProjectMatch;
        });
        if ("default".equals(projectKey)) {
            return detailsEntity;
        }
        return detailsEntity.toBuilder().clearUsedInProjects().build();
    }

    /**
     * Returns the rows of every resource attached to the environment, regardless of project or
     * type; an unknown environment key throws NotFoundException.
     */
    @Override
    public List<DbProjectResource> getResourcesByEnvironmentId(String environmentKey) {
        try {
            List<Long> ids = resourceEnvironmentDao.findProjectResourceEnvironmentByEnvironmentId(environmentsDao.getEnvironmentId(environmentKey)
                    .orElseThrow(() -> new NotFoundException("Could not find environment `%s`".formatted(environmentKey))))
                    .stream().map(DbProjectResourceEnvironment::resourceId).toList();
            return dao.findByResourceIds(ids);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not get resources by environment id `%s`".formatted(environmentKey), e);
        }
    }

    /**
     * Loads every resource attached to the environment and applies the filter twice with the same
     * predicate: once to collect owner project ids for one batch project lookup, then to add each
     * match's name and its owner project's key and name to the builder. The second pass relies on
     * the predicate answering as in the first, since its project comes from the map built from the
     * first. An unknown environment key throws NotFoundException.
     */
    @Override
    public EnvironmentDetailsEntity getProjectResourcesUsedByEnv(String environmentKey, Predicate<DbProjectResource> filter) {
        try {
            Long envId = findEnvironmentIdByKey(environmentKey);
            List<Long> ids = resourceEnvironmentDao.findProjectResourceEnvironmentByEnvironmentId(envId)
                    .stream().map(DbProjectResourceEnvironment::resourceId).toList();
            EnvironmentDetailsEntity.EnvironmentDetailsEntityBuilder builder = EnvironmentDetailsEntity.builder();
            List<DbProjectResource> projectResources = dao.findByResourceIds(ids);
            Set<Long> projectIds = projectResources.stream()
                    .filter(filter)
                    .map(DbProjectResource::projectId).collect(Collectors.toSet());
            Map<Long, DbProject> projects = findProjects(projectIds);
            for (DbProjectResource res : projectResources) {
                if (filter.test(res)) {
                    DbProject dbProject = projects.get(res.projectId());
                    builder.repo(res.name());
                    builder.usedInProject(dbProject.projectKey(), dbProject.name());
                }
            }
            return builder.build();
        } catch (SQLException e) {
            throw new AccessStorageException("Could not get resources used by environment `%s`".formatted(environmentKey), e);
        }
    }

    /**
     * Maps project id to project row for a batch of ids; ids that findByIds does not return are
     * absent from the map.
     */
    private Map<Long, DbProject> findProjects(Collection<Long> projectIds) {
        try {
            return projectsDao.findByIds(projectIds).stream().collect(Collectors.toMap(DbProject::id, p -> p));
        } catch (SQLException e) {
            throw new AccessStorageException("Could not find projects by ids `%s`".formatted(projectIds), e);
        }
    }

    /**
     * Each request names a source and a target project and, per type key, the resources to move;
     * each type is moved through its own call.
     */
    @Override
    public void moveProjectResources(Collection<MoveResourcesRequest> moveResourcesRequests) {
        moveResourcesRequests.forEach(moveResourcesRequest -> {
            moveResourcesRequest.getResources().forEach((type, resources) -> {
                moveResources(moveResourcesRequest.getSourceProject(), moveResourcesRequest.getTargetProject(),
                        ResourceType.fromKey(type), resources.getResources().values());
            });
        });
    }

    /**
     * Reassigns the named resources of one type to the target project. Names already stored move
     * from whatever project owns them; names not stored are allowed only when the source is the
     * default project and are then created straight in the target, attached to DEV when they have
     * no environments. Moved rows also lose their share links to the target project, which now
     * owns them. Example: moving a and b from default to p1 with only a stored reassigns a to p1
     * and creates b in p1.
     */
    private void moveResources(String sourceProject, String targetProject, ResourceType type,
                               Collection<ProjectResourceEntity> resources) {
        try {
            // A null collection counts as no names; the creation branch below runs only when some
            // name is missing, which cannot happen without names, so resources is not dereferenced
            // there while null.
            List<String> resourceNames = Optional.ofNullable(resources).orElse(Collections.emptyList()).stream()
                    .map(ProjectResourceEntity::getResourceName)
                    .toList();
            List<DbProjectResource> dbResources = new ArrayList<>(dao.findByNamesAndType(type, resourceNames));
            Set<String> existingResources = dbResources.stream().map(DbProjectResource::name).collect(Collectors.toSet());
            Set<String> nonExistingResources = resourceNames.stream()
                    .filter(name -> !existingResources.contains(name))
                    .collect(Collectors.toSet());
            // Both branches resolve the same project, since findProjectIdByKey itself maps default
            // keys to "default".
            Long projectId = ProjectUtils.isDefault(targetProject) ? findProjectIdByKey("default") : findProjectIdByKey(targetProject);
            if (!nonExistingResources.isEmpty()) {
                if (!ProjectUtils.isDefault(sourceProject)) {
                    throw new NotFoundException("Could not find resources `%s`".formatted(nonExistingResources));
                }
                List<ProjectResourceEntity> toCreate = resources.stream()
                        .filter(resource -> nonExistingResources.contains(resource.getResourceName()))
                        .map(resource -> resource.toBuilder()
                                .environments(CollectionUtils.isEmpty(resource.getEnvironments()) ? Set.of("DEV") : resource.getEnvironments())
                                .build())
                        .toList();
                // Created rows are not in dbResources, so the reassignment below touches only rows
                // that already existed.
                create(type, toCreate, projectId, targetProject);
            }
            // Only the project id changes; every other column of each row is written back as read.
            dao.updateProjectResources(dbResources.stream().map(resource -> resource.toBuilder().projectId(projectId).build()).toList());
            sharedResourcesDao.deleteByResourceIdsAndProjectId(dbResources.stream().map(DbProjectResource::id).toList(), projectId);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not move resources from `%s` to `%s`".formatted(sourceProject, targetProject), e);
        }
    }

    /**
     * Returns the project's own resources grouped by type key, each group keyed by resource name.
     * Entities carry environment keys, read-only and auto-share flags and, for resources that are
     * not auto-shared, the keys of the projects they are shared with. Resources shared into the
     * project are not included.
     */
    @Override
    public Map<String, ProjectResourcesEntity> getResources(String projectKey) {
        try {
            Long projectId = findProjectIdByKey(projectKey);
            List<DbProjectResource> resourcesByProjectId = dao.findByProjectId(projectId);
            Map<String, List<ProjectResourceEntity>> fullResource = dbResourceToFullResource(resourcesByProjectId);
            Map<String, List<DbProjectResource>> resourcePerType = resourcesByProjectId.stream()
                    .collect(Collectors.groupingBy(DbProjectResource::type));
            return resourcePerType.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey,
                            e -> ProjectResourcesEntity.builder()
                                    .resources(fullResource.getOrDefault(e.getKey(), Collections.emptyList())
                                            .stream()
                                            .collect(Collectors.toMap(ProjectResourceEntity::getResourceName, Function.identity()))
                                    )
                                    .build()
                    ));

        } catch (SQLException e) {
            throw new AccessStorageException("Could not get resources for project `%s`".formatted(projectKey), e);
        }
    }

    @Override
    public List<ProjectResourceEntity> getResources(@NonNull String projectKey, String resourceType) {
        try {
            Long projectId = findProjectIdByKey(projectKey);
            // The owned list and the share-target list come from separate groupings; a type with
            // no entries yields null, which becomes an empty stream below.
            List<ProjectResourceEntity> resources = dbResourceToFullResource(dao.findByProjectIdAndType(projectId, resourceType)).get(resourceType);
            List<ProjectResourceEntity> sharedResources = getSharedResources(projectId, resourceType).get(resourceType);
            // Resources shared into the project come first, then the project's own.
            return Stream.concat(
                            sharedResources == null ? Stream.empty() : sharedResources.stream(),
                            resources == null ? Stream.empty() : resources.stream()
                    )
                    .toList();
        } catch (SQLException e) {
            throw new AccessStorageException("Could not get resources for project `%s`".formatted(projectKey), e);
        }
    }

    /**
     * For each requested name stored under the type, maps the resource model, carrying its owner's
     * project key, to the keys of the projects it is shared with. A resource with no share links
     * but the auto-share flag maps to every project key known to projectsDao, its owner's
     * included; a resource with neither is left out. Example: a linked to p2 and p3 maps to {p2,
     * p3}, auto-shared b maps to all keys, and unshared c is absent.
     */
    @Override
    public Map<ProjectResourceModel, Set<String>> getSharedResourceProjects(String type, ProjectResourcesEntity resources) {
        try {
            List<String> names = new ArrayList<>(Optional.ofNullable(resources.getResources()).orElse(Collections.emptyMap()).keySet());
            List<DbProjectResource> dbResources = dao.findByNamesAndType(ResourceType.fromKey(type), names);

            Set<Long> ownerProjectIds = dbResources.stream().map(DbProjectResource::projectId).collect(Collectors.toSet());
            // Only the owner projects are looked up here; share targets are turned into keys
            // separately, per resource, by projectIdToProjectKey.
            Map<Long, String> projectIdToKey = findProjects(ownerProjectIds).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().projectKey()));
            Map<Long, ProjectResourceModel> idToRes = dbResources.stream().collect(Collectors.toMap(DbProjectResource::id, r -> mapper.toModel(r).toBuilder().projectKey(projectIdToKey.get(r.projectId())).build()));
            Map<Long, Set<Long>> resIdToProjectIds = sharedResourcesDao.findByResourceIds(new ArrayList<>(idToRes.keySet())).stream()
                    .collect(Collectors.groupingBy(DbProjectSharedResource::resourceId, Collectors.mapping(DbProjectSharedResource::projectId, Collectors.toSet())));
            Map<ProjectResourceModel, Set<String>> resToProjectKeys = resIdToProjectIds.entrySet().stream().collect(Collectors.toMap(entry -> idToRes.get(entry.getKey()), entry -> projectIdToProjectKey(entry.getValue())));

            // Resources with at least one link are already in the result; of the rest, only
            // auto-shared ones are added below.
            List<Long> remainingResourceIds = idToRes.keySet().stream().filter(id -> !resIdToProjectIds.containsKey(id)).toList();
            Set<String> allProjectKeys = projectsDao.getAllProjectKeysToNames().keySet();
            idToRes.entrySet().stream().filter(entry -> remainingResourceIds.contains(entry.getKey())).filter(entry -> entry.getValue().autoShare()).forEach(entry -> resToProjectKeys.put(entry.getValue(), allProjectKeys));

            return resToProjectKeys;
        } catch (SQLException e) {
            throw new AccessStorageException("Could not get shared resources", e);
        }
    }

    /**
     * Resolves the environment, throwing NotFoundException for an unknown key, then asks
     * validateNoPrivateResources about it together with the ids of the project's predefined
     * resources; a false answer becomes EnvironmentConflictException and an SQL failure
     * AccessStorageException.
     */
    @Override
    public void validateIsUsedInEnv(String projectKey, String environmentKey) {
        try {
            Long environmentId = findEnvironmentIdByKey(environmentKey);
            Set<Long> defaultResourceIds = getDefaultResourceIds(projectKey);
            if (!resourceEnvironmentDao.validateNoPrivateResources(environmentId, defaultResourceIds)) {
                throw new EnvironmentConflictException(String.format("Could not modify environment with key `%s`; environment is attached to resource", environmentKey));
            }
        } catch (SQLException e) {
            throw new AccessStorageException("Could not validate resources for environment", e);
        }
    }

    /**
     * Builds, for each environment id, the resources attached to it grouped by resource type,
     * skipping the excluded types. When projectIds is given, only resources owned by those
     * projects, auto-shared resources and resources shared with one of them are kept; null or
     * empty keeps all. A resource attached to several of the environments appears under each, and
     * read-only is reported as false to its owner projects. SQL failures are rethrown as a plain
     * RuntimeException.
     */
    @Override
    public Map<Long, Map<ResourceType, List<ProjectResourceEntity>>> findByEnvIds(List<Long> envIds, Set<String> excludeResourceTypes, List<Long> projectIds) {
        try {
            List<DbProjectResourceEnvironment> resourceEnvironments = resourceEnvironmentDao.findByEnvIds(envIds);
            List<Long> resourceIds = resourceEnvironments.stream()
                    .map(DbProjectResourceEnvironment::resourceId)
                    .toList();
            List<DbProjectResource> resources = dao.findByResourceIdsWithExcludeTypeList(resourceIds, excludeResourceTypes);
            log.debug("Found {} resources for project `{}`", resources.size(), projectIds);
            // Filter by project IDs and share info
            resources = filterByProjectsIdsAndShareInfo(resources, projectIds);
            log.debug("Found {} resources for project `{}`", resources.size(), projectIds);
            // Build result map
            Map<Long, Map<ResourceType, List<ProjectResourceEntity>>> resourcesByEnvIdAndType = new HashMap<>();
            // Create a map of resources by ID for easy lookup
            Map<Long, DbProjectResource> resourcesById = resources
                    .stream().collect(Collectors.toMap(DbProjectResource::id, Function.identity()));
            // Iterates the link rows rather than the resources, so each attachment yields its own
            // entry; links whose resource was excluded or filtered out find nothing in
            // resourcesById and are skipped.
            for (DbProjectResourceEnvironment resourceEnvironment : resourceEnvironments) {
                Long envId = resourceEnvironment.environmentId();
                DbProjectResource resource = resourcesById.get(resourceEnvironment.resourceId());
                if (resource != null) {
                    ProjectResourceModel model = mapper.toModel(resource);
                    if (projectIds != null && projectIds.contains(resource.projectId()) && model.readOnlyShare()) {
                        // If the resource is shared and the current project is the source of the resource, we don't mark it as read-only
                        model = model.toBuilder().readOnlyShare(false).build();
                        log.debug("Resource {} is readOnlyShare, but this is source project", resource.name());
                    }
                    // ResourceType.fromKey turns the stored type string back into the ResourceType
                    // used as the inner map key.
                    ResourceType resourceType = ResourceType.fromKey(resource.type());
                    resourcesByEnvIdAndType
                        .computeIfAbsent(envId, k -> new HashMap<>())
                        .computeIfAbsent(resourceType, k -> new ArrayList<>())
                        .add(mapper.toEntity(model));
                }
            }
            return resourcesByEnvIdAndType;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

   /**
     * Filters a list of resources based on project IDs and share information.
     * Resources owned by one of the provided projects and auto-shared resources are kept.
     * Other resources are kept only if they are shared with at least one of the provided projects.
     *
     * @param resources     The DbProjectResources to filter.
     * @param projectIds    The list of Project IDs to filter by.
     * @return The filtered resources, or the given resources when no project IDs are provided.
     */
    private List<DbProjectResource> filterByProjectsIdsAndShareInfo(List<DbProjectResource> resources, List<Long> projectIds) {
        if (projectIds == null || projectIds.isEmpty()) {
            return resources;
        }
        // The same predicate picks external resources for the share lookup and for the partition:
        // not auto-shared and owned by none of the projects.
        try {
            // Filter resources to get those that are not owned by any of the provided project IDs
            List<Long> resourceIds = resources.stream()
                    .filter(r -> !r.autoShare() && !projectIds.contains(r.projectId()))
                    .map(DbProjectResource::id)
                    .toList();
            // Create a map to track which resources are owned by the specified projects
            Map<Boolean, List<DbProjectResource>> projectOwnedVsExternalResourcesMap = resources.stream()
                    .collect(Collectors.partitioningBy(r -> !r.autoShare() && !projectIds.contains(r.projectId())));
            // Prepare a map to hold shared resources if we have any external resources
            Map<Long, List<DbProjectSharedResource>> sharedResourceMap;
            // The share table is queried only when there is at least one external resource.
            if (!resourceIds.isEmpty()) {
                // get all the shared resources for those resource IDs
                List<DbProjectSharedResource> sharedResources = sharedResourcesDao.findByResourceIds(resourceIds);
                // Group shared resources by resource ID
                sharedResourceMap = sharedResources.stream()
                        .collect(Collectors.groupingBy(DbProjectSharedResource::resourceId));
                log.debug("Found {} shared resources for project: {}", sharedResourceMap.size(), resourceIds);
            } else {
                sharedResourceMap = Collections.emptyMap(); // No external resources, so no shared resources
            }
            // Remove the external resources that are not shared with any of the provided project IDs
            projectOwnedVsExternalResourcesMap.get(true).removeIf(dbProjectResource -> {
                // Example with projectIds [1]: resource C owned by 2 and linked to 1 stays; D
                // owned by 2 and linked only to 3 is dropped; B owned by 2 but auto-shared sits in
                // the other partition and never reaches this check.
                List<DbProjectSharedResource> dbProjectSharedResources = sharedResourceMap.get(dbProjectResource.id());
                if (CollectionUtils.isEmpty(dbProjectSharedResources)) {
                    return true;
                }
                // keep the resource only if it is shared with one of the provided projects
                return dbProjectSharedResources.stream()
                        .noneMatch(dbProjectSharedResource -> projectIds.contains(dbProjectSharedResource.projectId()));
            });
            // Combine the filtered internal and external resources
            List<DbProjectResource> filteredResources = new ArrayList<>(projectOwnedVsExternalResourcesMap.get(false));
            // The output lists owned and auto-shared resources first, then the surviving external
            // ones, so the input order is not kept across the two groups.
            filteredResources.addAll(projectOwnedVsExternalResourcesMap.get(true));
            return filteredResources;
        } catch (SQLException e) {
            log.error("Error filtering resources by project IDs", e);
            throw new AccessStorageException("Failed to filter resources by project IDs", e);
        }
    }

    /**
     * Returns entities keyed by resource name for the stored resources among the given names;
     * names not stored are absent. Each found resource needs further lookups for its owner
     * project, share targets and environments; an owner project that cannot be found raises
     * SQLException, wrapped like other failures. An empty name list returns at once without a
     * query.
     */
    @Override
    public Map<String, ProjectResourceEntity> findResourcesByTypeAndNames(String resourceType, List<String> resourceNames) {
        try {
            if (resourceNames.isEmpty()) {
                return Collections.emptyMap();
            }
            ResourceType type = ResourceType.fromKey(resourceType);
            List<DbProjectResource> dbResources = dao.findByNamesAndType(type, resourceNames);
            Map<String, ProjectResourceEntity> result = new HashMap<>();
            for (DbProjectResource dbResource : dbResources) {
                ProjectResourceModel model = mapper.toModel(dbResource).toBuilder()
                        .projectKey(projectsDao.findById(dbResource.projectId()).orElseThrow(() -> new SQLException("project was not found")).projectKey())
                        .sharedWithProjects(getProjectsSharedWithResource(dbResource.id()))
                        .environments(getEnvironmentsForResource(dbResource.id()))
                        .build();
                result.put(dbResource.name(), mapper.toEntity(model));
            }
            return result;
        } catch (SQLException | SQLRuntimeException e) {
            log.debug("Could not find project resources by type and names", e);
            throw new AccessStorageException("Could not find project resources by type and names", e);
        }
    }

    /**
     * Maps each stored resource name to its owner's project key; names not stored are absent, and
     * a null or empty list returns at once.
     */
    @Override
    public Map<String, String> findProjectsForResources(String resourceType, List<String> resourceName) {
        if (CollectionUtils.isEmpty(resourceName)) {
            return Collections.emptyMap();
        }
        try {
            ResourceType type = ResourceType.fromKey(resourceType);
            List<DbProjectResource> dbResources = dao.findByNamesAndType(type, resourceName);
            Set<Long> projectIds = dbResources.stream().map(DbProjectResource::projectId).collect(Collectors.toSet());
            Map<Long, DbProject> projects = findProjects(projectIds);
            return dbResources.stream().map(res -> Map.entry(res.name(), projects.get(res.projectId()).projectKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } catch (SQLException | SQLRuntimeException e) {
            log.debug("Could not find projects for resources", e);
            throw new AccessStorageException("Could not find projects for resources", e);
        }
    }

    /**
     * For a project other than the literal "default", checks that every requested name of every
     * non-empty type group is owned by the project. A type none of whose names is owned throws
     * NotFoundException naming the type; a type with only some owned throws one listing the
     * missing names. Example: p1 asked for repo a and b with only a owned gets a message listing
     * b; with neither owned, the message says no resources of that type exist.
     */
    @Override
    public void validateResourcesExist(String projectKey, Map<String, ProjectResourcesEntity> resources) {
        // Skip validation for the default project
        if ("default".equals(projectKey) || resources == null || resources.isEmpty()) {
            return;
        }

        try {
            Long projectId = findProjectIdByKey(projectKey);
            Map<String, Set<String>> existingResourcesByType = findExistingResourcesByType(projectId, resources);
            validateRequestedResourcesExist(projectKey, resources, existingResourcesByType);
        } catch (SQLException e) {
            log.debug("Failed to validate resources existence for project '{}'", projectKey, e);
            throw new AccessStorageException("Could not validate resources for project: " + projectKey, e);
        }
    }

    private Map<String, Set<String>> findExistingResourcesByType(Long projectId,
                                                               Map<String, ProjectResourcesEntity> resources)
            throws SQLException {
        Map<String, Set<String>> existingResourcesByType = new HashMap<>();

        for (var entry : resources.entrySet()) {
            String type = entry.getKey();
            ProjectResourcesEntity resourcesEntity = entry.getValue();

            // Null or empty groups are skipped here and again in validateRequestedResourcesExist,
            // so they are not required to exist.
            if (resourcesEntity == null || resourcesEntity.getResources() == null ||
                    resourcesEntity.getResources().isEmpty()) {
                continue;
            }

            List<String> names = new ArrayList<>(resourcesEntity.getResources().keySet());
            if (!names.isEmpty()) {
                // The lookup is restricted to the project, unlike the type-and-name lookups
                // elsewhere that search all projects.
                List<DbProjectResource> foundResources =
                        dao.findByNamesTypeAndProjectId(type, names, projectId);

                Set<String> foundNames = foundResources.stream()
                        .map(DbProjectResource::name)
                        .collect(Collectors.toSet());

                // A type with no owned names is left out, which validateRequestedResourcesExist
                // reads as an empty set.
                if (!foundNames.isEmpty()) {
                    existingResourcesByType.put(type, foundNames);
                }
            }
        }

        return existingResourcesByType;
    }

    private void validateRequestedResourcesExist(String projectKey,
                                               Map<String, ProjectResourcesEntity> resources,
                                               Map<String, Set<String>> existingResourcesByType) {
        for (var entry : resources.entrySet()) {
            String type = entry.getKey();
            ProjectResourcesEntity requestedResources = entry.getValue();

            if (requestedResources == null || requestedResources.getResources() == null ||
                    requestedResources.getResources().isEmpty()) {
                continue;
            }

            Set<String> requestedResourceNames = requestedResources.getResources().keySet();
            Set<String> existingResourceNames = existingResourcesByType.getOrDefault(type, Collections.emptySet());

            // Checked before the per-name comparison so that a type with nothing owned gets its
            // own message.
            if (existingResourceNames.isEmpty()) {
                throw new NotFoundException("No resources of type '%s' exist in project '%s'"
                        .formatted(type, projectKey));
            }

            checkForMissingResources(type, projectKey, requestedResourceNames, existingResourceNames);
        }
    }

    private void checkForMissingResources(String type,
                                        String projectKey,
                                        Set<String> requestedResourceNames,
                                        Set<String> existingResourceNames) {
        // Requested names are compared with the owned names of the same type; names in the message
        // follow the set's iteration order.
        Set<String> missingResources = requestedResourceNames.stream()
                .filter(name -> !existingResourceNames.contains(name))
                .collect(Collectors.toSet());

        if (!missingResources.isEmpty()) {
            throw new NotFoundException(
                    "The following resources of type '%s' do not exist in project '%s': %s"
                            .formatted(type, projectKey, String.join(", ", missingResources)));
        }
    }


    /**
     * The five predefined names come from ProjectUtils, as in validateOnlyPredefinedResource, and
     * are looked up by name alone, with no type or project filter.
     */
    private Set<Long> getDefaultResourceIds(String projectKey) throws SQLException {
        Set<String> defaultResourceNames = Set.of(ProjectUtils.buildRepoName(projectKey), ProjectUtils.pipeInfoRepoName(projectKey),
                ProjectUtils.releaseBundleRepoName(projectKey), ProjectUtils.releaseBundleV2RepoName(projectKey),
                ProjectUtils.applicationVersionsRepoName(projectKey));
        return dao.findResourcesByNames(defaultResourceNames)
                .stream().map(DbProjectResource::id).collect(Collectors.toSet());
    }

    /**
     * Project ids that findProjects cannot resolve drop out of the returned key set.
     */
    private Set<String> projectIdToProjectKey(Set<Long> projectIds) {
        return findProjects(projectIds).values().stream().map(DbProject::projectKey).collect(Collectors.toSet());
    }

    /**
     * Loads share links only for resources that are not auto-shared, since
     * getSharedWithProjectIfNeeded ignores links of auto-shared ones, then converts the rows as
     * owned resources rather than share targets.
     */
    private Map<String, List<ProjectResourceEntity>> dbResourceToFullResource(
            List<DbProjectResource> dbResources) throws SQLException {
        List<Long> resourcesWithSharedInfo = dbResources.stream().filter(Predicate.not(DbProjectResource::autoShare))
                .map(DbProjectResource::id).toList();
        List<DbProjectSharedResource> sharedResources = sharedResourcesDao.findByResourceIds(resourcesWithSharedInfo);
        return dbResourceToFullResource(dbResources, sharedResources, false);
    }

    // For each resource we want to get the environment keys and all projects that are sharing the resources
    private Map<String, List<ProjectResourceEntity>> dbResourceToFullResource(
            List<DbProjectResource> dbResources, List<DbProjectSharedResource> sharedResources,
            boolean isShareTarget) throws SQLException {
        // Environment links of all rows are loaded in one query and grouped into resource id to
        // environment ids.
        List<Long> ids = dbResources.stream().map(DbProjectResource::id).toList();
        Map<Long, List<Long>> resourceEnvironmentMap =
                resourceEnvironmentDao.findByResourceIds(ids)
                .stream()
                .collect(Collectors.groupingBy(DbProjectResourceEnvironment::resourceId,
                Collectors.mapping(DbProjectResourceEnvironment::environmentId, Collectors.toList())));

        // Distinct environment ids over all rows, so their keys are resolved in one query.
        List<Long> resourcesIds = resourceEnvironmentMap.values().stream().flatMap(Collection::stream).distinct().toList();

        // Share targets resolve environment ids through findAllByIdsAndProjectId with the default
        // project's id, other calls through findAllByIds; any id the chosen query does not return
        // is dropped from the entity's environments by the nonNull filter below.
        Map<Long, String> environments = isShareTarget ? environmentsDao.findAllByIdsAndProjectId(resourcesIds, findProjectIdByKey("default")).stream()
                .collect(Collectors.toMap(DbEnvironment::id, DbEnvironment::environmentKey)) :
                environmentsDao.findAllByIds(resourcesIds).stream()
                        .collect(Collectors.toMap(DbEnvironment::id, DbEnvironment::environmentKey));

        // Links grouped by resource id; resources without links get an empty list below.
        Map<Long, List<DbProjectSharedResource>> idToSharedResources
                = sharedResources.stream()
                .collect(Collectors.groupingBy(DbProjectSharedResource::resourceId));

        // Each row becomes a triple of model, environment keys and links, then a pair of model and
        // entity, where the entity takes environments, read-only and auto-share values and share
        // target keys from these sources; the pairs are grouped by the model's type, keeping the
        // order of dbResources within each type.
        return dbResources.stream().map(r -> Triple.of(mapper.toModel(r),
                        Optional.ofNullable(resourceEnvironmentMap.get(r.id())).orElse(Collections.emptyList()).stream().map(environments::get).filter(Objects::nonNull).toList(),
                        idToSharedResources.getOrDefault(r.id(), Collections.emptyList())))
                .map(t -> Pair.of(t.getLeft(),
                        mapper.toEntity(t.getLeft()).toBuilder()
                                .environments(t.getMiddle())
                                .sharedReadOnly(t.getLeft().readOnlyShare())
                                .sharedWithAllProjects(t.getLeft().autoShare())
                                .sharedWithProjects(getSharedWithProjectIfNeeded(t.getRight(), t.getLeft().autoShare()))
                                .shareTarget(isShareTarget)
                                .build()))
                .collect(Collectors.groupingBy(this::getType, Collectors.mapping(Pair::getRight, Collectors.toList())));
    }

    /**
     * Auto-shared resources report no share targets. Otherwise the link rows become project keys
     * through one batch project lookup; each link's project must be found, as its key is read
     * directly from the map.
     */
    private Set<String> getSharedWithProjectIfNeeded(List<DbProjectSharedResource> sharedResources, boolean autoShare) {
        if (autoShare) {
            return Collections.emptySet();
        }
        Set<Long> projectIds = sharedResources.stream()
                .map(DbProjectSharedResource::projectId).collect(Collectors.toSet());
        Map<Long, DbProject> projects = findProjects(projectIds);
        return sharedResources.stream().map(shared -> projects.get(shared.projectId()).projectKey())
                .collect(Collectors.toSet());
    }

    @Override
    public String backupKey() {
        return "project_resources";
    }

    /**
     * Each entity is matched back to a stored row by type and name to recover the owner project
     * key.
     */
    @Override
    public List<ProjectResourceModel> exportContent() {
        List<ProjectResourceModel> projectResources = new ArrayList<>();
        try {
            List<DbProjectResource> dbResources = dao.getAllProjectResources();
            Map<String, List<ProjectResourceEntity>> fullResourceMap = dbResourceToFullResource(dbResources);
            // Every project is loaded once so owner keys are found by id without a query per
            // resource.
            Map<Long, String> projectIdToKeyMap = projectsDao.getAll().stream()
                    .collect(Collectors.toMap(DbProject::id, DbProject::projectKey));
            // When two rows share a type and name, the merge function keeps the first, so both
            // entities map to that row's project; a pair without a row throws NotFoundException,
            // which is not wrapped.
            Map<Pair<String, String>, DbProjectResource> dbResourceByTypeAndName = dbResources.stream()
                    .collect(Collectors.toMap(r -> Pair.of(r.type(), r.name()), Function.identity(), (first, second) -> first));
            for (Map.Entry<String, List<ProjectResourceEntity>> typeEntry : fullResourceMap.entrySet()) {
                for (ProjectResourceEntity resourceEntity : typeEntry.getValue()) {
                    DbProjectResource resource = Optional.ofNullable(dbResourceByTypeAndName.get(Pair.of(typeEntry.getKey(), resourceEntity.getResourceName())))
                            .orElseThrow(() -> new NotFoundException("Could not find resource `%s`".formatted(resourceEntity.getResourceName())));
                    // The model's type comes from the row and the project key from the owner id;
                    // an owner missing from the project map gives a null key.
                    projectResources.add(mapper.toModel(resourceEntity).toBuilder()
                            .projectKey(projectIdToKeyMap.get(resource.projectId()))
                            .type(resource.type())
                            .build());
                }
            }
            return projectResources;
        } catch (SQLException e) {
            log.error("Could not export project resources", e);
            throw new AccessStorageException("Could not export project resources", e);
        }
    }

    /**
     * All resource tables are wiped before the import starts. Entries are grouped by owner project
     * key and type and upserted, so every owner project, target project and environment key must already
     * exist or the import fails.
     */
    @Override
    public void importContent(List<ProjectResourceModel> content, boolean saas) {
        log.info("Importing {} project resources", content.size());
        deleteAll();
        // Grouping by owner key and type lets each group go through one upsert call. Example:
        // entries (p1, repo, a), (p1, repo, b) and (p2, repo, c) give two upserts, and since the
        // tables were just emptied, each name not seen in an earlier group takes the create path.
        Map<Pair<String, String>, List<ProjectResourceModel>> resourcesByProject = content.stream()
                .collect(Collectors.groupingBy(r -> Pair.of(r.projectKey(), r.type())));
        for (Map.Entry<Pair<String, String>, List<ProjectResourceModel>> entry : resourcesByProject.entrySet()) {
            String entryKey = entry.getKey().getLeft();
            List<ProjectResourceModel> projectResources = entry.getValue();
            // ResourceType.fromKey converts the stored type string, and mapper.toEntity turns each
            // model back into the entity form upsert takes.
            upsert(entryKey, ResourceType.fromKey(entry.getKey().getRight()),
                    projectResources.stream().map(mapper::toEntity).toList());
        }
    }

    /**
     * Wipes all three tables, the link tables first, then the resource rows.
     */
    @Override
    public void deleteAll() {
        try {
            sharedResourcesDao.deleteAll();
            resourceEnvironmentDao.deleteAll();
            dao.deleteAll();
        } catch (SQLException e) {
            log.error("Could not delete all resources", e);
            throw new AccessStorageException("Could not delete all resources", e);
        }
    }

    @Override
    public TypeReference<List<ProjectResourceModel>> type() {
        // The anonymous subclass captures the full generic type List<ProjectResourceModel>, which
        // Jackson needs to deserialize the elements as models.
        return new TypeReference<>() {
        };
    }

    /**
     * Resolves the resource's share links to project keys through one batch project lookup; a
     * SQLException yields an empty set instead of an exception, and link projects that are not
     * returned drop out.
     */
    @Override
    public Set<String> getProjectsSharedWithResource(long resourceId) {
        try {
            List<DbProjectSharedResource> sharedResources = sharedResourcesDao.findByResourceId(resourceId);
            List<Long> projectIds = sharedResources.stream()
                    .map(DbProjectSharedResource::projectId)
                    .toList();
            List<DbProject> projects = projectsDao.findByIds(projectIds);
            return projects.stream()
                    .map(DbProject::projectKey)
                    .collect(Collectors.toSet());
        } catch (SQLException e) {
            return Collections.emptySet();
        }
    }

    /**
     * Same pattern for environments: link rows to ids to keys, with an empty set on SQLException.
     */
    @Override
    public Set<String> getEnvironmentsForResource(long resourceId) {
        try {
            List<DbProjectResourceEnvironment> resourceEnvironments = resourceEnvironmentDao.findByResourceIds(List.of(resourceId));
            List<Long> environmentIds = resourceEnvironments.stream()
                    .map(DbProjectResourceEnvironment::environmentId)
                    .toList();
            List<DbEnvironment> environments = environmentsDao.findAllByIds(environmentIds);
            return environments.stream()
                    .map(DbEnvironment::environmentKey)
                    .collect(Collectors.toSet());
        } catch (SQLException e) {
            return Collections.emptySet();
        }
    }

    /**
     * Returns a pair whose left side is the project id and right side the role id; callers pass
     * left and then right to findAll.
     */
    private Pair<Long, Long> getRole(String repoName, String roleName, String resourceType, String projectKey) {
        try {
            // The project is resolved first because getRoleId looks roles up in it; a SQLException
            // from the project step is logged and reported as the role not being found.
            Long projectId = getProjectId(repoName, resourceType, projectKey);
            Long roleId = getRoleId(roleName, projectId, projectKey);
            return Pair.of(projectId, roleId);
        } catch (SQLException e) {
            log.error("Could not find resource by name and type", e);
            throw new NotFoundException("Role `%s`  not found in project `%s`".formatted(roleName, projectKey));
        }
    }

    /**
     * Resolves the resource by type key and name across all projects; a missing resource throws
     * NotFoundException, which is unchecked and passes through getRole's handler.
     */
    private Long getProjectId(String repoName, String resourceType, String projectKey) throws SQLException {
        ResourceType type = ResourceType.fromKey(resourceType);
        Optional<DbProjectResource> resource = dao.findProjectResourceByNameAndType(type, repoName);
        if (resource.isEmpty()) {
            throw new NotFoundException("Could not find resource `%s`".formatted(repoName));
        }
        long resourceProjectId = resource.get().projectId();
        return getProjectId(projectKey, resourceProjectId, resource.get());
    }

    /**
     * Chooses the project whose roles apply. A blank key means the owner project. A key naming
     * another project is accepted only when the resource is auto-shared or linked to that project,
     * and that project is then used; otherwise NotFoundException. Example: a resource owned by p1
     * and linked to p2 uses p2 for key p2, throws for key p3 and uses p1 for a blank key.
     */
    private Long getProjectId(String projectKey, long resourceProjectId, DbProjectResource resource) throws SQLException {
        long usedProjectId = resourceProjectId;
        if (StringUtils.isNotBlank(projectKey)) {
            long projectId = findProjectIdByKey(projectKey);
            if (projectId != resourceProjectId) {
                usedProjectId = projectId;
                List<DbProjectSharedResource> sharedResources = sharedResourcesDao.findByResourceId(resource.id());
                if (!resource.autoShare() && sharedResources.stream().noneMatch(shared -> shared.projectId().equals(findProjectIdByKey(projectKey)))) {
                    throw new NotFoundException("Project with key `%s` does not have resource `%s`".formatted(projectKey, resource.name()));
                }
            }
        }
        return usedProjectId;
    }

    /**
     * "Project Admin" is looked up by name within the project. Any other name takes the first role
     * of that name whose project id matches, falling back to the role of that name in the default
     * project, where a SQL failure counts as no role. No role found, or any SQLException, throws
     * NotFoundException.
     */
    private Long getRoleId(String roleName, Long projectId, String projectKey) {
        try {
            Optional<DbRole> role;
            if ("Project Admin".equals(roleName)) {
                role = rolesDao.findRoleByRoleNameAndProjectId(roleName, projectId);
            } else {
                long finalProjectId = projectId;
                role = rolesDao.findByName(roleName)
                        .stream().filter(dbRole -> dbRole.getProjectId() == finalProjectId).findFirst()
                        .or(() -> {
                            try {
                                return rolesDao.findRoleByRoleNameAndProjectId(roleName, findProjectIdByKey("default"));
                            } catch (SQLException e) {
                                log.error("Error finding role by name and project ID", e);
                                return Optional.empty();
                            }
                        });
            }
            if (role.isEmpty()) {
                log.warn("Role {} not found in project {}", roleName, projectKey);
                throw new NotFoundException("Role `%s`  not found in project `%s`".formatted(roleName, projectKey));
            }
            return role.get().getId();
        } catch (SQLException e) {
            log.error("Could not find resource by name and type", e);
            throw new NotFoundException("Role `%s`  not found in project `%s`".formatted(roleName, projectKey));
        }
    }

    /**
     * Returns the ids of the users projectUsersDao.findAll gives for the project and role chosen
     * by getRole; errors from getRole propagate as they are, and any exception from the user query
     * is reported as the role not being found.
     */
    @Override
    public Set<Long> getRepoUsersWithRole(String repoName, String roleName, String resourceType, String projectKey) {
        Pair<Long, Long> roleAndProject = getRole(repoName, roleName, resourceType, projectKey);
        try {
            return projectUsersDao.findAll(roleAndProject.getLeft(), roleAndProject.getRight())
                    .stream().map(DbProjectUser::userId).collect(Collectors.toSet());
        } catch (Exception e) {
            log.error("Could not find resource by name and type", e);
            throw new NotFoundException("Role `%s`  not found in project `%s`".formatted(roleName, projectKey));
        }
    }

    /**
     * Same as getRepoUsersWithRole, but for groups through projectGroupsDao.
     */
    @Override
    public Set<Long> getRepoGroupsWithRole(String repoName, String roleName, String resourceType, String projectKey) {
        Pair<Long, Long> roleAndProject = getRole(repoName, roleName, resourceType, projectKey);
        try {
            return projectGroupsDao.findAll(roleAndProject.getLeft(), roleAndProject.getRight())
                    .stream().map(DbProjectGroup::groupId).collect(Collectors.toSet());
        } catch (Exception e) {
            log.error("Could not find groups for  resource by name and type", e);
            throw new NotFoundException("Role `%s` not found in project `%s`".formatted(roleName, projectKey));
        }
    }

    /**
     * Attaches one environment to a resource. When the resource is missing and the project key is
     * the literal "default", it is created in the default project with that single environment and
     * returned; for other keys a missing resource throws NotFoundException. An existing resource
     * gets one more link row whichever project owns it, and the returned model carries the given
     * project key. An unknown environment throws IllegalArgumentException on the create path and
     * NotFoundException on the other.
     */
    @Override
    public ProjectResourceModel setEnvironment(String projectKey, ResourceType resourceType, String resourceName, String envName) {
        try {
            DbProjectResource dbProjectResource = dao.findProjectResourceByNameAndType(resourceType, resourceName).orElse(null);
            if (dbProjectResource == null && "default".equals(projectKey)) {
                upsert(projectKey, resourceType, List.of(ProjectResourceEntity.builder()
                        .resourceName(resourceName).environments(List.of(envName)).build()));
                return mapToProjectModel("default", resourceType, resourceName);
            }
             if (dbProjectResource == null) {
                 throw new NotFoundException("Project with key `%s` does not have resource `%s`".formatted(projectKey, resourceName));
             }
            Long envId = findEnvironmentIdByKey(envName);
            resourceEnvironmentDao.createProjectResourceEnvironments(DbProjectResourceEnvironment.builder()
                    .environmentId(envId)
                    .resourceId(dbProjectResource.id())
                    .build());
            return mapToProjectModel(projectKey, resourceType, resourceName);
        } catch (SQLException e) {
            log.error("Could not find resource by name and type", e);
            throw new AccessStorageException("Could not set environment for resource", e);
        }
    }

    /**
     * Reloads the row by type and name and fills share targets and environments; the project key
     * is taken from the caller, not from the row's owner.
     */
    private ProjectResourceModel mapToProjectModel(String projectKey,
                                                   ResourceType resourceType,
                                                   String resourceName) throws SQLException {
        DbProjectResource dbProjectResource = dao.findProjectResourceByNameAndType(resourceType, resourceName)
                .orElseThrow(() -> new NotFoundException("Could not find resource `%s` with type `%s`".formatted(resourceName, resourceType.getKey())));

        return mapper.toModel(dbProjectResource).toBuilder()
                .sharedWithProjects(getProjectsSharedWithResource(dbProjectResource.id()))
                .environments(getEnvironmentsForResource(dbProjectResource.id()))
                .projectKey(projectKey)
                .build();
    }

    /**
     * Creates one resource row as given, keeping the incoming created and modified times when
     * present and using the current time otherwise, then writes its environment and share links.
     * Unlike upsert, unknown environment or project keys are logged and skipped rather than
     * failing the call, and an auto-shared resource gets no explicit links. The project itself
     * must exist, or ProjectNotFoundException is thrown.
     */
    @Override
    public ProjectResourceModel createFederated(String projectKey, ProjectResourceModel resource) {
        try {
            Long projectId = findProjectIdByKey(projectKey);
            ResourceType resourceType = ResourceType.fromKey(resource.type());

            long now = ClockUtils.epochMillis();
            DbProjectResource dbResource = mapper.toDbProjectResource(resource, true).toBuilder()
                    .projectId(projectId)
                    .type(resourceType.getKey())
                    .created(resource.created() != null ? resource.created() : now)
                    .modified(resource.modified() != null ? resource.modified() : now)
                    .build();

            dao.createProjectResource(dbResource);
            // The link rows use dbResource.id(), so the row passed to createProjectResource must
            // carry its id by then.
            createEnvironmentAssociations(dbResource.id(), resource.environments());
            Set<String> sharedWithProjects = resource.autoShare() ? Collections.emptySet() : resource.sharedWithProjects();
            createSharedResourcesAssociations(dbResource.id(), sharedWithProjects);

            return buildProjectResourceModel(projectKey, dbResource);
        } catch (SQLException e) {
            log.error("Could not create federated project resource", e);
            throw new AccessStorageException("Could not create federated project resource", e);
        }
    }

    /**
     * Finds the resource by type and name in any project and rewrites it with the project id of
     * projectKey, so an update can move it into this project. created is kept unless missing or 0,
     * modified is set to now whatever the model says, and environment and share links are replaced
     * with those of the model, skipping unknown keys.
     */
    @Override
    public ProjectResourceModel updateFederated(String projectKey, ProjectResourceModel resource) {
        try {
            Long projectId = findProjectIdByKey(projectKey);
            ResourceType resourceType = ResourceType.fromKey(resource.type());

            // Find existing resource
            DbProjectResource existing = dao.findProjectResourceByNameAndType(resourceType, resource.name())
                    .orElseThrow(() -> new NotFoundException("Could not find resource `%s` with type `%s`".formatted(resource.name(), resourceType.getKey())));

            long now = ClockUtils.epochMillis();
            // Example: a stored created of 0 with now at 1000 writes created 1000; a stored
            // created of 500 keeps 500.
            DbProjectResource updated = mapper.toDbProjectResource(resource, false).toBuilder()
                    .id(existing.id())
                    .projectId(projectId)
                    .type(resourceType.getKey())
                    .created(existing.created() != null && existing.created() != 0L ? existing.created() : now)
                    .modified(now)
                    .build();

            dao.updateProjectResources(updated);

            // Update associations
            resourceEnvironmentDao.deleteByResourceIds(List.of(existing.id()));
            createEnvironmentAssociations(existing.id(), resource.environments());

            sharedResourcesDao.deleteByResourceIds(List.of(existing.id()));
            Set<String> sharedWithProjects = resource.autoShare() ? Collections.emptySet() : resource.sharedWithProjects();
            createSharedResourcesAssociations(existing.id(), sharedWithProjects);

            return buildProjectResourceModel(projectKey, updated);
        } catch (SQLException e) {
            log.error("Could not update federated project resource", e);
            throw new AccessStorageException("Could not update federated project resource", e);
        }
    }

    /**
     * Inserts all rows in one call, then writes each row's links. resources.get(i) pairs with
     * dbResources.get(i) because dbResources is built by mapping resources in order. Null or empty
     * input returns an empty list without resolving the project.
     */
    @Override
    public List<ProjectResourceModel> createFederatedBatch(String projectKey, List<ProjectResourceModel> resources) {
        if (resources == null || resources.isEmpty()) {
            return Collections.emptyList();
        }

        try {
            Long projectId = findProjectIdByKey(projectKey);
            long now = ClockUtils.epochMillis();

            // Build DB resources
            List<DbProjectResource> dbResources = resources.stream()
                    .map(resource -> buildNewDbResource(resource, projectId, now))
                    .toList();

            // As in create, the link rows below read the ids from these row objects after the
            // insert.
            dao.createProjectResources(dbResources);

            // Create associations after resources are inserted
            for (int i = 0; i < dbResources.size(); i++) {
                createResourceAssociations(dbResources.get(i).id(), resources.get(i));
            }

            return dbResources.stream()
                    .map(dbResource -> buildProjectResourceModel(projectKey, dbResource))
                    .toList();
        } catch (SQLException e) {
            log.error("Could not create federated project resources batch", e);
            throw new AccessStorageException("Could not create federated project resources batch", e);
        }
    }

    /**
     * Builds a new row the way createFederated does: incoming created and modified times kept when
     * present, else the shared now.
     */
    private DbProjectResource buildNewDbResource(ProjectResourceModel resource, Long projectId, long now) {
        ResourceType resourceType = ResourceType.fromKey(resource.type());
        return mapper.toDbProjectResource(resource, true).toBuilder()
                .projectId(projectId)
                .type(resourceType.getKey())
                .created(resource.created() != null ? resource.created() : now)
                .modified(resource.modified() != null ? resource.modified() : now)
                .build();
    }


    /**
     * Updates only resources already owned by the project; others are skipped with a warning and
     * are absent from the returned list. Rows are rewritten and their links replaced in one pass;
     * null or empty input returns an empty list at once.
     */
    @Override
    public List<ProjectResourceModel> updateFederatedBatch(String projectKey, List<ProjectResourceModel> resources) {
        if (resources == null || resources.isEmpty()) {
            return Collections.emptyList();
        }

        try {
            Long projectId = findProjectIdByKey(projectKey);
            long now = ClockUtils.epochMillis();

            List<DbProjectResource> updatedResources = buildUpdatedResources(resources, projectId, projectKey, now);

            if (!updatedResources.isEmpty()) {
                persistUpdatedResources(updatedResources, resources);
            }

            return updatedResources.stream()
                    .map(dbResource -> buildProjectResourceModel(projectKey, dbResource))
                    .toList();
        } catch (SQLException e) {
            log.error("Could not update federated project resources batch", e);
            throw new AccessStorageException("Could not update federated project resources batch", e);
        }
    }

    private List<DbProjectResource> buildUpdatedResources(
            List<ProjectResourceModel> resources, Long projectId, String projectKey, long now) throws SQLException {
        // Grouping by type lets each type find its stored rows with one lookup.
        Map<ResourceType, List<ProjectResourceModel>> resourcesByType = resources.stream()
                .collect(Collectors.groupingBy(r -> ResourceType.fromKey(r.type())));

        List<DbProjectResource> updatedResources = new ArrayList<>();
        for (Map.Entry<ResourceType, List<ProjectResourceModel>> entry : resourcesByType.entrySet()) {
            List<DbProjectResource> typeUpdates = buildUpdatesForType(
                    entry.getKey(), entry.getValue(), projectId, projectKey, now);
            updatedResources.addAll(typeUpdates);
        }
        return updatedResources;
    }

    private List<DbProjectResource> buildUpdatesForType(
            ResourceType resourceType, List<ProjectResourceModel> typeResources,
            Long projectId, String projectKey, long now) throws SQLException {

        List<String> resourceNames = typeResources.stream()
                .map(ProjectResourceModel::name)
                .toList();

        // Only rows owned by projectId count, unlike updateFederated, which finds the resource in
        // any project.
        Map<String, DbProjectResource> existingByName = dao.findByNamesAndType(resourceType, resourceNames)
                .stream()
                .filter(r -> r.projectId() == projectId)
                .collect(Collectors.toMap(DbProjectResource::name, r -> r));

        List<DbProjectResource> updates = new ArrayList<>();
        for (ProjectResourceModel resource : typeResources) {
            DbProjectResource existing = existingByName.get(resource.name());
            if (existing == null) {
                log.warn("Resource {} with type {} not found in project {}, skipping update",
                        resource.name(), resourceType.getKey(), projectKey);
                continue;
            }
            updates.add(buildUpdatedDbResource(resource, existing, projectId, resourceType, now));
        }
        return updates;
    }

    private DbProjectResource buildUpdatedDbResource(
            ProjectResourceModel resource, DbProjectResource existing,
            Long projectId, ResourceType resourceType, long now) {
        // Keeps the stored created time unless it is missing or 0, in which case the update time
        // is used.
        long createdTime = existing.created() != null && existing.created() != 0L ? existing.created() : now;
        return mapper.toDbProjectResource(resource, false).toBuilder()
                .id(existing.id())
                .projectId(projectId)
                .type(resourceType.getKey())
                .created(createdTime)
                .modified(now)
                .build();
    }

    /**
     * Rows are updated first, then both link kinds of all updated resources are deleted and
     * recreated from the matching request entries, matched by a name:type key. Two request entries
     * with the same name and type make Collectors.toMap throw IllegalStateException after the
     * links were deleted.
     */
    private void persistUpdatedResources(
            List<DbProjectResource> updatedResources,
            List<ProjectResourceModel> resources) throws SQLException {

        List<Long> resourceIds = updatedResources.stream()
                .map(DbProjectResource::id)
                .toList();

        dao.updateProjectResources(updatedResources);
        resourceEnvironmentDao.deleteByResourceIds(resourceIds);
        sharedResourcesDao.deleteByResourceIds(resourceIds);

        Map<String, ProjectResourceModel> resourcesByKey = resources.stream()
                .collect(Collectors.toMap(
                        r -> r.name() + ":" + r.type(),
                        r -> r
                ));

        for (DbProjectResource dbResource : updatedResources) {
            ProjectResourceModel resource = resourcesByKey.get(dbResource.name() + ":" + dbResource.type());
            // Each updated row came from a request entry, so a match is expected; the check skips
            // a row only if none is found.
            if (resource != null) {
                createResourceAssociations(dbResource.id(), resource);
            }
        }
    }

    /**
     * Environments first, then share links, which are left out for auto-shared resources.
     */
    private void createResourceAssociations(Long resourceId, ProjectResourceModel resource) throws SQLException {
        createEnvironmentAssociations(resourceId, resource.environments());
        Set<String> sharedWithProjects = resource.autoShare() ? Collections.emptySet() : resource.sharedWithProjects();
        createSharedResourcesAssociations(resourceId, sharedWithProjects);
    }

    /**
     * Unknown environment keys, and any other failure resolving one, are logged and dropped, so
     * the resource is attached to whatever resolves; nothing is written when none does. Null or
     * empty sets do nothing.
     */
    private void createEnvironmentAssociations(Long resourceId, Set<String> environments) throws SQLException {
        if (environments == null || environments.isEmpty()) {
            return;
        }

        List<DbProjectResourceEnvironment> resourceEnvironments = environments.stream()
                .map(envName -> {
                    try {
                        Long envId = findEnvironmentIdByKey(envName);
                        return DbProjectResourceEnvironment.builder()
                                .resourceId(resourceId)
                                .environmentId(envId)
                                .build();
                    } catch (Exception e) {
                        log.warn("Could not find environment: {}", envName, e);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toList();

        if (!resourceEnvironments.isEmpty()) {
            resourceEnvironmentDao.createProjectResourceEnvironments(resourceEnvironments);
        }
    }

    /**
     * Same lenient handling for share targets: keys that cannot be resolved to a project are
     * logged and dropped.
     */
    private void createSharedResourcesAssociations(Long resourceId, Set<String> sharedProjectKeys) throws SQLException {
        if (sharedProjectKeys == null || sharedProjectKeys.isEmpty()) {
            return;
        }

        List<DbProjectSharedResource> sharedResources = sharedProjectKeys.stream()
                .map(sharedProjectKey -> {
                    try {
                        Long sharedProjectId = findProjectIdByKey(sharedProjectKey);
                        return DbProjectSharedResource.builder()
                                .resourceId(resourceId)
                                .projectId(sharedProjectId)
                                .build();
                    } catch (Exception e) {
                        log.warn("Could not find project: {}", sharedProjectKey, e);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toList();

        if (!sharedResources.isEmpty()) {
            sharedResourcesDao.create(sharedResources);
        }
    }

    /**
     * Fills project key, share targets and environments with separate lookups per resource; lookup
     * failures leave those sets empty rather than failing.
     */
    private ProjectResourceModel buildProjectResourceModel(String projectKey, DbProjectResource dbResource) {
        return mapper.toModel(dbResource).toBuilder()
                .projectKey(projectKey)
                .sharedWithProjects(getProjectsSharedWithResource(dbResource.id()))
                .environments(getEnvironmentsForResource(dbResource.id()))
                .build();
    }

    /**
     * Builds a full model for every stored resource: the owner key from one load of all projects,
     * share targets and environments looked up per resource. A resource whose owner is not in that
     * load gets a null project key.
     */
    @Override
    public List<ProjectResourceModel> getAll() {
        List<ProjectResourceModel> projectResources = new ArrayList<>();
        try {
            List<DbProjectResource> dbResources = dao.getAllProjectResources();
            Map<Long, String> projectIdToKeyMap = projectsDao.getAll().stream()
                    .collect(Collectors.toMap(DbProject::id, DbProject::projectKey));
            for (DbProjectResource resource : dbResources) {
                ProjectResourceModel model = mapper.toModel(resource).toBuilder()
                        .projectKey(projectIdToKeyMap.get(resource.projectId()))
                        .type(resource.type())
                        .sharedWithProjects(getProjectsSharedWithResource(resource.id()))
                        .environments(getEnvironmentsForResource(resource.id()))
                        .build();
                projectResources.add(model);
            }
            return projectResources;
        } catch (SQLException e) {
            log.error("Could not get all project resources", e);
            throw new AccessStorageException("Could not get all project resources", e);
        }
    }

    /**
     * Same as getAll, but for one project's own resources; resources shared into it are not
     * included and the project key is the one passed in.
     */
    @Override
    public List<ProjectResourceModel> getByProjectKey(String projectKey) {
        List<ProjectResourceModel> projectResources = new ArrayList<>();
        try {
            Long projectId = findProjectIdByKey(projectKey);
            List<DbProjectResource> dbResources = dao.findByProjectId(projectId);
            for (DbProjectResource resource : dbResources) {
                ProjectResourceModel model = mapper.toModel(resource).toBuilder()
                        .projectKey(projectKey)
                        .type(resource.type())
                        .sharedWithProjects(getProjectsSharedWithResource(resource.id()))
                        .environments(getEnvironmentsForResource(resource.id()))
                        .build();
                projectResources.add(model);
            }
            return projectResources;
        } catch (SQLException e) {
            log.error("Could not get project resources for project `{}`", projectKey, e);
            throw new AccessStorageException("Could not get project resources for project `%s`".formatted(projectKey), e);
        }
    }

    /**
     * Deletes one resource owned by the project. A missing resource is treated as already deleted
     * and returns quietly, while a resource owned by another project throws NotFoundException; an
     * unknown project key throws ProjectNotFoundException before the lookup.
     */
    @Override
    public void delete(String projectKey, ResourceType type, String name) {
        try {
            Long projectId = findProjectIdByKey(projectKey);
            // The lookup is by type and name only; ownership is checked next.
            Optional<DbProjectResource> resourceOpt = dao.findProjectResourceByNameAndType(type, name);
            if (resourceOpt.isEmpty()) {
                log.debug("Resource `{}` with type `{}` in project `{}` was already deleted", name, type.getKey(), projectKey);
                return;
            }
            DbProjectResource dbResource = resourceOpt.get();
            if (dbResource.projectId() != projectId) {
                throw new NotFoundException("Resource `%s` with type `%s` belongs to a different project, not `%s`"
                        .formatted(name, type.getKey(), projectKey));
            }
            // Delete associations first, then the resource
            List<Long> resourceIds = List.of(dbResource.id());
            resourceEnvironmentDao.deleteByResourceIds(resourceIds);
            sharedResourcesDao.deleteByResourceIds(resourceIds);
            dao.deleteByResourceIds(resourceIds);
        } catch (SQLException e) {
            log.error("Could not delete project resource", e);
            throw new AccessStorageException("Could not delete project resource", e);
        }
    }

    /**
     * Batch form of the single-project getResources: resources, environment links, environments
     * and share links are each loaded with one query for all projects, then split per project and
     * type. Projects with no resources are absent, and null or empty input or no resources at all
     * returns an empty map. Share target keys are still resolved per resource by
     * getSharedWithProjectIfNeeded.
     */
    @Override
    public Map<Long, Map<String, ProjectResourcesEntity>> getResourcesByProjectIds(Collection<Long> projectIds) {
        if (projectIds == null || projectIds.isEmpty()) {
            return Map.of();
        }

        try {
            // Fetch all resources for the given projects
            List<DbProjectResource> dbResources = dao.findByProjectIds(projectIds);

            if (dbResources.isEmpty()) {
                return Map.of();
            }

            // Collect all resource IDs to fetch related data
            List<Long> allResourceIds = dbResources.stream()
                    .map(DbProjectResource::id)
                    .toList();

            // Batch fetch environment associations
            Map<Long, List<Long>> resourceEnvironmentMap = resourceEnvironmentDao.findByResourceIds(allResourceIds)
                    .stream()
                    .collect(Collectors.groupingBy(DbProjectResourceEnvironment::resourceId,
                            Collectors.mapping(DbProjectResourceEnvironment::environmentId, Collectors.toList())));

            // Collect all environment IDs
            List<Long> allEnvironmentIds = resourceEnvironmentMap.values().stream()
                    .flatMap(Collection::stream)
                    .distinct()
                    .toList();

            // Batch fetch environments
            Map<Long, String> environmentIdToKey = allEnvironmentIds.isEmpty() ? Map.of() :
                    environmentsDao.findAllByIds(allEnvironmentIds).stream()
                            .collect(Collectors.toMap(DbEnvironment::id, DbEnvironment::environmentKey));

            // Batch fetch shared resource associations
            List<Long> resourcesWithSharedInfo = dbResources.stream()
                    .filter(Predicate.not(DbProjectResource::autoShare))
                    .map(DbProjectResource::id)
                    .toList();

            // Link rows are loaded only for resources that are not auto-shared, and the query is
            // skipped when there are none.
            List<DbProjectSharedResource> allSharedResources = resourcesWithSharedInfo.isEmpty() ? List.of() :
                    sharedResourcesDao.findByResourceIds(resourcesWithSharedInfo);

            Map<Long, List<DbProjectSharedResource>> idToSharedResources = allSharedResources.stream()
                    .collect(Collectors.groupingBy(DbProjectSharedResource::resourceId));

            // Group resources by project ID
            Map<Long, List<DbProjectResource>> groupedByProject = dbResources.stream()
                    .collect(Collectors.groupingBy(DbProjectResource::projectId));

            // Build the result map for each project
            Map<Long, Map<String, ProjectResourcesEntity>> result = new HashMap<>();
            // Each project's resources are converted with the shared lookup maps, the same way
            // getResources converts them, with shareTarget false.
            for (Map.Entry<Long, List<DbProjectResource>> entry : groupedByProject.entrySet()) {
                Long projectId = entry.getKey();
                List<DbProjectResource> projectResources = entry.getValue();

                // Convert to models and entities with pre-fetched data
                Map<String, List<ProjectResourceEntity>> fullResource = convertResourcesToEntities(
                    projectResources, resourceEnvironmentMap, environmentIdToKey, idToSharedResources);

                // Group by resource type
                Map<String, List<DbProjectResource>> resourcePerType = projectResources.stream()
                        .collect(Collectors.groupingBy(DbProjectResource::type));

                // Build ProjectResourcesEntity for each type
                Map<String, ProjectResourcesEntity> resourcesMap = resourcePerType.entrySet().stream()
                        .collect(Collectors.toMap(
                                Map.Entry::getKey,
                                e -> ProjectResourcesEntity.builder()
                                        .resources(fullResource.getOrDefault(e.getKey(), Collections.emptyList())
                                                .stream()
                                                .collect(Collectors.toMap(ProjectResourceEntity::getResourceName, Function.identity())))
                                        .build()
                        ));

                // One entry per project owning at least one resource; the inner map is keyed by
                // type, each group keyed by resource name.
                result.put(projectId, resourcesMap);
            }

            return result;
        } catch (SQLException e) {
            log.error("Could not get resources for project IDs", e);
            throw new AccessStorageException("Could not get resources for project IDs", e);
        }
    }

    /**
     * Same conversion as dbResourceToFullResource for owned resources, reading environments and
     * links from maps loaded once for many projects; environment ids missing from
     * environmentIdToKey are dropped.
     */
    private Map<String, List<ProjectResourceEntity>> convertResourcesToEntities(
            List<DbProjectResource> dbResources,
            Map<Long, List<Long>> resourceEnvironmentMap,
            Map<Long, String> environmentIdToKey,
            Map<Long, List<DbProjectSharedResource>> idToSharedResources) {
        return dbResources.stream()
                .map(r -> Triple.of(
                        mapper.toModel(r),
                        Optional.ofNullable(resourceEnvironmentMap.get(r.id())).orElse(Collections.emptyList()).stream()
                                .map(environmentIdToKey::get)
                                .filter(Objects::nonNull)
                                .toList(),
                        idToSharedResources.getOrDefault(r.id(), Collections.emptyList())))
                .map(t -> Pair.of(t.getLeft(),
                        mapper.toEntity(t.getLeft()).toBuilder()
                                .environments(t.getMiddle())
                                .sharedReadOnly(t.getLeft().readOnlyShare())
                                .sharedWithAllProjects(t.getLeft().autoShare())
                                .sharedWithProjects(getSharedWithProjectIfNeeded(t.getRight(), t.getLeft().autoShare()))
                                .shareTarget(false)
                                .build()))
                .collect(Collectors.groupingBy(this::getType, Collectors.mapping(Pair::getRight, Collectors.toList())));
    }

    /**
     * Batch form of getSharedResources for many projects: for each project, the resources linked
     * to it as a share target plus every auto-shared resource it does not own, grouped by type as
     * share-target entities. The lookups run once for the whole batch, with environment keys
     * resolved against the default project as in the single-project path. A project with nothing
     * shared into it is absent; null or empty input returns an empty map.
     */
    @Override
    public Map<Long, Map<String, List<ProjectResourceEntity>>> getSharedResourcesByProjectIds(Collection<Long> projectIds) {
        if (projectIds == null || projectIds.isEmpty()) {
            return Map.of();
        }

        try {
            // Fetch all shared resources for the given projects
            List<DbProjectSharedResource> sharedResources = sharedResourcesDao.findByProjectIds(projectIds);

            // Group shared resources by project ID
            Map<Long, List<Long>> projectToResourceIds = sharedResources.stream()
                    .collect(Collectors.groupingBy(DbProjectSharedResource::projectId,
                            Collectors.mapping(DbProjectSharedResource::resourceId, Collectors.toList())));

            // Collect all unique resource IDs
            List<Long> allResourceIds = sharedResources.stream()
                    .map(DbProjectSharedResource::resourceId)
                    .distinct()
                    .toList();

            // Batch fetch all share associations and resources
            List<DbProjectSharedResource> fullSharedResources = allResourceIds.isEmpty() ? List.of() :
                    sharedResourcesDao.findByResourceIds(allResourceIds);

            // Resource rows are loaded once for all linked ids and filtered per project from this
            // list.
            List<DbProjectResource> allSharedResources = allResourceIds.isEmpty() ? List.of() :
                    dao.findByResourceIds(allResourceIds);

            // Fetch auto-shared resources
            List<DbProjectResource> autoSharedResources = dao.getAllAutoShareResource();

            // Combine all resource IDs for environment lookup
            List<Long> allCombinedResourceIds = Stream.concat(
                    allSharedResources.stream().map(DbProjectResource::id),
                    autoSharedResources.stream().map(DbProjectResource::id))
                    .distinct()
                    .toList();

            // Batch fetch environment associations
            Map<Long, List<Long>> resourceEnvironmentMap = allCombinedResourceIds.isEmpty() ? Map.of() :
                    resourceEnvironmentDao.findByResourceIds(allCombinedResourceIds)
                            .stream()
                            .collect(Collectors.groupingBy(DbProjectResourceEnvironment::resourceId,
                                    Collectors.mapping(DbProjectResourceEnvironment::environmentId, Collectors.toList())));

            // Collect all environment IDs
            List<Long> allEnvironmentIds = resourceEnvironmentMap.values().stream()
                    .flatMap(Collection::stream)
                    .distinct()
                    .toList();

            // Batch fetch environments with default project filter
            Long defaultProjectId = findProjectIdByKey("default");
            // As in dbResourceToFullResource for share targets, environment ids are resolved with
            // the default project's id, and ids the query does not return are dropped from
            // entities.
            Map<Long, String> environmentIdToKey = allEnvironmentIds.isEmpty() ? Map.of() :
                    environmentsDao.findAllByIdsAndProjectId(allEnvironmentIds, defaultProjectId).stream()
                            .collect(Collectors.toMap(DbEnvironment::id, DbEnvironment::environmentKey));

            Map<Long, List<DbProjectSharedResource>> idToSharedResources = fullSharedResources.stream()
                    .collect(Collectors.groupingBy(DbProjectSharedResource::resourceId));

            // Build the result map for each project
            Map<Long, Map<String, List<ProjectResourceEntity>>> result = new HashMap<>();
            for (Long projectId : projectIds) {
                // Projects without any link get an empty id list and may still receive auto-shared
                // resources.
                List<Long> resourceIds = projectToResourceIds.getOrDefault(projectId, List.of());

                // Get resources for this project
                List<DbProjectResource> projectSharedResources = allSharedResources.stream()
                        .filter(r -> resourceIds.contains(r.id()))
                        .toList();

                // Get auto-shared resources (excluding those owned by this project)
                List<DbProjectResource> projectAutoShared = autoSharedResources.stream()
                        .filter(r -> r.projectId() != projectId)
                        .toList();

                // Combine resources
                List<DbProjectResource> combinedResources = Stream.concat(
                        projectSharedResources.stream(),
                        projectAutoShared.stream())
                        .toList();

                // Only non-empty results are stored, so a project is present exactly when
                // something is shared with it.
                if (!combinedResources.isEmpty()) {
                    Map<String, List<ProjectResourceEntity>> resourcesByType = convertSharedResourcesToEntities(
                        combinedResources, resourceEnvironmentMap, environmentIdToKey, idToSharedResources);
                    result.put(projectId, resourcesByType);
                }
            }

            return result;
        } catch (SQLException e) {
            log.error("Could not get shared resources for project IDs", e);
            throw new AccessStorageException("Could not get shared resources for project IDs", e);
        }
    }

    /**
     * Same as convertResourcesToEntities, except that the entities are marked as share targets.
     */
    private Map<String, List<ProjectResourceEntity>> convertSharedResourcesToEntities(
            List<DbProjectResource> dbResources,
            Map<Long, List<Long>> resourceEnvironmentMap,
            Map<Long, String> environmentIdToKey,
            Map<Long, List<DbProjectSharedResource>> idToSharedResources) {
        return dbResources.stream()
                .map(r -> Triple.of(
                        mapper.toModel(r),
                        Optional.ofNullable(resourceEnvironmentMap.get(r.id())).orElse(Collections.emptyList()).stream()
                                .map(environmentIdToKey::get)
                                .filter(Objects::nonNull)
                                .toList(),
                        idToSharedResources.getOrDefault(r.id(), Collections.emptyList())))
                .map(t -> Pair.of(t.getLeft(),
                        mapper.toEntity(t.getLeft()).toBuilder()
                                .environments(t.getMiddle())
                                .sharedReadOnly(t.getLeft().readOnlyShare())
                                .sharedWithAllProjects(t.getLeft().autoShare())
                                .sharedWithProjects(getSharedWithProjectIfNeeded(t.getRight(), t.getLeft().autoShare()))
                                .shareTarget(true)
                                .build()))
                .collect(Collectors.groupingBy(this::getType, Collectors.mapping(Pair::getRight, Collectors.toList())));
    }
}
