/*
 * Applies batches of federated changes from another access service to local entities of one type,
 * and serves local entities back as baseline changes. In apply, each change is type-checked, run
 * through the enrichers, and split into one keyed record per non-null key. The records are then
 * processed type by type, in the order the types first appear: adds, updates and baselines go
 * through updateLatest, and deletes go through deleteIfNew. Both paths look up stored copies
 * through findDbEntities and compare modified times or change timestamps before calling the
 * subclass's storage hooks. Only changes that were applied, created or deleted are returned, and
 * the static cursor helpers build paged baseline batches across projects.
 */
package org.jalrenor.access.server.service.communication.federation.applier;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.audit.security.AuditLogHelperService;
import org.jalrenor.access.server.audit.security.providers.SecurityEventLogProvider;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationChangeType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityEntity;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.access.util.DiffUtils;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.config.diff.DataDiff;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is the interface type checked on incoming data, while implementationBeanClass is the concrete
 * type used to cast batch cursors.
 */
public abstract class FederationProviderBase<T extends SecurityEntity> implements FederationProvider {

    /**
     * Total number of merge attempts in updateWithRetry: one first pass plus two retries, since
     * the retry loop starts at 1.
     */
    private static final int UPDATE_ENTITIES_RETRY = 3;
    private static final Logger log = LoggerFactory.getLogger(FederationProviderBase.class);

    private final AccessInternalConfigurationService configurationService;
    private final Class<T> supportedClass;
    private final Class<? extends T> implementationBeanClass;
    /**
     * Reads an entity's modification time, which is compared both with change timestamps (epoch
     * milliseconds) and with the modified time of the stored copy.
     */
    private final Function<T, Long> modified;
    /**
     * Together with the inbound allowPartialEntitySync setting, this selects the merge path for
     * non-forced updates.
     */
    private final boolean supportMerges;
    /**
     * Applied in iteration order to each incoming entity, with each enricher receiving the
     * previous enricher's result.
     */
    private final Collection<? extends EntityEnricher<T>> enrichers;
    private final SecurityEventLogProvider auditLogProvider;
    /**
     * Null when the provider is built with the shorter constructor.
     */
    protected final AuditLogHelperService auditLogHelperService;
    /**
     * Maps an entity to its lookup keys; it is not final, so setKey can replace the single-key
     * default. Each non-null key yields its own record in apply and must match the keys of the map
     * returned by findDbEntities.
     */
    private Function<T, List<String>> key;

    protected FederationProviderBase(AccessInternalConfigurationService configurationService,
                                     Class<T> supportedClass,
                                     Class<? extends T> implementationBeanClass,
                                     Function<T, String> singleKeyFunction,
                                     Function<T, Long> modified,
                                     boolean supportMerges,
                                     Collection<? extends EntityEnricher<T>> enrichers) {
        // Passes null for both audit dependencies.
        this(configurationService, supportedClass, implementationBeanClass, singleKeyFunction, modified, supportMerges,
                enrichers, null, null);
    }

    /**
     * With an audit log provider, the providers audit the changes they apply through
     * {@link #logChange}.
     */
    protected FederationProviderBase(AccessInternalConfigurationService configurationService,
                                     Class<T> supportedClass,
                                     Class<? extends T> implementationBeanClass,
                                     Function<T, String> singleKeyFunction,
                                     Function<T, Long> modified,
                                     boolean supportMerges,
                                     Collection<? extends EntityEnricher<T>> enrichers,
                                     SecurityEventLogProvider auditLogProvider,
                                     AuditLogHelperService auditLogHelperService) {
        this.configurationService = configurationService;
        this.auditLogProvider = auditLogProvider;
        this.auditLogHelperService = auditLogHelperService;
        this.supportedClass = supportedClass;
        this.implementationBeanClass = implementationBeanClass;
        // Default key is the single key wrapped in a list. A null key from singleKeyFunction is
        // dropped by the nonNull filter in apply.
        this.key = t -> Collections.singletonList(singleKeyFunction.apply(t));
        this.modified = modified;
        this.supportMerges = supportMerges;
        this.enrichers = enrichers;
    }

    /**
     * Validation runs over every change before any enrichment or storage call, so one change of
     * the wrong type fails the whole batch with IllegalStateException and nothing is written.
     * Example: changes [update u1, delete d1, update u2] give orderedTypes [update, delete], so u1
     * and u2 are applied together before d1 is deleted.
     */
    @SuppressWarnings("squid:S3516")
    @Override
    public List<FederationChange> apply(List<FederationChange> changes, String incomingAccessServiceId, boolean forceOverride) {
        changes.forEach(this::validateChange);
        // Materializing the list runs the enrichers once per change, and both maps below reuse
        // these results.
        List<Pair<FederationChange, T>> changeWithEntityList = changes.stream().map(this::enrichEntity).toList();
        Map<FederationChangeType, List<T>> entityByType = changeWithEntityList.stream()
                .collect(Collectors.groupingBy(x -> x.getLeft().getChangeType(), Collectors.mapping(Pair::getRight, Collectors.toList())));
        // A change whose key function yields two non-null keys becomes two records sharing the
        // same change and entity; distinct removes records that compare equal.
        Map<FederationChangeType, List<EnrichedFederationChange<T>>> changeByType = changeWithEntityList.stream().
                flatMap(x -> this.key.apply(x.getRight()).stream()
                        .filter(Objects::nonNull)
                        .map(y -> EnrichedFederationChange.<T>builder()
                                .change(x.getLeft())
                                .entity(x.getRight())
                                .key(y)
                                .build())).distinct()
                .collect(Collectors.groupingBy(x -> x.getChange().getChangeType()));
        // Processing order follows the first appearance of each type in the incoming list, not the
        // enum order.
        List<FederationChangeType> orderedTypes = changes.stream().map(FederationChange::getChangeType).distinct().toList();
        return orderedTypes.stream().flatMap(type -> {
            List<EnrichedFederationChange<T>> entitiesFromType = changeByType.getOrDefault(type, List.of());
            // entityByType holds every type in orderedTypes because both come from the same
            // changes, so this lookup always receives a list.
            Map<String, T> dbEntities = findDbEntities(entityByType.get(type));

            switch (type) {
                case syncBaseline, update, add -> {
                    if (forceOverride) {
                        log.debug("Receiving force-override changes from {} on {}", incomingAccessServiceId, getType());
                    }
                    return updateLatest(entitiesFromType, dbEntities, forceOverride).stream();
                }
                case delete -> {
                    return deleteIfNew(entitiesFromType, dbEntities).stream();
                }
                // Any other change type aborts with IllegalStateException; types processed earlier
                // in the stream have already been written by then.
                default -> throw new IllegalStateException("Change type " + type + " is not supported");
            }
        }).toList();
    }

    /**
     * Deletes stored entities only when the delete is newer than the stored copy. Several keys of
     * one entity can each pass the filter, so entities and changes are de-duplicated before
     * deleting and returning.
     */
    private List<FederationChange> deleteIfNew(List<EnrichedFederationChange<T>> changes, Map<String, T> dbEntities) {
        List<EnrichedFederationChange<T>> enrichedFederationChanges = changes.stream()
                .filter(change -> filterDbEntities(dbEntities, change))
                .toList();
        if (log.isDebugEnabled()) {
            log.debug("deleting {} entities of type {}", enrichedFederationChanges.size(), getType().getConfigName());
        }
        enrichedFederationChanges.stream().map(EnrichedFederationChange::getEntity).distinct().forEach(this::deleteEntity);
        return enrichedFederationChanges.stream().map(EnrichedFederationChange::getChange).distinct().toList();
    }

    /**
     * Keeps a delete only when its key is stored and the stored modified time is strictly earlier
     * than the change timestamp. Example: stored 1000 and change 1500 deletes, while stored 1500
     * and change 1500 is skipped.
     */
    private boolean filterDbEntities(Map<String, T> dbEntities, EnrichedFederationChange<T> change) {
        boolean containsKey = dbEntities.containsKey(change.getKey());
        if (!containsKey) {
            log.debug("Entity {} not contained in db", change.getKey());
            return false;
        }
        boolean olderThanChange = modified.apply(dbEntities.get(change.getKey())) < change.getChange().getChangeTimestamp();
        if (!olderThanChange) {
            log.debug("Entity {} timestamp behind db timestamp.", change.getKey());
            return false;
        }
        return true;
    }


    /**
     * Splits records by whether their key is stored: stored ones are updated through applyChanges
     * and the rest are created. The result lists applied updates first, then created changes,
     * which keep one entry per unknown key.
     */
    private List<FederationChange> updateLatest(List<EnrichedFederationChange<T>> changes, Map<String, T> dbEntities, boolean forceOverride) {
        List<DbEntityWithFederationChange<T>> existsChangesList = getDbEntityWithFederationChanges(changes, dbEntities);

        List<DbEntityWithFederationChange<T>> appliedExistsChanges = applyChanges(changes, forceOverride, existsChangesList);
        List<EnrichedFederationChange<T>> nonExistChanges = createNonExistingEntities(changes, dbEntities);
        return Stream.concat(
                        appliedExistsChanges.stream().map(DbEntityWithFederationChange::getChange),
                        nonExistChanges.stream().map(EnrichedFederationChange::getChange)
                )
                .toList();
    }

    /**
     * Chooses one of three update rules. Forced changes skip the modified comparison and drop only
     * changes from too far in the future. With merges supported and partial sync allowed, every
     * stored match goes to the merge path unfiltered. Otherwise an update is kept only if the
     * incoming modified time is strictly greater than the stored one, e.g. 2000 over 1999 but not
     * 2000 over 2000.
     */
    private List<DbEntityWithFederationChange<T>> applyChanges(List<EnrichedFederationChange<T>> changes, boolean forceOverride, List<DbEntityWithFederationChange<T>> existsChangesList) {
        List<DbEntityWithFederationChange<T>> existChanges;
        if (log.isDebugEnabled()) {
            log.debug("Updating {} existing entities of type {}", existsChangesList.size(), getType().getConfigName());
        }

        if (forceOverride) {
            existChanges = existsChangesList.stream()
                    .filter(triple -> this.refuseSyncFromFuture(triple.getChange()))
                    .toList();
            updateExisting(existChanges);
            return existChanges;
        }

        // Not forceOverride changes:
        if (supportMerges && allowPartialEntitySync()) {
            return updateExistingEntitiesWithMerge(changes, existsChangesList);
        }

        existChanges = existsChangesList.stream()
                .filter(change -> {
                    boolean validModified = modified.apply(change.getEntity()) > modified.apply(change.getDbEntity());
                    if (!validModified) {
                        log.debug("applyChanges filter entity {}", change);
                    }
                    return validModified;
                })
                .filter(triple -> this.refuseSyncFromFuture(triple.getChange()))
                .toList();
        updateExisting(existChanges);
        return existChanges;
    }

    /**
     * Matching against the failed list uses equals on the incoming entity, not on the stored copy.
     */
    protected List<DbEntityWithFederationChange<T>> updateExistingEntitiesWithMerge(List<EnrichedFederationChange<T>> changes,
                                                                                    List<DbEntityWithFederationChange<T>> existsChangesList) {
        List<T> failedEntities = updateWithRetry(changes, existsChangesList);
        // keep only the changes whose entities were updated successfully
        return existsChangesList.stream().filter(change -> !failedEntities.contains(change.getEntity())).toList();
    }

    /**
     * Runs the merge once. For entities the subclass reports as failed, it re-reads their stored
     * copies and merges again against the fresh copies, up to UPDATE_ENTITIES_RETRY attempts in
     * total. Retry pairs are rebuilt from the full change list, so only changes whose keys appear
     * in the re-read map are merged again. The result is empty on success, otherwise it holds the
     * failures of the last attempt.
     */
    private List<T> updateWithRetry(List<EnrichedFederationChange<T>> changes,
                                    List<DbEntityWithFederationChange<T>> existsChangesList) {
        List<T> failedEntities = updateExistingWithMerge(existsChangesList);
        if (failedEntities.isEmpty()) {
            return failedEntities;
        }
        // Retry only failed entities with updated entities from DB
        for (int i = 1; i < UPDATE_ENTITIES_RETRY; i++) {
            Map<String, T> failedToUpdateDbEntities = findDbEntities(failedEntities);
            log.debug("Retry number - {}, Retrying update of - {}", i, failedToUpdateDbEntities);
            List<DbEntityWithFederationChange<T>> retryChanges = getDbEntityWithFederationChanges(changes, failedToUpdateDbEntities);
            failedEntities = updateExistingWithMerge(retryChanges);
            if (failedEntities.isEmpty()) {
                return Collections.emptyList();
            }
        }
        log.warn("Failed to update the following entities - {}", failedEntities);
        return failedEntities;
    }

    /**
     * Pairs each record whose key is stored with that stored entity. A record whose key is missing
     * is dropped here and handled by createNonExistingEntities instead.
     */
    private List<DbEntityWithFederationChange<T>> getDbEntityWithFederationChanges(List<EnrichedFederationChange<T>> changes, Map<String, T> dbEntities) {
        return changes.stream()
                .filter(change -> dbEntities.containsKey(change.getKey()))
                .map(change -> DbEntityWithFederationChange.<T>builder()
                        .change(change.getChange())
                        .entity(change.getEntity())
                        .dbEntity(dbEntities.get(change.getKey()))
                        .build())
                .distinct()
                .toList();
    }

    /**
     * Entities are de-duplicated before creation, so an entity with several unknown keys is
     * created once, yet the returned list keeps one change per such key. dbEntities is passed
     * through unchanged to createNotExisting.
     */
    private List<EnrichedFederationChange<T>> createNonExistingEntities(List<EnrichedFederationChange<T>> changes, Map<String, T> dbEntities) {
        List<EnrichedFederationChange<T>> nonExistChanges = changes.stream()
                .filter(triple -> !dbEntities.containsKey(triple.getKey()))
                .filter(triple -> this.refuseSyncFromFuture(triple.getChange()))
                .toList();
        List<T> notExistEntities = nonExistChanges.stream().map(EnrichedFederationChange::getEntity).distinct().toList();
        if (log.isDebugEnabled()) {
            log.debug("Creating {} new entities, of type {}", nonExistChanges.size(), this.getType().getConfigName());
        }
        createNotExisting(notExistEntities, dbEntities);
        return nonExistChanges;
    }

    /**
     * Returns true when the change may be applied, and false when its timestamp lies more than the
     * configured maximum ahead of this server's clock; the limit is read on each call. Example:
     * clock 10000 and maximum 5000 accept a change at 15000 and skip one at 15001.
     */
    private boolean refuseSyncFromFuture(FederationChange change) {
        int maximumFutureTimeDiffMillis = this.configurationService.getConfiguration().getFederation()
                .getOutbound()
                .getMaximumFutureTimeDiffMillis();
        if (change.getChangeTimestamp() > (ClockUtils.epochMillis() + maximumFutureTimeDiffMillis)) {
            log.warn(
                    "Deliberately skipped an event of {} {} from source server time {}, while this server time is {}. Configured maximum allowed milliseconds difference is {}.",
                    change.getChangeType(),
                    change.getEntityType(),
                    Instant.ofEpochMilli(change.getChangeTimestamp()),
                    Instant.ofEpochMilli(ClockUtils.epochMillis()),
                    maximumFutureTimeDiffMillis
            );
            return false;
        }
        return true;
    }

    /**
     * Writes the audit entry of an applied change. A deletion is logged with the removed entity as
     * its data, as local deletions are. Diffs are taken only when both sides are known.
     *
     * @param entity    the entity after the change
     * @param oldEntity the entity before the change
     */
    protected void logChange(SecurityEntityType entityType, SecurityChangeType changeType, T entity, T oldEntity) {
        T data = changeType == SecurityChangeType.delete ? oldEntity : entity;
        // When either side is null, as in a creation with no old entity, the diff list is empty
        // rather than null.
        List<DataDiff<?>> diffs = entity == null || oldEntity == null ? List.of() : DiffUtils.getDataDiff(oldEntity, entity);
        auditLogProvider.logFederatedChange(new SecurityChange(entityType, changeType, oldEntity, data, diffs));
    }

    /**
     * Removes one stored entity; it is called once per distinct entity that passed the timestamp
     * check in deleteIfNew.
     */
    protected abstract void deleteEntity(T entity);

    /**
     * Stores entities whose keys were not found, receiving each entity once, already filtered for
     * future timestamps.
     */
    protected abstract void createNotExisting(List<T> notExistEntities, Map<String, T> dbEntities);

    /**
     * Writes incoming entities over stored ones; each element carries the incoming entity, its
     * stored copy and the change.
     */
    protected abstract void updateExisting(List<DbEntityWithFederationChange<T>> existEntities);

    /**
     * Merges incoming entities into stored ones and returns those that could not be updated; an
     * empty list means all succeeded and ends the retries.
     */
    protected abstract List<T> updateExistingWithMerge(List<DbEntityWithFederationChange<T>> existEntities);

    /**
     * The returned map must be keyed by the same strings the key function produces, otherwise
     * every change is treated as new and sent to createNotExisting.
     */
    protected abstract Map<String, T> findDbEntities(List<T> entities);

    @Override
    public List<FederationChange> findAllEntities() {
        // Every stored entity is wrapped as a syncBaseline change, which apply handles like an add
        // or update.
        return findAll().stream()
                .map(entity -> new FederationChange(getType(), FederationChangeType.syncBaseline, entity))
                .toList();
    }

    /**
     * The cursor is null when getEntitiesBatch receives a null cursor, because the cast passes
     * null through.
     */
    protected abstract Collection<T> getBatch(T cursor, Long limit, boolean descendingOrder);

    /**
     * Collects the entities after the cursor: those that follow the first entity named like the cursor in the
     * cursor's project, then those of the later projects, until the batch holds limit entities. If no entity of the
     * cursor's project has the cursor's name, the batch is empty.
     */
    protected static <E> List<E> collectAfterCursor(String cursorProjectKey, String cursorName,
            Supplier<List<String>> projectKeys, Function<String, List<E>> entitiesOfProject,
            Function<E, String> nameOf, Long limit) {
        List<E> batch = new ArrayList<>();
        boolean foundCursor = false;
        // Example: cursor project A holding [a1, a2, a3], cursor a1, limit 3, and a later project
        // B holding [b1, b2] give [a2, a3, b1]; the cursor entity itself is never added.
        for (E entity : entitiesOfProject.apply(cursorProjectKey)) {
            if (!foundCursor) {
                foundCursor = nameOf.apply(entity).equals(cursorName);
                continue;
            }
            batch.add(entity);
            // A null limit means no limit, and because the check follows each add, a positive
            // limit is never exceeded.
            if (limit != null && batch.size() >= limit) {
                return batch;
            }
        }
        // Without a match nothing was added, so the empty batch is returned and projectKeys is
        // never queried.
        if (!foundCursor) {
            return batch;
        }
        return addFromLaterProjects(batch, projectKeys.get(), cursorProjectKey, entitiesOfProject, limit);
    }

    /**
     * Adds the entities of the projects after the cursor's project, in project order, until the batch holds
     * limit entities. A cursor project that is no longer listed adds nothing.
     */
    protected static <E> List<E> addFromLaterProjects(List<E> batch, List<String> projectKeys, String cursorProjectKey,
            Function<String, List<E>> entitiesOfProject, Long limit) {
        // Projects are ordered by their position in projectKeys, found with String equality
        // through indexOf.
        int cursorProjectIndex = projectKeys.indexOf(cursorProjectKey);
        if (cursorProjectIndex < 0) {
            return batch;
        }
        // Only projects after the cursor's project are read, since the caller has already walked
        // the cursor's own project.
        for (String projectKey : projectKeys.subList(cursorProjectIndex + 1, projectKeys.size())) {
            for (E entity : entitiesOfProject.apply(projectKey)) {
                batch.add(entity);
                if (limit != null && batch.size() >= limit) {
                    return batch;
                }
            }
        }
        return batch;
    }

    @Override
    public List<FederationChange> getEntitiesBatch(SecurityEntity cursor, Long limit, boolean descendingOrder) {
        // The cast throws ClassCastException for a cursor of another implementation class.
        return getBatch(implementationBeanClass.cast(cursor), limit, descendingOrder).stream()
                .map(entity -> new FederationChange(getType(), FederationChangeType.syncBaseline, entity)).toList();
    }

    @Override
    public Class<? extends SecurityEntity> getImplementationBeanClass() {
        return implementationBeanClass;
    }

    protected abstract Collection<T> findAll();

    /**
     * The check is against the interface type, so any implementation of T passes.
     */
    private void validateChange(FederationChange change) {
        if (!supportedClass.isInstance(change.getData())) {
            throw new IllegalStateException("Entity must be of type " + supportedClass.getName() + ". Received: " + change.getData().getClass().getName());
        }
    }

    private Pair<FederationChange, T> enrichEntity(FederationChange change) {
        // The unchecked cast relies on apply having validated every change first.
        T entity = (T) change.getData();
        for (EntityEnricher<T> enricher : enrichers) {
            entity = enricher.enrich(entity);
        }
        return Pair.of(change, entity);
    }

    /**
     * The new key function must stay consistent with the keys findDbEntities returns.
     */
    public void setKey(Function<T, List<String>> key) {
        this.key = key;
    }

    private boolean allowPartialEntitySync() {
        // Read from configuration on every call rather than cached.
        return this.configurationService.getConfiguration().getFederation()
                .getInbound()
                .getAllowPartialEntitySync();
    }
}
