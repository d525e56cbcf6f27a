/*
 * Applies federated project-membership changes to local storage, keyed as "projectKey:name". The
 * lookup, create and update steps all group entities by project key, so storage sees one call per
 * project rather than one per user. The lookup loads each affected project's users once and keeps
 * only the incoming names. New and changed memberships both end in the same per-project set()
 * call.
 */
package org.jalrenor.access.server.service.communication.federation.applier;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jalrenor.access.server.audit.security.providers.ProjectUsersEventLogProvider;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.ProjectUsersStorageService;
import org.jalrenor.access.server.service.projects.ProjectEntityType;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class ProjectUserFederationApplier extends BaseProjectFederationApplier<ProjectMembershipModel> {
    private final ProjectUsersStorageService projectUsersStorageService;

    public ProjectUserFederationApplier(AccessInternalConfigurationService configurationService,
                                        ProjectUsersStorageService projectUsersStorageService,
                                        ProjectUsersEventLogProvider auditLogProvider,
                                        ApplicationEventPublisher eventPublisher) {
        // The key lambda builds "projectKey:name", the same format findDbEntities uses for its map
        // keys. Change both together or the keys will no longer agree.
        super(configurationService, ProjectMembershipModel.class, ProjectMembershipModel.class,
                projectMembershipModel -> projectMembershipModel.getProjectKey() + ":" + projectMembershipModel.getName(),
                ProjectMembershipModel::getModified,
                false,
                auditLogProvider,
                eventPublisher);
        this.projectUsersStorageService = projectUsersStorageService;
    }

    @Override
    protected ProjectEntityType getProjectEntityType() { return ProjectEntityType.USER; }

    @Override
    protected String extractProjectKey(ProjectMembershipModel entity) {
        return entity.getProjectKey();
    }

    @Override
    protected Set<String> extractEntityNames(ProjectMembershipModel entity) {
        return Set.of(entity.getName());
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.projectUsers;
    }

    @Override
    protected void deleteEntity(ProjectMembershipModel entity) {
        // Removes one name from its own project by wrapping it in a singleton set, so other
        // members of that project stay untouched.
        projectUsersStorageService.delete(entity.getProjectKey(), Collections.singleton(entity.getName()));
    }

    @Override
    protected void createNotExisting(List<ProjectMembershipModel> notExistEntities, Map<String, ProjectMembershipModel> dbEntities) {
        // The dbEntities map is not consulted; only the incoming entities are stored.
        processEntitiesByProjectKey(notExistEntities);
    }

    @Override
    protected List<ProjectMembershipModel> updateExistingWithMerge(List<DbEntityWithFederationChange<ProjectMembershipModel>> existEntities) {
        // No merge step for memberships, so this always reports nothing merged.
        return Collections.emptyList();
    }

    @Override
    protected void updateExisting(List<DbEntityWithFederationChange<ProjectMembershipModel>> existEntities) {
        if (!existEntities.isEmpty()) {
            // Takes the incoming entity, not the stored one, so the federated values are what get
            // written.
            List<ProjectMembershipModel> changedUsers = existEntities.stream()
                    .map(DbEntityWithFederationChange::getEntity)
                    .collect(Collectors.toList());
            
            processEntitiesByProjectKey(changedUsers);
        }
    }

    /**
     * For example, incoming [p1:alice, p1:bob, p2:carol] calls getAll twice, once for p1 and once
     * for p2. If p1 holds alice and dave and p2 is empty, the result is {"p1:alice"}.
     */
    @Override
    protected Map<String, ProjectMembershipModel> findDbEntities(List<ProjectMembershipModel> entities) {
        // Group by project key
        Map<String, List<ProjectMembershipModel>> byProjectKey = entities.stream()
                .collect(Collectors.groupingBy(ProjectMembershipModel::getProjectKey));
        
        // Collectors.toMap throws IllegalStateException if storage returns the same name twice for
        // a project.
        return byProjectKey.entrySet().stream()
                .flatMap(entry -> {
                    String projectKey = entry.getKey();
                    // Duplicate incoming names are harmless here because the list is only used for
                    // contains checks.
                    List<String> userNames = entry.getValue().stream()
                            .map(ProjectMembershipModel::getName)
                            .toList();
                    
                    // Load all users of the project once
                    List<ProjectMembershipModel> dbUsers = projectUsersStorageService.getAll(projectKey);
                    
                    // Filter to only users we care about
                    return dbUsers.stream()
                            .filter(user -> userNames.contains(user.getName()));
                })
                .collect(Collectors.toMap(
                        user -> user.getProjectKey() + ":" + user.getName(),
                        Function.identity()
                ));
    }
    
    /**
     * Groups entities by project key and stores each group with a single set() call.
     */
    private void processEntitiesByProjectKey(List<ProjectMembershipModel> entities) {
        Map<String, List<ProjectMembershipModel>> byProjectKey = entities.stream()
                .collect(Collectors.groupingBy(ProjectMembershipModel::getProjectKey));
        
        // Each map entry becomes set(projectKey, usersOfThatProject).
        byProjectKey.forEach(projectUsersStorageService::set);
    }
}
