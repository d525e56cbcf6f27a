/*
 * Supplies the environment-specific storage operations that FederationProviderBase declares, so
 * federated environment records can be matched against stored ones, created, updated, deleted and
 * paged through. Entities are identified by environment key alone, and findDbEntities keys its
 * result map the same way. Every write goes through EnvironmentsStorage and is followed by a
 * logChange audit entry whose third argument is the new value and fourth the old one. Paging walks
 * projects in the order ProjectsStorageService returns their keys, listing each project's
 * environments in turn.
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
import org.jalrenor.access.server.audit.security.providers.ProjectEnvironmentEventLogProvider;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.EnvironmentsStorage;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.environments.EnvironmentModel;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.springframework.stereotype.Component;

@Component
public class EnvironmentFederationProvider extends FederationProviderBase<EnvironmentModel> {

    private final EnvironmentsStorage environmentsStorage;
    /**
     * Used here only to list all project keys when paging through environments project by project.
     */
    private final ProjectsStorageService projectsStorageService;

    public EnvironmentFederationProvider(AccessInternalConfigurationService conf,
                                       EnvironmentsStorage environmentsStorage,
                                       ProjectsStorageService projectsStorageService,
                                       ProjectEnvironmentEventLogProvider logProvider,
                                       AuditLogHelperService auditLogHelperService) {
        // Both model class arguments are EnvironmentModel, the identity used for matching is the
        // environment key without the project key, and getModified supplies the timestamp; the
        // trailing set passed is empty.
        super(conf, EnvironmentModel.class, EnvironmentModel.class, EnvironmentModel::getEnvironmentKey, EnvironmentModel::getModified, false, Collections.emptySet(), logProvider, auditLogHelperService);
        this.environmentsStorage = environmentsStorage;
        this.projectsStorageService = projectsStorageService;
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.environments;
    }

    @Override
    protected void deleteEntity(EnvironmentModel entity) {
        // Storage deletes by project key and name, not by environment key; the audit entry then
        // records no new value and the removed entity as the old one.
        environmentsStorage.delete(entity.getProjectKey(), entity.getName());
        logChange(SecurityEntityType.environments, SecurityChangeType.delete, null, entity);
    }

    @Override
    protected void createNotExisting(List<EnvironmentModel> notExistEntities, Map<String, EnvironmentModel> dbEntities) {
        // groupingBy builds a HashMap, so the order in which projects are processed is
        // unspecified, though each project's environments keep their input order.
        Map<String, List<EnvironmentModel>> byProjectKey = notExistEntities.stream()
                .collect(Collectors.groupingBy(EnvironmentModel::getProjectKey));
        
        byProjectKey.forEach((projectKey, environments) -> 
            environments.forEach(env -> {
                // Each environment is created and logged one at a time, the audit entry written
                // right after its own create call, with no old value.
                environmentsStorage.createFederated(projectKey, env);
                logChange(SecurityEntityType.environments, SecurityChangeType.add, env, null);
            })
        );
    }

    @Override
    protected List<EnvironmentModel> updateExistingWithMerge(List<DbEntityWithFederationChange<EnvironmentModel>> existEntities) {
        // Returns an empty list, so this provider yields no entities through the merge path;
        // updateExisting below is where changed environments are written.
        return Collections.emptyList();
    }

    @Override
    protected void updateExisting(List<DbEntityWithFederationChange<EnvironmentModel>> existEntities) {
        if (!existEntities.isEmpty()) {
            existEntities.forEach(change -> {
                EnvironmentModel newEnv = change.getEntity();
                // The incoming federated model is what gets stored; the stored copy from the
                // change pair is used only as the old value in the audit entry.
                environmentsStorage.update(newEnv.getProjectKey(), newEnv);
                logChange(SecurityEntityType.environments, SecurityChangeType.update, newEnv, change.getDbEntity());
            });
        }
    }

    @Override
    protected Collection<EnvironmentModel> findAll() {
        return environmentsStorage.getAll();
    }

    @Override
    protected Map<String, EnvironmentModel> findDbEntities(List<EnvironmentModel> entities) {
        // Grouping lets storage be read once per project rather than once per entity: inputs
        // (p1,dev), (p1,qa), (p2,prod) cause two list calls, for p1 and p2. Stored environments of
        // a project whose key was not requested for that project are filtered out.
        Map<String, List<EnvironmentModel>> byProjectKey = entities.stream()
                .collect(Collectors.groupingBy(EnvironmentModel::getProjectKey));

        return byProjectKey.entrySet().stream()
                .flatMap(entry -> {
                    String projectKey = entry.getKey();
                    List<String> environmentKeys = entry.getValue().stream()
                            .map(EnvironmentModel::getEnvironmentKey)
                            .toList();

                    List<EnvironmentModel> dbEnvironments = environmentsStorage.list(projectKey);
                    return dbEnvironments.stream()
                            .filter(env -> environmentKeys.contains(env.getEnvironmentKey()));
                })
                .collect(Collectors.toMap(EnvironmentModel::getEnvironmentKey, Function.identity()));
    }

    @Override
    protected Collection<EnvironmentModel> getBatch(EnvironmentModel cursor, Long limit, boolean descendingOrder) {
        // A null cursor starts from the first project. Otherwise the batch continues after the
        // cursor, moving on to later projects.
        if (cursor == null) {
            return collectFirstBatch(limit);
        } else {
            return collectEnvironmentsAfterCursor(cursor, limit);
        }
    }

    /**
     * Adds whole project lists before checking the limit, then trims. Example: limit 5, project A
     * with 3 environments and B with 4 gives size 3, then 7, so the first 5 are returned: all of A
     * and B's first 2.
     */
    private List<EnvironmentModel> collectFirstBatch(Long limit) {
        List<EnvironmentModel> environments = new ArrayList<>();
        List<String> projectKeys = projectsStorageService.getAllProjectKeys();
        
        for (String projectKey : projectKeys) {
            List<EnvironmentModel> projectEnvironments = environmentsStorage.list(projectKey);
            environments.addAll(projectEnvironments);
            
            // A null limit skips the check, so every project's environments are collected; with no
            // projects the result is empty.
            if (limit != null && environments.size() >= limit) {
                // subList returns a view backed by the accumulated ArrayList rather than a
                // separate list.
                return environments.subList(0, limit.intValue());
            }
        }
        
        return environments;
    }

    private List<EnvironmentModel> collectEnvironmentsAfterCursor(EnvironmentModel cursor, Long limit) {
        // Hands the cursor's project key and name, a project key supplier, the per-project lister
        // and the name extractor to the shared base helper, which the membership providers call in
        // the same way.
        return collectAfterCursor(cursor.getProjectKey(), cursor.getName(), projectsStorageService::getAllProjectKeys,
                environmentsStorage::list, EnvironmentModel::getName, limit);
    }
}
