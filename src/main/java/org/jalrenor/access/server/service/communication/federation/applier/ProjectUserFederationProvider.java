/*
 * Supplies the project-user storage operations that FederationProviderBase declares, for project
 * memberships of users stored per project as ProjectMembershipModel. A user membership is
 * identified by the composite string projectKey:name, built identically in the constructor and in
 * findDbEntities so lookups agree. Creates and updates both pass through
 * processEntitiesByProjectKey, which gives each project's users to storage in one set call and
 * then logs each user. Reads and paging go over every project key from ProjectsStorageService and
 * list that project's users.
 */
package org.jalrenor.access.server.service.communication.federation.applier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jalrenor.access.server.audit.security.AuditLogHelperService;
import org.jalrenor.access.server.audit.security.providers.ProjectUsersEventLogProvider;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.ProjectUsersStorageService;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.springframework.stereotype.Component;

@Component
public class ProjectUserFederationProvider extends FederationProviderBase<ProjectMembershipModel> {

    private final ProjectUsersStorageService projectUsersStorageService;
    /**
     * Used only to list all project keys, since user memberships are stored and read per project.
     */
    private final ProjectsStorageService projectsStorageService;

    public ProjectUserFederationProvider(AccessInternalConfigurationService conf,
                                        ProjectUsersStorageService projectUsersStorageService,
                                        ProjectsStorageService projectsStorageService,
                                        ProjectUsersEventLogProvider logProvider,
                                        AuditLogHelperService auditLogHelperService) {
        // The identity joins project key and user name with a colon, so user alice in project p1
        // becomes p1:alice and the same user in p2 is a separate entity.
        super(conf, ProjectMembershipModel.class, ProjectMembershipModel.class, 
              model -> model.getProjectKey() + ":" + model.getName(),
              ProjectMembershipModel::getModified, false, Collections.emptySet(), logProvider, auditLogHelperService);
        this.projectUsersStorageService = projectUsersStorageService;
        this.projectsStorageService = projectsStorageService;
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.projectUsers;
    }

    @Override
    protected void deleteEntity(ProjectMembershipModel entity) {
        // Storage deletes by project key and a set of names; the one-element set removes just this
        // user, and the audit entry logs an empty built model as new and the removed user as old.
        projectUsersStorageService.delete(entity.getProjectKey(), Collections.singleton(entity.getName()));
        logChange(SecurityEntityType.projectUsers, SecurityChangeType.delete, ProjectMembershipModel.builder().build(), entity);
    }

    @Override
    protected void createNotExisting(List<ProjectMembershipModel> notExistEntities, Map<String, ProjectMembershipModel> dbEntities) {
        processEntitiesByProjectKey(notExistEntities, SecurityChangeType.add);
    }

    @Override
    protected List<ProjectMembershipModel> updateExistingWithMerge(List<DbEntityWithFederationChange<ProjectMembershipModel>> existEntities) {
        // Returns an empty list, so no users come out of the merge path; changed memberships are
        // written by updateExisting.
        return Collections.emptyList();
    }

    @Override
    protected void updateExisting(List<DbEntityWithFederationChange<ProjectMembershipModel>> existEntities) {
        if (!existEntities.isEmpty()) {
            // Only the incoming models are passed on; the stored copies are not, so the update
            // audit entries use an empty built model as the old value.
            List<ProjectMembershipModel> changedUsers = existEntities.stream()
                    .map(DbEntityWithFederationChange::getEntity)
                    .collect(Collectors.toList());

            processEntitiesByProjectKey(changedUsers, SecurityChangeType.update);
        }
    }

    @Override
    protected Collection<ProjectMembershipModel> findAll() {
        // Reads every project's users and gathers them into one list, ordered by project key order
        // and then by each project's own listing.
        List<String> projectKeys = projectsStorageService.getAllProjectKeys();

        return projectKeys.stream()
                .flatMap(projectKey -> projectUsersStorageService.getAll(projectKey).stream())
                .collect(Collectors.toList());
    }

    @Override
    protected Map<String, ProjectMembershipModel> findDbEntities(List<ProjectMembershipModel> entities) {
        // Grouping means one storage read per project; each project's stored users are then
        // filtered to the names requested for that same project.
        Map<String, List<ProjectMembershipModel>> byProjectKey = entities.stream()
                .collect(Collectors.groupingBy(ProjectMembershipModel::getProjectKey));

        return byProjectKey.entrySet().stream()
                .flatMap(entry -> {
                    String projectKey = entry.getKey();
                    List<String> userNames = entry.getValue().stream()
                            .map(ProjectMembershipModel::getName)
                            .toList();

                    List<ProjectMembershipModel> dbUsers = projectUsersStorageService.getAll(projectKey);
                    return dbUsers.stream()
                            .filter(user -> userNames.contains(user.getName()));
                })
                .collect(Collectors.toMap(
                        user -> user.getProjectKey() + ":" + user.getName(),
                        Function.identity()
                ));
    }

    @Override
    protected Collection<ProjectMembershipModel> getBatch(ProjectMembershipModel cursor, Long limit, boolean descendingOrder) {
        if (cursor == null) {
            return collectFirstBatch(limit);
        } else {
            return collectUsersAfterCursor(cursor, limit);
        }
    }

    /**
     * Adds whole project lists before checking the limit, then trims. Example: limit 3, p1 with 2
     * users and p2 with 4 gives size 2, then 6, so p1's two users and p2's first are returned.
     */
    private List<ProjectMembershipModel> collectFirstBatch(Long limit) {
        List<ProjectMembershipModel> users = new ArrayList<>();
        List<String> projectKeys = projectsStorageService.getAllProjectKeys();
        
        for (String projectKey : projectKeys) {
            List<ProjectMembershipModel> projectUsers = projectUsersStorageService.getAll(projectKey);
            users.addAll(projectUsers);
            
            // A null limit skips the check and collects every project's users; a limit of 0
            // returns an empty view once the first project is read.
            if (limit != null && users.size() >= limit) {
                return users.subList(0, limit.intValue());
            }
        }
        
        return users;
    }

    private List<ProjectMembershipModel> collectUsersAfterCursor(ProjectMembershipModel cursor, Long limit) {
        // Resumes after the cursor user's project key and name, with the same project key supplier
        // and per-project lister as collectFirstBatch.
        return collectAfterCursor(cursor.getProjectKey(), cursor.getName(), projectsStorageService::getAllProjectKeys,
                projectUsersStorageService::getAll, ProjectMembershipModel::getName, limit);
    }

    private void processEntitiesByProjectKey(List<ProjectMembershipModel> entities, SecurityChangeType changeType) {
        // groupingBy builds a HashMap, so projects are handled in unspecified order while each
        // project's users keep their input order.
        Map<String, List<ProjectMembershipModel>> byProjectKey = entities.stream()
                .collect(Collectors.groupingBy(ProjectMembershipModel::getProjectKey));

        byProjectKey.forEach((projectKey, users) -> {
            // The whole per-project list goes to storage in one set call before any of that
            // project's users are logged.
            projectUsersStorageService.set(projectKey, users);
            users.forEach(user -> 
                logChange(SecurityEntityType.projectUsers, changeType, user, ProjectMembershipModel.builder().build())
            );
        });
    }
}
