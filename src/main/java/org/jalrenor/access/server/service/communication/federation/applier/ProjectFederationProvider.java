/*
 * Supplies the project-specific storage operations that FederationProviderBase declares, matching
 * federated projects to stored ones by project key. Lookups and paging both go through
 * ProjectsStorageService.findPaginated, paging by a cursor over keys sorted by key. Creates
 * convert each model through ProjectV2Mapper first, while updates and deletes work on the model or
 * its key directly. None of these writes calls logChange.
 */
package org.jalrenor.access.server.service.communication.federation.applier;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jalrenor.access.server.audit.security.AuditLogHelperService;
import org.jalrenor.access.server.audit.security.providers.ProjectLogProvider;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.db.mappers.ProjectV2Mapper;
import org.jalrenor.access.server.service.projects.ProjectModel;
import org.jalrenor.access.server.service.projects.ProjectRequestSortField;
import org.jalrenor.access.server.service.projects.UserContextProjectsRequestModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProjectFederationProvider extends FederationProviderBase<ProjectModel> {

    /**
     * Needed only on create, to turn a ProjectModel into the form ProjectsStorageService.create
     * takes.
     */
    private final ProjectV2Mapper mapper;
    private final ProjectsStorageService projectsStorageService;

    @Autowired
    public ProjectFederationProvider(AccessInternalConfigurationService conf, ProjectV2Mapper mapper,
                                     ProjectsStorageService projectsStorageService, ProjectLogProvider logProvider, AuditLogHelperService auditLogHelperService) {
        // The project key is both the identity used for matching and the key of the map
        // findDbEntities returns, so the two agree.
        super(conf, ProjectModel.class, ProjectModel.class, ProjectModel::projectKey, ProjectModel::modified, false, Collections.emptySet(), logProvider, auditLogHelperService);
        this.mapper = mapper;
        this.projectsStorageService = projectsStorageService;
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.projects;
    }

    @Override
    protected void deleteEntity(ProjectModel entity) {
        // Deletes by project key alone and writes no audit entry.
        projectsStorageService.deleteByKey(entity.projectKey());
    }

    @Override
    protected void createNotExisting(List<ProjectModel> notExistEntities, Map<String, ProjectModel> dbEntities) {
        // Each project is converted and created on its own, in the input order of the list.
        notExistEntities.forEach(project -> projectsStorageService.create(mapper.toEntity(project)));
    }

    @Override
    protected List<ProjectModel> updateExistingWithMerge(List<DbEntityWithFederationChange<ProjectModel>> existEntities) {
        // Returns an empty list, so no projects come out of the merge path; changed projects are
        // written by updateExisting.
        return Collections.emptyList();
    }

    @Override
    protected void updateExisting(List<DbEntityWithFederationChange<ProjectModel>> existEntities) {
        if (!existEntities.isEmpty()) {
            // The incoming model is stored as is, with no mapper step and no audit entry.
            existEntities.forEach(change -> projectsStorageService.update(change.getEntity()));
        }
    }

    @Override
    protected Collection<ProjectModel> findAll() {
        return projectsStorageService.getAll();
    }

    @Override
    protected Map<String, ProjectModel> findDbEntities(List<ProjectModel> entities) {
        Set<String> projectKeys = entities.stream().map(ProjectModel::projectKey).collect(Collectors.toSet());
        // The requested keys are collected into a set, so duplicates in the input cause one lookup
        // each, and the results are keyed by project key to match the identity function.
        List<ProjectModel> dbEntities = projectsStorageService.findPaginated(UserContextProjectsRequestModel.createDefault(), projectKeys);
        return dbEntities.stream().collect(Collectors.toMap(ProjectModel::projectKey, Function.identity()));
    }

    @Override
    protected Collection<ProjectModel> getBatch(ProjectModel cursor, Long limit, boolean descendingOrder) {
        // A null cursor gives a null cursor value, meaning the page starts from the beginning of
        // the key order.
        String cursorValue = cursor == null ? null : cursor.projectKey();
        // Sorting by KEY makes the cursor value, a project key, a position in that order; the
        // limit is unboxed with intValue, so callers must pass a non-null limit here.
        UserContextProjectsRequestModel request = new UserContextProjectsRequestModel(null, null, cursorValue, limit.intValue(), descendingOrder, ProjectRequestSortField.KEY, false);
        return projectsStorageService.findPaginated(request, Collections.emptySet());
    }
}
