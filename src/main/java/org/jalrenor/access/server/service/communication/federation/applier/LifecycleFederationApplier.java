/*
 * Writes incoming lifecycle federation changes into local storage, with at most one lifecycle per
 * project, keyed by project key. The base applier drives the flow, and this class supplies the
 * lookup of stored rows, creation of missing ones, replacement of existing ones and deletion by
 * project key. Because the merge step returns nothing, no lifecycle is merged. Bootstrap
 * lifecycles are recognized through a shared predicate.
 */
package org.jalrenor.access.server.service.communication.federation.applier;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalrenor.access.server.audit.security.providers.ProjectLifecycleEventLogProvider;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.service.communication.federation.BootstrapEntityPredicate;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.LifecycleStorage;
import org.jalrenor.access.server.service.lifecycles.LifecycleModel;
import org.jalrenor.access.server.service.projects.ProjectEntityType;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Applies lifecycle federation changes to the local database.
 */
@Component
public class LifecycleFederationApplier extends BaseProjectFederationApplier<LifecycleModel> {

    private final LifecycleStorage lifecycleStorage;

    public LifecycleFederationApplier(
            AccessInternalConfigurationService configurationService,
            LifecycleStorage lifecycleStorage,
            ProjectLifecycleEventLogProvider auditLogProvider,
            ApplicationEventPublisher eventPublisher
    ) {
        // The model class is given as both the change type and the stored type, with project key
        // and modified time as the extractors.
        super(
                configurationService,
                LifecycleModel.class,
                LifecycleModel.class,
                LifecycleModel::getProjectKey,
                LifecycleModel::getModified,
                false,
                auditLogProvider,
                eventPublisher
        );
        this.lifecycleStorage = lifecycleStorage;
    }

    @Override
    protected boolean isBootstrapEntity(LifecycleModel entity) {
        return BootstrapEntityPredicate.isBootstrapLifecycle(entity);
    }

    @Override
    protected ProjectEntityType getProjectEntityType() {
        return ProjectEntityType.LIFECYCLE;
    }

    @Override
    protected String extractProjectKey(LifecycleModel entity) {
        return entity.getProjectKey();
    }

    @Override
    protected Set<String> extractEntityNames(LifecycleModel entity) {
        // A lifecycle's only name is its project key, which matches storage holding one lifecycle
        // per project.
        return Set.of(entity.getProjectKey());
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.lifecycles;
    }

    @Override
    protected void deleteEntity(final LifecycleModel entity) {
        lifecycleStorage.deleteLifecycle(entity.getProjectKey());
    }

    @Override
    protected void createNotExisting(
            final List<LifecycleModel> notExistEntities,
            final Map<String, LifecycleModel> dbEntities
    ) {
        // The stored-entity map is not consulted; each listed lifecycle is created as federated.
        notExistEntities.forEach(lifecycleStorage::createFederated);
    }

    /**
     * Returns an empty list, so no existing lifecycle is reported as merged and the changes are
     * left to updateExisting.
     */
    @Override
    protected List<LifecycleModel> updateExistingWithMerge(
            final List<DbEntityWithFederationChange<LifecycleModel>> existEntities
    ) {
        // No merge needed - simple replace
        return Collections.emptyList();
    }

    @Override
    protected void updateExisting(final List<DbEntityWithFederationChange<LifecycleModel>> existEntities) {
        existEntities.forEach(change -> {
            // Only the incoming entity is passed on; the stored copy is not read here.
            lifecycleStorage.updateFederated(change.getEntity());
        });
    }

    @Override
    protected Map<String, LifecycleModel> findDbEntities(final List<LifecycleModel> entities) {
        Map<String, LifecycleModel> result = new HashMap<>();
        for (LifecycleModel entity : entities) {
            String projectKey = entity.getProjectKey();
            // Each entity is looked up on its own. A project with no stored lifecycle throws
            // NotFoundException and is left out, so a missing key means the lifecycle does not
            // exist yet. For example, changes for projects a and b, with only a stored, yield {a:
            // stored a}.
            try {
                LifecycleModel existing = lifecycleStorage.getLifecycle(projectKey);
                result.put(projectKey, existing);
            } catch (NotFoundException e) {
                // Entity doesn't exist
            }
        }
        return result;
    }
}
