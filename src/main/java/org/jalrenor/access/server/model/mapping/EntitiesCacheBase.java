package org.jalrenor.access.server.model.mapping;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.ImportStartEvent;
import org.jalrenor.access.server.model.mapping.event.InvalidateCaches;
import org.jalrenor.access.server.model.mapping.event.PostDeleteProcessEvent;
import org.jalrenor.access.server.model.mapping.event.PostImportEntityEvent;
import org.jalrenor.access.server.model.mapping.event.PreFindAllQuery;
import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.common.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;

/**
 * Two-way name/id cache for one entity type, filled from findAll() or the queryBy* lookups. While
 * an import runs, only the importing thread sees the real caches.
 */
public abstract class EntitiesCacheBase<T> {

    private static final Logger log = LoggerFactory.getLogger(EntitiesCacheBase.class);
    private final Cache<String, Long> nameToId;
    private final Cache<Long, String> idToName;
    private final ApplicationEventPublisher eventPublisher;

    // Dummy caches to avoid mixing imported and new data
    private final Cache<String, Long> dummyNameToId;
    private final Cache<Long, String> dummyIdToName;

    // While false, other threads get the dummy caches
    private final AtomicBoolean enabled = new AtomicBoolean();

    // Held by the importing thread for the duration of an import
    private final ReentrantLock importLock = new ReentrantLock();

    EntitiesCacheBase(ApplicationEventPublisher eventPublisher) {
        // Entries expire five minutes after being written, so a mapping that no event invalidated
        // still ages out.
        this.nameToId = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).build();
        this.idToName = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).build();
        this.eventPublisher = eventPublisher;
        // Dummy caches keep at most one entry, so lookups during an import mostly miss and go to
        // the database.
        this.dummyNameToId = CacheBuilder.newBuilder().maximumSize(1).build();
        this.dummyIdToName = CacheBuilder.newBuilder().maximumSize(1).build();
    }

    // Invalidate and refill caches after an entity import
    @EventListener(PostImportEntityEvent.class)
    public void invalidateCaches(PostImportEntityEvent event) {
        // A null entity type means every cache reacts, not only the matching one.
        if (event.getEntityType() == null || getPostUpdateEventKey().equals(event.getEntityType())) {
            invalidateCaches();
            prefetch(null);
        }
    }

    // Disable caches to avoid mixing imported and new data
    @EventListener(ImportStartEvent.class)
    public void importStartEvent(ImportStartEvent event) {
        log.info("Disable {} cache before import", getPostUpdateEventKey());
        // Lock first, so the importing thread still reaches the real caches when setCacheEnabled
        // clears them. ImportEndEvent must arrive on the same thread, or unlock() throws
        // IllegalMonitorStateException.
        importLock.lock();
        setCacheEnabled(false);
    }

    // Enable caches after import has finished
    @EventListener(ImportEndEvent.class)
    public void importEndEvent(ImportEndEvent event) {
        // Enable before unlocking, so the lock never drops while other threads would still see the
        // dummy caches.
        setCacheEnabled(true);
        importLock.unlock();
        log.info("Enabled {} cache after import", getPostUpdateEventKey());
    }

    private void setCacheEnabled(boolean enabled) {
        this.enabled.set(enabled);
        // Invalidation goes through getNameToId()/getIdToName(). On the lock-holding thread these
        // are the real caches, so disabling also empties them.
        invalidateCaches();
    }

    // Prefetch all entities into the caches
    @EventListener(PreFindAllQuery.class)
    public void prefetch(PreFindAllQuery event) {
        try {
            List<T> all = findAll();
            // Collectors.toMap throws IllegalStateException if two entities share a name or an id.
            // Only SQLException is caught here.
            getNameToId().putAll(all.stream().collect(Collectors.toMap(this::getName, this::getId)));
            getIdToName().putAll(all.stream().collect(Collectors.toMap(this::getId, this::getName)));
        } catch (SQLException e) {
            // The failure is swallowed; the caches stay empty and refill through the reload
            // methods.
            log.debug("Error prefetching groups after import", e);
        }
    }

    // Invalidate caches on global invalidating event
    @EventListener(InvalidateCaches.class)
    public void invalidateCaches() {
        getNameToId().invalidateAll();
        getIdToName().invalidateAll();
    }

    @EventListener(PostDeleteProcessEvent.class)
    public void postUpdateProcess(PostDeleteProcessEvent event) {
        // The local entry is dropped first, then a SyncChange tells other nodes to do the same. A
        // null HA key skips the broadcast.
        invalidateKey(event);
        SyncChangeType keyForHA = getPostUpdateEventKeyForHA();
        if (keyForHA != null) {
            eventPublisher.publishEvent(new SyncChange(keyForHA, ClockUtils.epochMillis(), event.getName()));
        }
    }

    public void invalidateKey(PostDeleteProcessEvent event) {
        // Invalidate only specific key
        if (event.getEntityType() == null || getPostUpdateEventKey().equals(event.getEntityType())) {
            // The id is needed to remove the reverse entry. If the name is not cached, id-to-name
            // entries holding that name are found and removed by value.
            Long id = getNameToId().getIfPresent(event.getName());
            if (id != null) {
                getNameToId().invalidate(event.getName());
                getIdToName().invalidate(id);
            } else {
                getIdToName().asMap().values().removeIf(event.getName()::equals);
            }
        }
    }

    protected abstract Long getId(T entity);

    protected abstract String getName(T entity);

    protected abstract List<T> findAll() throws SQLException;

    protected abstract String getPostUpdateEventKey();

    protected abstract SyncChangeType getPostUpdateEventKeyForHA();

    protected abstract Map<String, Long> queryByNames(List<String> names) throws SQLException;

    protected abstract Map<Long, String> queryByIds(List<Long> names) throws SQLException;

    /**
     * Only names absent from the cache are queried. Names the query does not return get no entry
     * and stay missing.
     */
    public void reloadMissingNames(List<String> names) {
        try {
            // Data is reloaded in two cases: when it's missing from cache, or cache upload passed the expiration date
            List<String> toQuery = names
                    .stream()
                    .filter(name -> getNameToId().getIfPresent(name) == null)
                    .collect(Collectors.toList());
            getNameToId().putAll(queryByNames(toQuery));
        } catch (SQLException e) {
            throw new AccessStorageException("Couldn't reload data to cache by names", e);
        }
    }

    public void reloadMissingIds(List<Long> names) {
        try {
            // Data is reloaded in two cases: when it's missing from cache, or cache upload passed the expiration date
            List<Long> toQuery = names
                    .stream()
                    .filter(name -> getIdToName().getIfPresent(name) == null)
                    .collect(Collectors.toList());
            getIdToName().putAll(queryByIds(toQuery));
        } catch (SQLException e) {
            throw new AccessStorageException("Couldn't reload data to cache by ids", e);
        }
    }

    public Cache<String, Long> getNameToId() {
        // Use dummy caches while the data import is still in progress
        return (enabled.get() || importLock.isHeldByCurrentThread()) ? nameToId : dummyNameToId;
    }

    public Cache<Long, String> getIdToName() {
        // Use dummy caches while the data import is still in progress
        return (enabled.get() || importLock.isHeldByCurrentThread()) ? idToName : dummyIdToName;
    }

    /**
     * On a miss, fetch is called. An empty Optional raises MissingException, which the cache wraps
     * in ExecutionException, and nothing is stored for the key.
     */
    public static <K, V> V getWithFallbackOrThrow(Cache<K, V> cache, K key, Callable<Optional<V>> fetch) throws ExecutionException {
        return cache.get(key, () -> fetch.call().orElseThrow(() -> new MissingException(key + "")));
    }

    private static class MissingException extends Exception {
        MissingException(String message) {
            super("Error while converting action: " + message);
        }
    }

    public static Optional<Long> optionalLongToOptional(OptionalLong optionalLong) {
        if (optionalLong.isPresent()) {
            return Optional.of(optionalLong.getAsLong());
        }
        return Optional.empty();
    }
}
