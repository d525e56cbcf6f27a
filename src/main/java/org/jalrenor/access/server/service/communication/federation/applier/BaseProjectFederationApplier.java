package org.jalrenor.access.server.service.communication.federation.applier;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.audit.security.providers.SecurityEventLogProvider;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationChangeType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.projects.ProjectCacheChange;
import org.jalrenor.access.server.service.projects.ProjectCacheChangeType;
import org.jalrenor.access.server.service.projects.ProjectCacheChanges;
import org.jalrenor.access.server.service.projects.ProjectEntityType;
import org.jalrenor.access.server.service.security.SecurityEntity;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Base class for appliers of Project-scoped federation entity types.
 *
 * Extends FederationEntityApplierBase, inheriting its merge/conflict-resolution logic.
 *
 * After successfully applying federation changes, publishes a ProjectCacheChanges application event so that
 * project caches are invalidated for federated writes. Publishing is best-effort: client caches also expire
 * via TTL, so cache-invalidation is non-critical.
 *
 * Concrete appliers only need to implement a handful of abstract methods.
 */
@Slf4j
public abstract class BaseProjectFederationApplier<T extends SecurityEntity> extends FederationEntityApplierBase<T> {

    private final ApplicationEventPublisher eventPublisher;

    protected BaseProjectFederationApplier(
            AccessInternalConfigurationService configurationService,
            Class<T> supportedClass,
            Class<? extends T> implementationBeanClass,
            Function<T, String> singleKeyFunction,
            Function<T, Long> modified,
            boolean supportMerges,
            SecurityEventLogProvider auditLogProvider,
            ApplicationEventPublisher eventPublisher) {
        super(configurationService, supportedClass, implementationBeanClass,
                singleKeyFunction, modified, supportMerges, auditLogProvider);
        this.eventPublisher = eventPublisher;
    }

    /**
     * Returns the ProjectEntityType for this entity type.
     */
    protected abstract ProjectEntityType getProjectEntityType();

    /**
     * Returns the project key for a given entity. A null or empty key is published as "default".
     */
    protected abstract String extractProjectKey(T entity);

    /**
     * Returns the set of names affected by the change.
     */
    protected abstract Set<String> extractEntityNames(T entity);

    /**
     * After the base applier has applied changes, publish a ProjectCacheChanges event so local cache
     * invalidation happens.
     */
    @Override
    public List<FederationChange> apply(List<FederationChange> changes, String incomingAccessServiceId,
            boolean forceOverride) {
        // super.apply returns only the changes it actually wrote. Stale, refused or bootstrap
        // changes therefore never trigger a cache invalidation.
        List<FederationChange> appliedChanges = super.apply(changes, incomingAccessServiceId, forceOverride);
        // If nothing was applied, no event is published.
        if (!appliedChanges.isEmpty()) {
            try {
                // The entities are already written at this point. A failure here is only logged,
                // and the applied list is still returned to the caller.
                publishCacheInvalidationEvents(appliedChanges);
            } catch (Exception e) {
                // Publishing is best-effort and does not fail the federation apply; client caches expire via TTL.
                log.warn("Failed to publish cache invalidation events after federation apply for entity type {}. " +
                        "Client caches will eventually expire via TTL.", getProjectEntityType(), e);
            }
        }
        return appliedChanges;
    }

    private void publishCacheInvalidationEvents(List<FederationChange> appliedChanges) {
        // Builds one cache change per applied change, in the same order, and publishes them
        // together as a single event.
        List<ProjectCacheChange> cacheChanges = appliedChanges.stream()
                .map(change -> {
                    // Reads the change payload as received. An entity returned by enrichEntity in
                    // the base class is not seen here.
                    String key = extractProjectKey(change.getData());
                    // Null and empty keys collapse to the same cache key, so "" and null both
                    // become "default".
                    String normalizedKey = (key == null || key.isEmpty()) ? "default" : key;
                    return ProjectCacheChange.builder()
                            .projectKey(normalizedKey)
                            .type(toCacheChangeType(change.getChangeType()))
                            .entityType(getProjectEntityType())
                            .entityNames(extractEntityNames(change.getData()))
                            .messageId(UUID.randomUUID().toString())
                            .build();
                })
                .toList();
        if (!cacheChanges.isEmpty()) {
            log.debug("Publishing {} cache invalidation events for federation changes of type {}",
                    cacheChanges.size(), getProjectEntityType());
            eventPublisher.publishEvent(ProjectCacheChanges.builder()
                    .changes(cacheChanges)
                    .build());
        }
    }

    private ProjectCacheChangeType toCacheChangeType(FederationChangeType changeType) {
        // Only delete maps to REMOVE. Every other type, including add, update and syncBaseline,
        // maps to UPSERT.
        return (changeType == FederationChangeType.delete)
                ? ProjectCacheChangeType.REMOVE : ProjectCacheChangeType.UPSERT;
    }
}
