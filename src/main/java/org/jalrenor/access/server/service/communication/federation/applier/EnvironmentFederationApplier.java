/*
 * Applies federated environment changes to EnvironmentsStorage. Environments are matched to stored
 * ones by environment key alone, and bootstrap environments are skipped. Merging is turned off, so
 * an existing environment is replaced only when the incoming copy is newer or forceOverride is
 * set. The inherited apply chooses which changes to write and then calls the storage hooks here,
 * which group their calls by project key. The project key and environment name then describe the
 * cache invalidation that BaseProjectFederationApplier publishes.
 */
package org.jalrenor.access.server.service.communication.federation.applier;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jalrenor.access.server.audit.security.providers.ProjectEnvironmentEventLogProvider;
import org.jalrenor.access.server.service.communication.federation.BootstrapEntityPredicate;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.EnvironmentsStorage;
import org.jalrenor.access.server.service.environments.EnvironmentModel;
import org.jalrenor.access.server.service.projects.ProjectEntityType;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class EnvironmentFederationApplier extends BaseProjectFederationApplier<EnvironmentModel> {

    /**
     * Reads are per project through list, while writes and deletes address one environment by
     * project key and either the model or its name.
     */
    private final EnvironmentsStorage environmentsStorage;

    public EnvironmentFederationApplier(AccessInternalConfigurationService configurationService,
                                        EnvironmentsStorage environmentsStorage,
                                        ProjectEnvironmentEventLogProvider auditLogProvider,
                                        ApplicationEventPublisher eventPublisher) {
        // getEnvironmentKey becomes the single match key for findDbEntities and all base lookups.
        // Passing false for supportMerges means applyChanges never takes the merge path; it either
        // force-applies or keeps only changes whose modified timestamp is strictly newer than the
        // stored one.
        super(configurationService,
                EnvironmentModel.class,
                EnvironmentModel.class,
                EnvironmentModel::getEnvironmentKey,
                EnvironmentModel::getModified,
                false,
                auditLogProvider,
                eventPublisher);
        this.environmentsStorage = environmentsStorage;
    }

    @Override
    protected boolean isBootstrapEntity(EnvironmentModel entity) {
        // The base apply drops environments matched here before any storage lookup, so a batch
        // holding only bootstrap environments performs no reads or writes.
        return BootstrapEntityPredicate.isBootstrapEnvironment(entity);
    }

    @Override
    protected ProjectEntityType getProjectEntityType() {
        return ProjectEntityType.ENVIRONMENT;
    }

    @Override
    protected String extractProjectKey(EnvironmentModel entity) {
        // Used only for cache invalidation; a null or empty project key is published as "default".
        return entity.getProjectKey();
    }

    @Override
    protected Set<String> extractEntityNames(EnvironmentModel entity) {
        // Set.of throws NullPointerException for a null name; the base project applier catches it
        // while publishing, so the apply result is still returned and only the cache event is
        // lost.
        return Set.of(entity.getName());
    }
    @Override
    public FederationEntityType getType() {
        return FederationEntityType.environments;
    }

    @Override
    protected void deleteEntity(EnvironmentModel entity) {
        // Deletion addresses the environment by the incoming entity's project key and name, not by
        // environment key.
        environmentsStorage.delete(entity.getProjectKey(), entity.getName());
    }

    @Override
    protected void createNotExisting(List<EnvironmentModel> notExistEntities, Map<String, EnvironmentModel> dbEntities) {
        // Collectors.groupingBy throws NullPointerException for a null project key, so every
        // environment created here must carry one.
        Map<String, List<EnvironmentModel>> byProjectKey = notExistEntities.stream()
                .collect(Collectors.groupingBy(EnvironmentModel::getProjectKey));
        byProjectKey.forEach((projectKey, environments) ->
                environments.forEach(env -> environmentsStorage.createFederated(projectKey, env)));
    }

    @Override
    protected List<EnvironmentModel> updateExistingWithMerge(List<DbEntityWithFederationChange<EnvironmentModel>> existEntities) {
        return Collections.emptyList();
    }

    @Override
    protected void updateExisting(List<DbEntityWithFederationChange<EnvironmentModel>> existEntities) {
        // Each existing environment is overwritten with the incoming copy from getEntity, not
        // merged with the stored one.
        if (!existEntities.isEmpty()) {
            existEntities.forEach(change -> {
                EnvironmentModel newEnv = change.getEntity();
                environmentsStorage.update(newEnv.getProjectKey(), newEnv);
            });
        }
    }

    @Override
    protected Map<String, EnvironmentModel> findDbEntities(List<EnvironmentModel> entities) {
        // Grouping by project means one storage list call per distinct project; for example, three
        // incoming environments in two projects cause two list calls.
        Map<String, List<EnvironmentModel>> byProjectKey = entities.stream()
                .collect(Collectors.groupingBy(EnvironmentModel::getProjectKey));
        // The result is keyed by environment key, matching the key function given to the base
        // class, so containsKey lookups there find these entries.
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
                .collect(Collectors.toMap(EnvironmentModel::getEnvironmentKey,
                        Function.identity()));
    }
}
