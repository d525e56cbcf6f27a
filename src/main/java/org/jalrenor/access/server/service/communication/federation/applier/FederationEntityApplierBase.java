/*
 * Applies a batch of federated changes for one entity type and returns the changes that were
 * actually written. apply validates every payload, expands each change into one entry per non-null
 * key and groups the entries by change type in first-seen order. For each group it drops bootstrap
 * entities and loads the stored entities once through findDbEntities. Add, update and syncBaseline
 * go through updateLatest, which updates existing entities and creates missing ones, while deletes
 * go through deleteIfNew. Subclasses supply the storage hooks. Every written change is reported to
 * the audit provider through logChange.
 */
package org.jalrenor.access.server.service.communication.federation.applier;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.audit.security.providers.SecurityEventLogProvider;
import org.jalrenor.access.server.model.DiffFunctionsImpl;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationChangeType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.entity.BuilderUtils;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityEntity;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.config.diff.DataDiff;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.common.config.diff.DiffMerger;

/**
 * Base class for all {@link FederationEntityApplier} implementations.
 */
@Slf4j
public abstract class FederationEntityApplierBase<T extends SecurityEntity> implements FederationEntityApplier {

    /**
     * The loop in updateWithRetry runs from 1 while below this value, giving two retries after the
     * first merge attempt, three attempts in all.
     */
    private static final int UPDATE_ENTITIES_RETRY = 3;
    protected static final String DIFF_NEW_FIELD_NAME = "new";
    protected static final String DIFF_DELETED_FIELD_NAME = "deleted";
    protected static final String DIFF_SPLIT_FIELD = "»";

    protected final AccessInternalConfigurationService configurationService;
    protected final Class<T> supportedClass;
    protected final Class<? extends T> implementationBeanClass;
    protected final Function<T, Long> modified;
    /**
     * Built once per applier and used only by getDiffs.
     */
    protected final DiffFunctions diffFunctions;
    protected final SecurityEventLogProvider auditLogProvider;

    /**
     * The merge path in applyChanges needs both this flag and the inbound allowPartialEntitySync
     * setting.
     */
    private final boolean supportMerges;

    /**
     * Each key returned becomes its own entry in apply; for example, an entity with keys [a, b]
     * yields two entries that share the same change and entity.
     */
    @Setter
    private Function<T, List<String>> key;

    protected FederationEntityApplierBase(AccessInternalConfigurationService configurationService,
                                          Class<T> supportedClass,
                                          Class<? extends T> implementationBeanClass,
                                          Function<T, String> singleKeyFunction,
                                          Function<T, Long> modified,
                                          boolean supportMerges,
                                          SecurityEventLogProvider auditLogProvider) {
        this.configurationService = configurationService;
        this.supportedClass = supportedClass;
        this.implementationBeanClass = implementationBeanClass;
        this.modified = modified;
        this.auditLogProvider = auditLogProvider;
        this.diffFunctions = new DiffFunctionsImpl();
        this.supportMerges = supportMerges;
        // The default wraps the single key in a list; a null key survives here but is filtered out
        // in apply, so that entity is silently dropped.
        this.key = t -> Collections.singletonList(singleKeyFunction.apply(t));
    }

    @Override
    public List<FederationChange> apply(List<FederationChange> changes,
                                        String incomingAccessServiceId,
                                        boolean forceOverride) {
        // Every change is validated before any enrichment or write, so one bad payload throws
        // IllegalStateException and nothing in the batch is applied.
        changes.forEach(this::validateChange);
        // Enrich with key list and flatten
        Map<FederationChangeType, List<EnrichedFederationChange<T>>> changeByType = changes.stream()
                .flatMap(c -> {
                    // The enriched entity, not the raw payload, is what gets keyed, looked up,
                    // stored and audited; the FederationChange keeps its original data.
                    Pair<FederationChange, T> pair = enrichEntity(c);
                    return key.apply(pair.getRight()).stream()
                            .filter(Objects::nonNull)
                            .map(k -> EnrichedFederationChange.<T>builder()
                                    .change(pair.getLeft())
                                    .entity(pair.getRight())
                                    .key(k)
                                    .build());
                })
                .distinct()
                .collect(Collectors.groupingBy(x -> x.getChange().getChangeType(),
                        LinkedHashMap::new, Collectors.toList()));

        // Groups are processed in the LinkedHashMap's first-seen order; a write in an earlier
        // group is done before a later group is even looked up.
        return changeByType.entrySet().stream()
                .flatMap(e -> {
                    // Bootstrap filtering happens after grouping, and a group left empty returns
                    // before any findDbEntities call.
                    List<EnrichedFederationChange<T>> entities = e.getValue().stream()
                            .filter(efc -> !isBootstrapEntity(efc.getEntity()))
                            .toList();
                    if (entities.isEmpty()) {
                        return Stream.empty();
                    }
                    // One lookup serves the whole group; the returned map must be keyed by the
                    // same strings that the key function produced.
                    Map<String, T> dbEntities = findDbEntities(entities.stream()
                            .map(EnrichedFederationChange::getEntity)
                            .collect(Collectors.toList()));

                    // All three upsert types share one path, so an add for an entity that already
                    // exists becomes an update, and an update for a missing entity becomes a
                    // create.
                    switch (e.getKey()) {
                        case syncBaseline:
                        case update:
                        case add:
                            if (forceOverride) {
                                log.debug("Receiving force-override changes from {} on {}", incomingAccessServiceId, getType());
                            }
                            return updateLatest(entities, dbEntities, forceOverride).stream();
                        case delete:
                            return deleteIfNew(entities, dbEntities).stream();
                        // An unsupported type throws and aborts the whole apply, but groups
                        // already processed stay written.
                        default:
                            throw new IllegalStateException("Change type " + e.getKey() + " is not supported");
                    }
                })
                .toList();
    }

    protected abstract void deleteEntity(T entity);

    protected abstract void createNotExisting(List<T> notExistEntities, Map<String, T> dbEntities);

    protected abstract void updateExisting(List<DbEntityWithFederationChange<T>> existEntities);

    protected abstract List<T> updateExistingWithMerge(List<DbEntityWithFederationChange<T>> existEntities);

    protected abstract Map<String, T> findDbEntities(List<T> entities);

    /**
     * Only entities present in the database and older than the change are deleted; the incoming
     * entity, not the stored one, is passed to deleteEntity and audited as the old value.
     */
    private List<FederationChange> deleteIfNew(List<EnrichedFederationChange<T>> changes, Map<String, T> dbEntities) {
        List<EnrichedFederationChange<T>> enrichedFederationChanges = changes.stream()
                .filter(pair -> filterDbEntities(dbEntities, pair)).toList();
        log.debug("deleting {} entities of type {}", enrichedFederationChanges.size(), getType().getConfigName());
        enrichedFederationChanges.forEach(change -> {
            deleteEntity(change.getEntity());
            T emptyEntity = auditLogProvider.getEmptyEntity();
            logChange(SecurityChangeType.delete, emptyEntity, change.getEntity(), change.getChange().getDiffs());
        });
        return enrichedFederationChanges.stream().map(EnrichedFederationChange::getChange).toList();
    }

    /**
     * Example: a stored modified time of 1000 keeps the entity for a change timestamp of 1000 and
     * deletes it for 1001. A null stored time counts as 0, so any positive change timestamp
     * deletes.
     */
    private boolean filterDbEntities(Map<String, T> dbEntities, EnrichedFederationChange<T> pair) {
        boolean containsKey = dbEntities.containsKey(pair.getKey());
        if (!containsKey) {
            log.debug("Entity {} not contained in db", pair.getKey());
            return false;
        }
        Long dbEntityModifiedLong = modified.apply(dbEntities.get(pair.getKey()));
        if (dbEntityModifiedLong == null) {
            log.debug("Entity {} modified timestamp is null in db, treating as 0", pair.getKey());
            dbEntityModifiedLong = 0L;
        }
        boolean timestamp = dbEntityModifiedLong < pair.getChange().getChangeTimestamp();
        if (!timestamp) {
            log.debug("Entity {} timestamp behind db timestamp.", pair.getKey());
            return false;
        }
        return true;
    }

    /**
     * Existing entities are updated before missing ones are created, and the result lists the
     * applied updates first, then the creations.
     */
    private List<FederationChange> updateLatest(List<EnrichedFederationChange<T>> changes,
                                                Map<String, T> dbEntities,
                                                boolean forceOverride) {
        List<DbEntityWithFederationChange<T>> existsChangesList = getDbEntityWithFederationChanges(changes, dbEntities);

        List<DbEntityWithFederationChange<T>> appliedExistsChanges =
                applyChanges(changes, forceOverride, existsChangesList);

        List<EnrichedFederationChange<T>> nonExistChanges = createNonExistingEntities(changes, dbEntities);

        return Stream.concat(appliedExistsChanges.stream().map(DbEntityWithFederationChange::getChange),
                nonExistChanges.stream().map(EnrichedFederationChange::getChange)).toList();
    }

    /**
     * Updates the existing entities. With forceOverride all changes not from the future are applied; otherwise
     * changes are merged when merges and partial entity sync are enabled, or applied only when newer than the db entity.
     */
    private List<DbEntityWithFederationChange<T>> applyChanges(List<EnrichedFederationChange<T>> changes,
                                                               boolean forceOverride,
                                                               List<DbEntityWithFederationChange<T>> existsChangesList) {
        // Three paths: forceOverride applies everything not too far in the future; otherwise
        // merging when enabled; otherwise a strict newer-than check on the modified timestamps.
        log.debug("Updating {} existing entities of type {}", existsChangesList.size(), getType().getConfigName());
        if (forceOverride) {
            // With forceOverride, only the future check applies, so an older incoming copy can
            // replace a newer stored one.
            List<DbEntityWithFederationChange<T>> existChanges = existsChangesList.stream()
                    .filter(triple -> refuseSyncFromFuture(triple.getChange()))
                    .toList();
            updateExisting(existChanges);
            existChanges.forEach(change -> logChange(SecurityChangeType.update, change.getEntity(), change.getDbEntity(),
                    change.getChange().getDiffs()));
            return existChanges;
        } else {
            if (supportMerges && allowPartialEntitySync()) {
                // This class applies no timestamp or future filter on this path; which entries are
                // written is decided by updateExistingWithMerge.
                return updateExistingEntitiesWithMerge(changes, existsChangesList);
            } else {
                List<DbEntityWithFederationChange<T>> filteredExistChanges = existsChangesList
                        .stream()
                        .filter(change -> {
                            // Unlike deletes, which compare the change timestamp, this compares
                            // the incoming entity's own modified time against the stored one.
                            Long entityModified = modified.apply(change.getEntity());
                            Long dbEntityModified = modified.apply(change.getDbEntity());

                            if (entityModified == null) {
                                log.warn("Incoming federation entity has null modified timestamp, falling back to changeTimestamp. entityType={}",
                                        getType().getConfigName());
                                entityModified = change.getChange().getChangeTimestamp();
                            }

                            if (dbEntityModified == null) {
                                log.debug("DB entity has null modified timestamp, treating as 0");
                                dbEntityModified = 0L;
                            }

                            // Example: incoming 500 against stored 500 is skipped, while 501
                            // passes to the future check. A null incoming time uses the change
                            // timestamp, and a null stored time counts as 0.
                            boolean validModified = entityModified > dbEntityModified;
                            if (!validModified) {
                                log.debug("applyChanges filter entity {}", change);
                            }
                            return validModified;
                        }).filter(triple -> refuseSyncFromFuture(triple.getChange()))
                        .toList();

                updateExisting(filteredExistChanges);
                filteredExistChanges.forEach(change -> logChange(SecurityChangeType.update, change.getEntity(),
                        change.getDbEntity(), change.getChange().getDiffs()));
                return filteredExistChanges;
            }
        }
    }

    /**
     * Updates existing entities by merging, and returns the changes that were actually applied.
     */
    protected List<DbEntityWithFederationChange<T>> updateExistingEntitiesWithMerge(
            List<EnrichedFederationChange<T>> changes, List<DbEntityWithFederationChange<T>> existsChangesList) {
        // Failures are matched with List.contains against getEntity, so updateExistingWithMerge
        // must return entities equal to the incoming ones for them to be excluded from the result
        // and the audit log.
        List<T> failedEntities = updateWithRetry(changes, existsChangesList);
        // Filter out all the failed entities to return only the entities that were actually applied.
        List<DbEntityWithFederationChange<T>> appliedChanges = existsChangesList.stream()
                .filter(entity -> !failedEntities.contains(entity.getEntity())).toList();
        appliedChanges.forEach(change -> logChange(SecurityChangeType.update, change.getEntity(), change.getDbEntity(),
                change.getChange().getDiffs()));
        return appliedChanges;
    }

    /**
     * Performs the merge update with retry attempts and returns the entities that still failed.
     */
    private List<T> updateWithRetry(List<EnrichedFederationChange<T>> changes,
                                    List<DbEntityWithFederationChange<T>> existsChangesList) {
        // The first attempt uses the pairs built from the original lookup.
        List<T> failedEntities = updateExistingWithMerge(existsChangesList);
        if (failedEntities.isEmpty()) {
            return failedEntities;
        }

        //Retry doing the update for failed entities
        for (int i = 1; i < UPDATE_ENTITIES_RETRY; i++) {
            // Each retry reloads the failed entities from storage, so the next merge works against
            // the current stored state rather than the one that failed.
            Map<String, T> failedToUpdateDbEntities = findDbEntities(failedEntities);
            log.debug("Retry number - {}, Retrying update of - {}", i, failedToUpdateDbEntities);
            // Pairs are rebuilt from the original changes, keeping only those whose key is in the
            // reloaded map; an entity no longer stored drops out of the retry.
            List<DbEntityWithFederationChange<T>> retryChanges =
                    getDbEntityWithFederationChanges(changes, failedToUpdateDbEntities);
            failedEntities = updateExistingWithMerge(retryChanges);
            if (failedEntities.isEmpty()) {
                //return an empty collection since all the entities were applied successfully.
                return Collections.emptyList();
            }
        }
        // After the last retry the failures from that attempt are returned and are left out of the
        // applied changes.
        log.warn("Failed to update the following entities - {}", failedEntities);
        return failedEntities;
    }

    /**
     * Pairs each incoming entity with the stored entity under the same key. distinct collapses
     * pairs that are equal under DbEntityWithFederationChange's equals, such as one entity matched
     * under two keys.
     */
    private List<DbEntityWithFederationChange<T>> getDbEntityWithFederationChanges(
            List<EnrichedFederationChange<T>> changes, Map<String, T> dbEntities) {
        return changes.stream()
                .filter(change -> {
                    boolean containsKey = dbEntities.containsKey(change.getKey());
                    if (!containsKey) {
                        log.debug("getDbEntityWithFederationChanges - Key not found: key={}", change.getKey());
                    } else {
                        log.debug("getDbEntityWithFederationChanges - Matched: key={}", change.getKey());
                    }
                    return containsKey;
                })
                .map(change -> {
                    T dbEntity = dbEntities.get(change.getKey());
                    return DbEntityWithFederationChange.<T>builder().change(change.getChange())
                            .entity(change.getEntity())
                            .dbEntity(dbEntity).build();
                })
                .distinct().toList();
    }

    private List<EnrichedFederationChange<T>> createNonExistingEntities(List<EnrichedFederationChange<T>> changes,
                                                                        Map<String, T> dbEntities) {
        // Creation checks only for missing keys and the future limit, not timestamps. An entity
        // with keys [a, b] where only a is stored is both updated and created.
        List<EnrichedFederationChange<T>> nonExistChanges =
                changes.stream()
                        .filter(triple -> !dbEntities.containsKey(triple.getKey()))
                        .filter(triple -> refuseSyncFromFuture(triple.getChange()))
                        .toList();

        // Entities are deduplicated before creation, but audit entries are still written once per
        // key entry.
        List<T> notExistEntities = nonExistChanges.stream()
                .map(EnrichedFederationChange::getEntity)
                .distinct()
                .toList();

        log.debug("Creating {} new entities, of type {}", nonExistChanges.size(), getType().getConfigName());
        // This is called even when the list is empty, so implementations must accept an empty
        // list.
        createNotExisting(notExistEntities, dbEntities);

        T emptyEntity = auditLogProvider.getEmptyEntity();
        nonExistChanges.forEach(enrichedChange ->
                logChange(SecurityChangeType.add, enrichedChange.getEntity(), emptyEntity,
                        enrichedChange.getChange().getDiffs()));
        return nonExistChanges;
    }

    /**
     * Refuses changes whose timestamp is later than this server's current time plus the configured
     * maximum allowed time diff in milliseconds.
     *
     * @param change representing server change
     * @return true if the change may be applied
     */
    private boolean refuseSyncFromFuture(FederationChange change) {
        // The limit is read from configuration on every call. Example: with a clock of 10000 and a
        // limit of 5000, a timestamp of 15000 passes and 15001 is refused.
        int maximumFutureTimeDiffMillis = configurationService.getConfiguration().getFederation().getOutbound()
                .getMaximumFutureTimeDiffMillis();
        if (change.getChangeTimestamp() <= ClockUtils.epochMillis() + maximumFutureTimeDiffMillis) {
            return true;
        } else {
            log.warn(
                    "Deliberately skipped an event of {} {} from source server time {}, while this server time is {}. "
                            + "Configured maximum allowed milliseconds difference is {}.",
                    change.getChangeType(),
                    change.getEntityType(),
                    Instant.ofEpochMilli(change.getChangeTimestamp()),
                    Instant.ofEpochMilli(ClockUtils.epochMillis()),
                    maximumFutureTimeDiffMillis
            );
            return false;
        }
    }

    /**
     * Rejects a null payload or one that is not an instance of supportedClass, each with
     * IllegalStateException.
     */
    private void validateChange(FederationChange entity) {
        if (entity.getData() == null) {
            throw new IllegalStateException("Federation change has null payload; expected type "
                    + supportedClass.getName() + ", entityType=" + entity.getEntityType());
        }
        if (!supportedClass.isInstance(entity.getData())) {
            throw new IllegalStateException("Entity must be of type " + supportedClass.getName()
                    + ". Received: " + entity.getData().getClass().getName());
        }
    }

    private Pair<FederationChange, T> enrichEntity(FederationChange change) {
        // The unchecked cast holds because validateChange has already checked
        // supportedClass.isInstance on every payload.
        T entity = (T) change.getData();
        entity = enrichEntity(entity);
        return Pair.of(change, entity);

    }

    private boolean allowPartialEntitySync() {
        // Read on each non-forced applyChanges call, so a configuration change takes effect on the
        // next batch.
        return configurationService.getConfiguration().getFederation().getInbound().getAllowPartialEntitySync();
    }

    /**
     * Some implementations will override this to filter out entities that are considered bootstrap entities and
     * should not be synced via federation.
     *
     * @param entity entity to determine if can be skipped
     * @return false if entity is not a bootstrap entity that should be skipped on federation
     */
    protected boolean isBootstrapEntity(T entity) {
        // Returning true removes the entity before lookup and from the returned changes; the
        // default keeps every entity.
        return false;
    }

    /**
     * Some implementations will override this to enrich the entity that will be processed, for whatever reason this
     * might be needed. Default implementation does nothing.
     *
     * @param entity entity to enrich
     * @return enriched
     */
    protected T enrichEntity(T entity) {
        return entity;
    }

    protected <U, V extends T> List<DataDiff<?>> getDiffs(Class<V> entityType, U oldEntity, U entity) {
        if (oldEntity == null || entity == null) {
            // Returns null rather than an empty list when either side is missing; otherwise both
            // sides are cast to entityType and diffed with diffFunctions.
            return null;
        }
        return DiffMerger.diffToDataDiff(diffFunctions.diffFor(entityType,
                BuilderUtils.castTo(oldEntity, entityType),
                BuilderUtils.castTo(entity, entityType)).getDiffs());
    }

    /**
     * Helper to log changes using the given provider
     */
    private void logChange(SecurityChangeType eventType, T entity, T oldEntity, List<DataDiff<?>> diffs) {
        // valueOf requires a SecurityEntityType constant with the same name as the
        // FederationEntityType; otherwise it throws IllegalArgumentException after the write has
        // already happened.
        SecurityEntityType entityType = SecurityEntityType.valueOf(getType().name());
        // The constructor takes the old entity before the new one. The diffs come from the
        // incoming change and are not recomputed here.
        SecurityChange change = new SecurityChange(entityType, eventType, oldEntity, entity, diffs);
        auditLogProvider.logFederatedChange(change);
    }

}
