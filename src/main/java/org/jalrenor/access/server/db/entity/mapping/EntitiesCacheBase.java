package org.jalrenor.access.server.db.entity.mapping;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jalrenor.access.server.db.entity.mapping.event.InvalidateCaches;
import org.jalrenor.access.server.db.entity.mapping.event.PostImportProcessEvent;
import org.jalrenor.access.server.db.entity.mapping.event.PostUpdateProcessEvent;
import org.jalrenor.access.server.db.entity.mapping.event.PreFindAllQuery;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;

/**
 * Caching service managing entities and persisting them inside the cache.
 *
 *
 */
public abstract class EntitiesCacheBase<T> {
    private static final Logger log = LoggerFactory.getLogger(EntitiesCacheBase.class);

    /**
     * Both directions expire five minutes after each write, so entries that are not invalidated by
     * events are refreshed from the database within that time.
     */
    private Cache<String, Long> nameToId = CacheBuilder.newBuilder().
            expireAfterWrite(5, TimeUnit.MINUTES).
            build();

    private Cache<Long, String> idToName = CacheBuilder.newBuilder().
            expireAfterWrite(5, TimeUnit.MINUTES).
            build();

    /**
     * Invalidates the cache in case no entity type is given (type = null)
     * or in case the update was of given key
     *
     */
    @EventListener(PostImportProcessEvent.class)
    public void invalidateCaches(PostImportProcessEvent event) {
        // A null entity type applies to every cache, so a full import clears and reloads users and
        // groups alike.
        if (event.getEntityType() == null || getPostUpdateEventKey().equals(event.getEntityType())) {
            invalidateCaches();
            prefetch(null);
        }
    }

    protected abstract String getPostUpdateEventKey();

    /**
     * prefetch all entities from db
     * in case db query goes wrong nothing is cached
     *
     */
    @EventListener(PreFindAllQuery.class)
    public void prefetch(PreFindAllQuery event){
        try {
            List<T> all = findAll();
            // Collectors.toMap throws IllegalStateException on a duplicate name or id, and only
            // SQLException is caught here, so that failure reaches the caller.
            nameToId.putAll(all.stream().collect(Collectors.toMap(this::getName, this::getId)));
            idToName.putAll(all.stream().collect(Collectors.toMap(this::getId, this::getName)));
        } catch (SQLException e) {
            log.debug("Error prefetching groups after import", e );
        }
    }

    protected abstract Long getId(T entity);
    protected abstract String getName(T entity);
    protected abstract List<T> findAll() throws SQLException;

    /**
     * Invalidate all cache entries
     *
     */
    @EventListener(InvalidateCaches.class)
    public void invalidateCaches() {
        nameToId.invalidateAll();
        idToName.invalidateAll();
    }

    /**
     * Invalidates a single key in case it's key is given
     */
    @EventListener(PostUpdateProcessEvent.class)
    public void invalidateKey(PostUpdateProcessEvent event) {
        if (event.getEntityType() == null || getPostUpdateEventKey().equals(event.getEntityType())) {
            // The id is read from nameToId before anything is invalidated; reverse entries still
            // holding the name are also removed when the name is no longer cached.
            Long id = nameToId.getIfPresent(event.getName());
            if(id != null) {
                nameToId.invalidate(event.getName());
                idToName.invalidate(id);
            }
            idToName.asMap().values().removeIf(name -> name.equals(event.getName()));
        }
    }

    public Cache<String, Long> getNameToId() {
        return nameToId;
    }

    public Cache<Long, String> getIdToName() {
        return idToName;
    }


    protected abstract Map<String, Long> queryByNames(List<String> names) throws SQLException;
    protected abstract Map<Long, String> queryByIds(List<Long> ids) throws SQLException;

    /**
     * Only names not already cached are queried. Names the database does not know are not cached,
     * so they are queried again on every call.
     */
    public void reloadMissingNames(List<String> names) {
        try {
            List<String> toQuery = names.stream().filter(name -> nameToId.getIfPresent(name) == null).collect(Collectors.toList());
            nameToId.putAll(queryByNames(toQuery));
        } catch (SQLException e) {
            // The checked SQLException is rethrown unchecked, so callers, unlike prefetch, see the
            // failure.
            throw new AccessStorageException("Couldn't reload data to cache by names", e);
        }
    }

    public void reloadMissingIds(List<Long> names) {
        try {
            List<Long> toQuery = names.stream().filter(name -> idToName.getIfPresent(name) == null).collect(Collectors.toList());
            idToName.putAll(queryByIds(toQuery));
        } catch (SQLException e) {
            throw new AccessStorageException("Couldn't reload data to cache by ids", e);
        }
    }
}
