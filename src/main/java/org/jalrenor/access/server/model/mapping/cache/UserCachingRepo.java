/*
 * Caches username to user id, and user id back to username, in one two-way cache whose loaders
 * below read through AccessUsersDao. Lookups by a single name or id, or by collections of them, go
 * straight to that cache. Spring application events keep it current: a users import or
 * stale-status recovery clears it, and a user delete drops that username. Import start and end
 * events set and remove a per-thread caching limit on it. Single and batch loaders wrap
 * SQLException in AccessStorageException, while the whole-table loaders log it and return an empty
 * map.
 */
package org.jalrenor.access.server.model.mapping.cache;

import java.sql.SQLException;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessSystemConfigurationImpl;
import org.jalrenor.access.server.db.dao.AccessUsersDao;
import org.jalrenor.access.server.db.entity.DbUser;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.ImportStartEvent;
import org.jalrenor.access.server.model.mapping.event.PostDeleteProcessEvent;
import org.jalrenor.access.server.model.mapping.event.PostImportEntityEvent;
import org.jalrenor.access.server.model.mapping.event.PreFindAllQuery;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionMetricsService;
import org.jalrenor.common.cache.models.CacheConverters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class UserCachingRepo {
    private static final Logger log = LoggerFactory.getLogger(UserCachingRepo.class);

    public static final String USER_CACHE_NAME = "userCache";

    private final AccessUsersDao usersRepo;
    private final BiDirectionalCache<String, Long> nameIdCache;

    @Autowired
    UserCachingRepo(
            MultiTenantService multiTenantService,
            FeatureAdoptionMetricsService featureAdoptionMetricsService,
            AccessUsersDao usersRepo,
            AccessSystemConfigurationImpl config
    ) {
        this.usersRepo = usersRepo;
        // Ids are stored as their toString text and read back with Long.parseLong, so 42L
        // round-trips as "42".
        CacheConverters<String, Long> cacheConverters = getCacheConverters(Long::parseLong);
        var invertedCacheConverters = CacheConverters.<Long, String>builder()
                .keyToStringConverter(Object::toString)
                .valueToStringConverter(Function.identity())
                .stringToValueConverter(Function.identity())
                .build();
        // Loader order: single name, single id, batch names, batch ids, full name-to-id table,
        // full id-to-name table, followed by the cache name, a supplier returning 300 seconds and
        // the converters.
        this.nameIdCache = new BiDirectionalCache<>(
                multiTenantService,
                featureAdoptionMetricsService,
                config,
                this::fetchUserIdByUsername,
                this::fetchUsernameById,
                this::fetchUserIds,
                this::fetchUsernames,
                this::fetchAllUsers,
                this::fetchAllUsersByIds,
                USER_CACHE_NAME,
                () -> Duration.ofMinutes(5).toSeconds(),
                cacheConverters,
                invertedCacheConverters
        );
    }

    private static <K, V> CacheConverters<K, V> getCacheConverters(Function<String, V> toValueFunction) {
        return CacheConverters.<K, V>builder()
                .keyToStringConverter(Object::toString)
                .valueToStringConverter(Object::toString)
                .stringToValueConverter(toValueFunction)
                .build();
    }

    @EventListener(PostImportEntityEvent.class)
    public void onPostImportEvent(PostImportEntityEvent event) {
        // The listener receives every import event, and only the "users" entity type clears the
        // cache.
        if ("users".equals(event.getEntityType())) {
            log.debug("Received post import event for entity type '{}'", event.getEntityType());
            nameIdCache.invalidateAll();
        }
    }

    @EventListener(PostDeleteProcessEvent.class)
    public void invalidateKey(PostDeleteProcessEvent event) {
        if ("users".equals(event.getEntityType())) {
            // Only the deleted username's entry is invalidated, by exact name and without logging.
            nameIdCache.invalidate(event.getName());
        }
    }

    @EventListener(ImportStartEvent.class)
    public void onImportStartEvent() {
        // Paired with onImportEndEvent, which calls removeCachingLimit on the same cache.
        nameIdCache.limitCachingToCurrentThread();
    }

    @EventListener(ImportEndEvent.class)
    public void onImportEndEvent() {
        nameIdCache.removeCachingLimit(getClass());
    }

    public Optional<Long> getUserIdByName(String username) {
        return nameIdCache.value(username);
    }

    public Optional<String> getUsernameById(long userId) {
        return nameIdCache.invertedValue(userId);
    }

    @EventListener(PreFindAllQuery.class)
    public void prefetch() {
        nameIdCache.prefetch();
    }

    @EventListener(RecoverFromStaleStatusEvent.class)
    public void recoverFromStaleStatus() {
        invalidateAll();
    }

    /**
     * Returns one entry per username looked up, with an empty Optional where no user matches.
     */
    public Map<String, Optional<Long>> getUserIdsByNames(Collection<String> usernames) {
        return nameIdCache.getValues(usernames);
    }

    public Map<Long, Optional<String>> getUsernamesByIds(Collection<Long> ids) {
        return nameIdCache.getInvertedValues(ids);
    }

    /**
     * Loads the whole user row and keeps only its id; null when the username is unknown.
     */
    private Long fetchUserIdByUsername(String username) {
        try {
            return usersRepo.findUserByUsername(username).map(DbUser::getId).orElse(null);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not fetch user: '" + username + "'", e);
        }
    }

    private Map<String, Long> fetchUserIds(List<String> usernames) {
        try {
            List<DbUser> fetchedUsers = usersRepo.findUsersByUsernames(usernames);
            // Collectors.toMap throws IllegalStateException if the DAO returns two users with the
            // same username.
            return fetchedUsers.stream().collect(Collectors.toMap(DbUser::getUsername, DbUser::getId));
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to fetch users", e);
        }
    }

    private Map<Long, String> fetchUsernames(List<Long> ids) {
        try {
            // Duplicate ids are removed with a HashSet before the query; the result is keyed by
            // id.
            List<Pair<Long, String>> idsAndNames = usersRepo.findUsersNamesByIds(new HashSet<>(ids));
            return idsAndNames.stream().collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to fetch users", e);
        }
    }

    /**
     * Null signals that no user has this id.
     */
    private String fetchUsernameById(long userId) {
        try {
            return usersRepo.findUsernameById(userId).orElse(null);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not fetch user by id '" + userId + "'", e);
        }
    }

    /**
     * Whole-table loaders swallow a database error after logging it and return an empty map.
     */
    private Map<String, Long> fetchAllUsers() {
        try {
            return usersRepo.getAllUsersNameToIdMapping();
        } catch (SQLException e) {
            log.error("Could not pre-fetch all users", e);
            return Collections.emptyMap();
        }
    }

    private Map<Long, String> fetchAllUsersByIds() {
        try {
            return usersRepo.getAllUsersIdToNameMapping();
        } catch (SQLException e) {
            log.error("Could not pre-fetch all users", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Also used by recoverFromStaleStatus to clear both directions of the cache.
     */
    void invalidateAll() {
        nameIdCache.invalidateAll();
    }

    /**
     * Package-private size checks for the forward and inverted sides of the cache.
     */
    long usernameToIdCacheSize() {
        return nameIdCache.getCacheSize();
    }

    long idToUsernameCacheSize() {
        return nameIdCache.getInvertedCacheSize();
    }
}
