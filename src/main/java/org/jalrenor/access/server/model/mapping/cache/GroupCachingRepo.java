/*
 * Keeps three two-way caches for groups: exact name to id, lower-cased name to id, and group DN to
 * id. The constructor builds each cache from the private fetch methods below, which read through
 * AccessGroupsDao or GroupCustomDataDao. Public lookups read these caches, and the DN and
 * lowercase-fallback lookups chain two of them. Spring application events drive invalidation: a
 * group import or stale-status recovery clears all three caches, and a group delete drops that
 * name and clears the DN cache. Single and batch loaders wrap SQLException in
 * AccessStorageException, while whole-table loaders log it and return an empty map.
 */
package org.jalrenor.access.server.model.mapping.cache;

import jakarta.annotation.Nonnull;

import java.sql.SQLException;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessSystemConfigurationImpl;
import org.jalrenor.access.server.db.dao.AccessGroupsDao;
import org.jalrenor.access.server.db.dao.GroupCustomDataDao;
import org.jalrenor.access.server.db.entity.DbCustomDataEntry;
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
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class GroupCachingRepo {

    private static final Logger log = LoggerFactory.getLogger(GroupCachingRepo.class);

    public static final String GROUP_CACHE_NAME = "groupCache";
    public static final String GROUP_CACHE_LOWERCASE_NAME = "groupCacheLowercased";
    public static final String GROUP_CACHE_DN = "groupDnCache";
    /**
     * Custom-data property key under which a group's DN is stored; the single and batch DN loaders
     * below filter or query by it.
     */
    public static final String GROUP_DN_CUSTOM_DATA_KEY = "groupDn";

    private final AccessGroupsDao groupsDao;
    private final GroupCustomDataDao groupCustomDataDao;

    /**
     * Exact group name to id, plus the inverted id-to-name side that getGroupNameById and
     * getGroupNamesByIds read.
     */
    private final BiDirectionalCache<String, Long> nameIdCache;
    private final BiDirectionalCache<String, Long> lowercaseNameIdCache;
    /**
     * Keyed by group DN; the single-key loader lower-cases the DN before querying.
     */
    private final BiDirectionalCache<String, Long> groupDnToIdCache;

    GroupCachingRepo(
            MultiTenantService multiTenantService,
            FeatureAdoptionMetricsService featureAdoptionMetricsService,
            AccessGroupsDao groupsRepo,
            GroupCustomDataDao groupCustomDataDao,
            AccessSystemConfigurationImpl config
    ) {
        this.groupsDao = groupsRepo;
        this.groupCustomDataDao = groupCustomDataDao;
        // Forward converters: keys are written with toString and ids with toString, then read back
        // with Long.parseLong, so id 42 is stored as "42" and restored as 42L.
        CacheConverters<String, Long> cacheConverters = getCacheConverters(Long::parseLong);
        // Inverted converters for id-to-name entries: the Long key is written with toString and
        // the String value is kept unchanged both ways.
        var invertedCacheConverters = CacheConverters.<Long, String>builder()
                .keyToStringConverter(Object::toString)
                .valueToStringConverter(Function.identity())
                .stringToValueConverter(Function.identity())
                .build();
        // Arguments after config, in order: single-key loader, single inverted loader, batch
        // loader, batch inverted loader, full forward table, full inverted table, then the cache
        // name, a supplier returning 300 seconds and the two converter sets.
        this.nameIdCache = new BiDirectionalCache<>(
                multiTenantService,
                featureAdoptionMetricsService,
                config,
                this::fetchGroupIdByGroupName,
                this::fetchGroupNameById,
                this::fetchGroupIds,
                this::fetchGroupNames,
                this::fetchAllGroups,
                this::fetchAllGroupsById,
                GROUP_CACHE_NAME,
                () -> Duration.ofMinutes(5).toSeconds(),
                cacheConverters,
                invertedCacheConverters
        );
        // Its batch inverted loader, fetchGroupLowercasedNames, reads nameIdCache, so nameIdCache
        // must already be assigned when this cache calls it.
        this.lowercaseNameIdCache = new BiDirectionalCache<>(
                multiTenantService,
                featureAdoptionMetricsService,
                config,
                this::fetchGroupIdByLowercasedName,
                this::fetchGroupLowerNameById,
                this::fetchGroupIdsByLowercasedNames,
                this::fetchGroupLowercasedNames,
                this::fetchAllLowercasedGroups,
                this::fetchAllLowercasedGroupsById,
                GROUP_CACHE_LOWERCASE_NAME,
                () -> Duration.ofMinutes(5).toSeconds(),
                cacheConverters,
                invertedCacheConverters
        );
        this.groupDnToIdCache = new BiDirectionalCache<>(
                multiTenantService,
                featureAdoptionMetricsService,
                config,
                this::fetchGroupIdByLowerCasedGroupDn,
                this::fetchGroupDnByGroupID,
                this::fetchGroupIdsByGroupDns,
                this::fetchManyGroupDnById,
                this::fetchAllGroupIdByDn,
                this::fetchAllGroupDnByIdInverted,
                GROUP_CACHE_DN,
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
        // Every PostImportEntityEvent reaches this listener, so events of any other entity type
        // are ignored.
        if ("groups".equals(event.getEntityType())) {
            log.debug("Received post import event for entity type '{}'", event.getEntityType());
            nameIdCache.invalidateAll();
            lowercaseNameIdCache.invalidateAll();
            groupDnToIdCache.invalidateAll();
        }
    }

    @EventListener(PostDeleteProcessEvent.class)
    public void invalidateKey(PostDeleteProcessEvent event) {
        if ("groups".equals(event.getEntityType())) {
            log.debug("Received post delete event for entity type '{}'", event.getEntityType());
            String groupName = event.getName();
            // The two name caches drop this name; the DN cache is cleared whole, as the group's DN is not known here.
            nameIdCache.invalidate(groupName);
            // Uses the default-locale toLowerCase(), unlike the Locale.ROOT lower-casing used for
            // DN lookups.
            lowercaseNameIdCache.invalidate(groupName.toLowerCase());
            groupDnToIdCache.invalidateAll();
        }
    }

    @EventListener(ImportStartEvent.class)
    public void onImportStartEvent() {
        // All three caches get the same call here, and onImportEndEvent calls removeCachingLimit
        // on the same three, so start and end events are handled as a pair.
        nameIdCache.limitCachingToCurrentThread();
        lowercaseNameIdCache.limitCachingToCurrentThread();
        groupDnToIdCache.limitCachingToCurrentThread();
    }

    @EventListener(ImportEndEvent.class)
    public void onImportEndEvent() {
        nameIdCache.removeCachingLimit(getClass());
        lowercaseNameIdCache.removeCachingLimit(getClass());
        groupDnToIdCache.removeCachingLimit(getClass());
    }

    public Optional<Long> getGroupIdByName(String groupName) {
        return nameIdCache.value(groupName);
    }


    public Optional<String> getGroupNameById(long groupId) {
        return nameIdCache.invertedValue(groupId);
    }

    @Nonnull
    public Map<String, Optional<Long>> getGroupIdsByNames(Collection<String> groupNames) {
        return nameIdCache.getValues(groupNames);
    }

    /**
     * DNs resolve to ids, and ids that fail to resolve are dropped; those ids then resolve to
     * names, again dropping any missing ones. For example, three DNs of which one is unknown yield
     * at most two names, so the result can be shorter than the input and need not follow its
     * order.
     */
    public List<String> getGroupsNamesByGroupDns(List<String> groupDns) {
        var ids = groupDnToIdCache.getValues(groupDns).values()
                .stream()
                .flatMap(Optional::stream)
                .toList();

        return nameIdCache.getInvertedValues(ids)
                .values()
                .stream()
                .flatMap(Optional::stream)
                .toList();
    }


    @Nonnull
    public Map<String, Optional<Long>> getGroupIdsByNamesWithLowercaseFallback(Collection<String> groupNames) {
        Map<String, Optional<Long>> groupIdsByNames = getGroupIdsByNames(groupNames);
        // A name counts as missing when the exact lookup has no entry for it or has an empty
        // Optional.
        var missing = groupNames.stream()
                .filter(groupName -> !(groupIdsByNames.containsKey(groupName) && groupIdsByNames.get(groupName).isPresent()))
                .toList();

        // The missing names are passed to the lowercase cache as given; unresolved ones and nulls
        // are dropped, leaving only found ids.
        var groupIds = lowercaseNameIdCache.getValues(missing)
                .values()
                .stream()
                .flatMap(Optional::stream)
                .filter(Objects::nonNull)
                .toList();

        // Each found id is mapped back to its stored name, which becomes a new key. For input
        // "Admins" that only matches id 7 named "ADMINS", the map gains "ADMINS" -> 7 while the
        // "Admins" entry keeps its empty value.
        getGroupNamesByIds(groupIds)
                .entrySet()
                .stream()
                .filter(e -> e.getValue().isPresent())
                .forEach(e -> groupIdsByNames.put(e.getValue().get(), Optional.of(e.getKey())));

        return groupIdsByNames;
    }


    @Nonnull
    public Map<Long, Optional<String>> getGroupNamesByIds(Collection<Long> groupIds) {
        return nameIdCache.getInvertedValues(groupIds);
    }

    /**
     * Returns null when no group has this name, so the cache sees no value for the key.
     */
    private Long fetchGroupIdByGroupName(String groupName) {
        try {
            OptionalLong id = groupsDao.findGroupIdByName(groupName);
            return id.isPresent() ? id.getAsLong() : null;
        } catch (SQLException e) {
            throw new AccessStorageException("Could not fetch group '" + groupName + "'", e);
        }
    }

    /**
     * Returns null when no group carries the DN; when several do, it logs a warning and uses the
     * first id in the list.
     */
    private Long fetchGroupIdByLowerCasedGroupDn(String groupDn) {
        List<Long> groupIds;
        try {
            // the lookup is done by the lower-cased group DN
            Map<String, String> groupDnCustom = Map.of(
                    GROUP_DN_CUSTOM_DATA_KEY, groupDn.toLowerCase(Locale.ROOT)
            );
            groupIds = groupCustomDataDao.findGroupIdsByCustomData(groupDnCustom, true);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not fetch group by groupDn '" + groupDn + "'", e);
        }
        if (CollectionUtils.isEmpty(groupIds)) {
            return null;
        } else if (groupIds.size() > 1) {
            log.warn("Found multiple groups with the same groupDn '{}'. Using the first one. id's {}", groupDn, groupIds);
            log.debug("using the first group id from the list: {}", groupIds.stream().findFirst().get());
        }
        return groupIds.stream().findFirst().get();
    }

    /**
     * Reads all custom-data entries of this one group and takes the first one whose key is the
     * group DN key.
     */
    private String fetchGroupDnByGroupID(long groupId) {
        try {
            return groupCustomDataDao.getEntries(List.of(groupId))
                    .values()
                    .stream()
                    .flatMap(Collection::stream)
                    .filter(entry -> GROUP_DN_CUSTOM_DATA_KEY.equals(entry.getPropKey()))
                    .findFirst()
                    .map(DbCustomDataEntry::getPropValue)
                    // empty string when the group has no DN
                    .orElse("");
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to get groupDn from groupID", e);
        }
    }

    private Map<Long, String> fetchManyGroupDnById(List<Long> groupIds) {
        try {
            return groupCustomDataDao.findCustomDataForIds(GROUP_DN_CUSTOM_DATA_KEY, groupIds);
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to fetch group DNs by IDs", e);
        }
    }

    /**
     * For each DN the DAO returns a list of entries, and the owner id of the first entry is used;
     * the keys come from an existing map, so toMap meets no duplicate keys.
     */
    private Map<String, Long> fetchGroupIdsByGroupDns(List<String> groupDns) {
        try {
            return groupCustomDataDao.findByValue(GROUP_DN_CUSTOM_DATA_KEY, groupDns)
                    .entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getFirst().getOwnerId()));
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to fetch group IDs by group DNs", e);
        }
    }

    /**
     * Like the other whole-table loaders, a database error here is logged and turns into an empty
     * map instead of an exception.
     */
    private Map<String, Long> fetchAllGroupIdByDn() {
        try {
            return groupCustomDataDao.getAllGroupDnToIdMapping();
        } catch (SQLException e) {
            log.error("Could not pre-fetch all group IDs by DNs", e);
            return Collections.emptyMap();
        }
    }

    /**
     * The name is passed to the DAO unchanged; null means no group matched.
     */
    private Long fetchGroupIdByLowercasedName(String groupName) {
        try {
            OptionalLong id = groupsDao.findGroupIdByLowercaseName(groupName);
            return id.isPresent() ? id.getAsLong() : null;
        } catch (SQLException e) {
            throw new AccessStorageException("Could not fetch group '" + groupName + "'", e);
        }
    }

    /**
     * A database failure propagates as AccessStorageException to the caller of the cache lookup.
     */
    private Map<String, Long> fetchGroupIds(List<String> groupNames) {
        try {
            return groupsDao.findGroupIdsByNames(groupNames);
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to fetch group names", e);
        }
    }

    private Map<String, Long> fetchGroupIdsByLowercasedNames(List<String> groupNames) {
        try {
            return groupsDao.findGroupIdsByLowercasedNames(groupNames);
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to fetch group names", e);
        }
    }

    private String fetchGroupNameById(long groupId) {
        try {
            return groupsDao.findGroupNameById(groupId).orElse(null);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not fetch group by id '" + groupId + "'", e);
        }
    }

    /**
     * Lower-cases the stored name with the default locale; null when the id is unknown.
     */
    private String fetchGroupLowerNameById(long groupId) {
        try {
            return groupsDao.findGroupNameById(groupId).map(String::toLowerCase).orElse(null);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not fetch group by id '" + groupId + "'", e);
        }
    }

    private Map<Long, String> fetchGroupNames(List<Long> groupIds) {
        try {
            return groupsDao.findGroupNamesByIds(groupIds);
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to fetch group ids", e);
        }
    }

    /**
     * If two DNs map to the same group id, the first one found is kept.
     */
    Map<Long, String> fetchAllGroupDnByIdInverted() {
        try {
            // Inverts the groupDN-to-groupId mapping into groupId-to-groupDN.
            Map<String, Long> dnToIdMap = groupCustomDataDao.getAllGroupDnToIdMapping();
            // Which DN counts as first when two share an id follows the iteration order of the map
            // the DAO returns.
            return dnToIdMap.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (first, second) -> first));
        } catch (SQLException e) {
            log.error("Could not pre-fetch all group DNs by IDs", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Gets names through nameIdCache, not the database, lower-casing them with the default locale;
     * ids without a name are left out of the result.
     */
    private Map<Long, String> fetchGroupLowercasedNames(List<Long> groupIds) {
        return nameIdCache.getInvertedValues(groupIds).entrySet().stream()
                .filter(e -> e.getValue().isPresent())
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get().toLowerCase()));
    }

    /**
     * Whole-table loader for the exact-name cache; on SQLException it logs and returns an empty
     * map.
     */
    Map<String, Long> fetchAllGroups() {
        try {
            return groupsDao.getAllNameToIdMapping();
        } catch (SQLException e) {
            log.error("Could not pre-fetch all groups", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Whole-table loader for the lowercase cache, with the same logging and empty-map fallback.
     */
    Map<String, Long> fetchAllLowercasedGroups() {
        try {
            return groupsDao.getAllLowercasedNameToIdMapping();
        } catch (SQLException e) {
            log.error("Could not pre-fetch all groups", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Inverted whole-table loader for the exact-name cache: id to stored name.
     */
    Map<Long, String> fetchAllGroupsById() {
        try {
            return groupsDao.getAllIdToNameMapping();
        } catch (SQLException e) {
            log.error("Could not pre-fetch all groups", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Inverted whole-table loader for the lowercase cache: id to lower-cased name.
     */
    Map<Long, String> fetchAllLowercasedGroupsById() {
        try {
            return groupsDao.getAllIdToLowercaseNameMapping();
        } catch (SQLException e) {
            log.error("Could not pre-fetch all groups", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Only the exact-name cache is prefetched; the lowercase and DN caches load on demand.
     */
    @EventListener(PreFindAllQuery.class)
    public void prefetch() {
        nameIdCache.prefetch();
    }

    /**
     * Clears all three caches, so every later lookup goes back to the loaders.
     */
    @EventListener(RecoverFromStaleStatusEvent.class)
    public void recoverFromStaleStatus() {
        invalidateAll();
    }

    /**
     * Package-private size checks for the forward and inverted sides of the exact-name cache only.
     */
    long groupNameToIdCacheSize() {
        return nameIdCache.getCacheSize();
    }

    long idToGroupNameCacheSize() {
        return nameIdCache.getInvertedCacheSize();
    }

    void invalidateAll() {
        nameIdCache.invalidateAll();
        lowercaseNameIdCache.invalidateAll();
        groupDnToIdCache.invalidateAll();
    }
}
