/*
 * Applies federated project-group memberships, each identified as "projectKey:name". Creates and
 * updates share one path: memberships are grouped by project key and written with one set call per
 * project. Existing memberships are found by loading each project's groups and keeping the
 * requested names, keyed the same way as the base-class key. A delete removes one group name from
 * its project. The merge-update path returns an empty list.
 */
package org.jalrenor.access.server.service.communication.federation.applier;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jalrenor.access.server.audit.security.providers.ProjectGroupsEventLogProvider;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.ProjectGroupsStorageService;
import org.jalrenor.access.server.service.projects.ProjectEntityType;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class ProjectGroupFederationApplier extends BaseProjectFederationApplier<ProjectMembershipModel> {

    private final ProjectGroupsStorageService projectGroupsStorageService;

    public ProjectGroupFederationApplier(AccessInternalConfigurationService configurationService,
                                         ProjectGroupsStorageService projectGroupsStorageService,
                                         ProjectGroupsEventLogProvider auditLogProvider,
                                         ApplicationEventPublisher eventPublisher) {
        // The key is project key and group name joined by a colon, for example "web:devs".
        // findDbEntities must build its map keys in the same form.
        super(configurationService, ProjectMembershipModel.class, ProjectMembershipModel.class,
                model -> model.getProjectKey() + ":" + model.getName(), ProjectMembershipModel::getModified, false,
                auditLogProvider, eventPublisher);
        this.projectGroupsStorageService = projectGroupsStorageService;
    }

    @Override
    protected ProjectEntityType getProjectEntityType() {
        return ProjectEntityType.GROUP;
    }

    @Override
    protected String extractProjectKey(ProjectMembershipModel entity) {
        return entity.getProjectKey();
    }

    @Override
    protected Set<String> extractEntityNames(ProjectMembershipModel entity) {
        // Each membership names exactly one group.
        return Set.of(entity.getName());
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.projectGroups;
    }

    @Override
    protected void deleteEntity(ProjectMembershipModel entity) {
        // Only this one group name is removed from its project.
        projectGroupsStorageService.remove(entity.getProjectKey(), Collections.singleton(entity.getName()));
    }

    /**
     * To create a project group, we need to group them by projectKey
     */
    @Override
    protected void createNotExisting(List<ProjectMembershipModel> notExistEntities, Map<String, ProjectMembershipModel> dbEntities) {
        processEntitiesByProjectKey(notExistEntities);
    }

    @Override
    protected List<ProjectMembershipModel> updateExistingWithMerge(List<DbEntityWithFederationChange<ProjectMembershipModel>> existEntities) {
        // Project groups never take the merge path, so nothing is reported back from it.
        return Collections.emptyList();
    }

    /**
     * To update a  project group, we need to group them by projectKey
     */
    @Override
    protected void updateExisting(List<DbEntityWithFederationChange<ProjectMembershipModel>> existEntities) {
        if (!existEntities.isEmpty()) {
            // The incoming memberships, not the db copies, are passed on for writing.
            List<ProjectMembershipModel> changedGroups = existEntities.stream()
                    .map(change -> change.getEntity())
                    .collect(Collectors.toList());
            processEntitiesByProjectKey(changedGroups);
        }
    }

    @Override
    protected Map<String, ProjectMembershipModel> findDbEntities(List<ProjectMembershipModel> entities) {
        // Grouping by project key means storage is queried once per project, not once per
        // membership.
        Map<String, List<ProjectMembershipModel>> byProjectKey = entities.stream()
                .collect(Collectors.groupingBy(ProjectMembershipModel::getProjectKey));

        return byProjectKey.entrySet().stream()
                .flatMap(entry -> {
                    String projectKey = entry.getKey();
                    List<String> groupNames = entry.getValue().stream()
                            .map(ProjectMembershipModel::getName)
                            .toList();

                    // All groups of the project are loaded and then narrowed to the requested
                    // names. For example, requesting "devs" in a project holding "devs" and "qa"
                    // keeps only "devs".
                    List<ProjectMembershipModel> dbGroups = projectGroupsStorageService.getAll(projectKey);

                    return dbGroups.stream()
                            .filter(group -> groupNames.contains(group.getName()));
                })
                .collect(Collectors.toMap(
                        group -> group.getProjectKey() + ":" + group.getName(),
                        Function.identity()
                ));
    }

    private void processEntitiesByProjectKey(List<ProjectMembershipModel> entities) {
        Map<String, List<ProjectMembershipModel>> byProjectKey = entities.stream()
                .collect(Collectors.groupingBy(ProjectMembershipModel::getProjectKey));
        // Each project key gets a single set call with every membership in the batch for that
        // project.
        byProjectKey.forEach(projectGroupsStorageService::set);
    }
}
