/*
 * Caches the names of admin users and of admin groups under the fixed keys "users" and "groups" in
 * a multi-tenant loading cache. Values are stored as JSON strings and expire after the time
 * configured for the project cache. Readers get an empty set when loading fails. Spring events
 * drop entries. Security changes clear an entry only when a users or groups change touches the
 * artifactory_admin property. Deletions clear users, or both entries when a group is deleted.
 * High-availability notices clear by entity kind. Import end, stale-status recovery and full
 * invalidation clear both entries.
 */
package org.jalrenor.access.server.service.auth;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.cache.LoadingCache;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.AffectedEntitiesType;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.PostDeleteProcessEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.service.affected.entities.AffectedEntities;
import org.jalrenor.access.server.service.cache.MTCacheFactory;
import org.jalrenor.access.server.service.db.GroupStorageService;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.access.user.UsersUtil;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.cache.models.CacheConverters;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@Slf4j
public class PlatformAdminsCache {

    private final UserStorageService userStorage;
    private final GroupStorageService groupStorage;

    private final LoadingCache<String, Set<String>> cache;
    private final JsonUtils jsonUtils = JsonUtils.getInstance();

    public PlatformAdminsCache(UserStorageService userStorage, GroupStorageService groupStorage, MTCacheFactory mtCacheFactory) {
        this.userStorage = userStorage;
        this.groupStorage = groupStorage;
        // Keys become strings via toString and the name sets round-trip through JSON, so the cache
        // can hold them in a string-based store.
        CacheConverters.CacheConvertersBuilder builder =
                CacheConverters.builder()
                        .keyToStringConverter(Object::toString)
                        .stringToValueConverter(v -> jsonUtils.readValue(v, new TypeReference<Set<String>>() {
                        }));
        cache = mtCacheFactory.createLoadingCache(
                builder.valueToStringConverter(jsonUtils::writeValueAsString).build(),
                config -> config.getProject().getCache().getExpireAfterWriteSeconds(),
                "platform-admin-cache",
                this::load
        );
    }

    /**
     * Any key other than "users", matched case-insensitively, loads the admin group names, so only
     * the two keys used by the getters are expected here.
     */
    private Set<String> load(String type) {
        log.debug("Loading platform admin cache");
        return "users".equalsIgnoreCase(type) ? userStorage.findAdminsNames() : groupStorage.findAdminGroupNames();
    }

    /**
     * On a load failure this logs a warning and returns an empty set, so callers see "no admins"
     * instead of an exception until a later call loads the value.
     */
    public Set<String> getAdminUsers() {
        try {
            return cache.get("users");
        } catch (ExecutionException e) {
            log.warn("Failed to load admin users", e);
            return Set.of();
        }
    }

    public Set<String> getAdminGroups() {
        try {
            return cache.get("groups");
        } catch (ExecutionException e) {
            log.warn("Failed to load admin groups", e);
            return Set.of();
        }
    }

    @EventListener(value = SecurityChanges.class, condition = "#changes.internalOnly == false")
    public void invalidate(SecurityChanges changes) {
        // Changes to entities other than users or groups are dropped first. The remaining changes
        // clear the cache only if a diff touches the admin property. For example, a user change
        // whose diffs name only "email" leaves both entries in place.
        Set<SecurityChange> relevantChanges = getRelevantChanges(changes);
        if (relevantChanges.isEmpty()) {
            return;
        }
        // Only the entity types of the remaining changes decide what is cleared, so a batch with a
        // user admin change and an unrelated group change clears both keys.
        if (!isAdminChange(relevantChanges)) {
            return;
        }
        if (relevantChanges.stream().anyMatch(c -> c.getEntityType() == SecurityEntityType.users)) {
            cache.invalidate("users");
        }
        if (relevantChanges.stream().anyMatch(c -> c.getEntityType() == SecurityEntityType.groups)) {
            cache.invalidate("groups");
        }
    }

    private Set<SecurityChange> getRelevantChanges(SecurityChanges events) {
        return events.getSecurityChangesList().stream()
                .filter(change -> change.getEntityType() == SecurityEntityType.users || change.getEntityType() == SecurityEntityType.groups).collect(Collectors.toSet());
    }

    /**
     * Changes without diffs are skipped. A field matches when its name contains the enum
     * constant's name "artifactory_admin", so longer field names that include it also count.
     */
    private boolean isAdminChange(Set<SecurityChange> relevantChanges) {
        return relevantChanges.stream()
                .map(SecurityChange::getDiffs)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .anyMatch(diff -> diff.getFieldName().contains(UsersUtil.BuiltInUserProperty.artifactory_admin.name()));
    }

    @EventListener({ImportEndEvent.class, RecoverFromStaleStatusEvent.class})
    public void invalidateAll() {
        cache.invalidateAll();
    }

    @EventListener(PostDeleteProcessEvent.class)
    public void invalidateGroupsAfterRemoval(PostDeleteProcessEvent event) {
        // The entity type is compared case-sensitively against "groups".
        if ("groups".equals(event.getEntityType())) {
            // Group removal: invalidate both admin users and admin groups
            invalidateAll();
        } else {
            // Other removals: invalidate admin users only
            cache.invalidate("users");
        }
    }

    @EventListener(value = AffectedEntities.class, condition = "#entities.type.name != 'KEEP_ALIVE'")
    public void invalidateHaEvent(AffectedEntities entities) {
        // FULL_INVALIDATION clears both keys and stops. Otherwise group and user names are checked
        // on their own, so a notice naming both clears both keys.
        if (entities.getType() == AffectedEntitiesType.FULL_INVALIDATION) {
            log.debug("Got invalidation; refreshing cache ...");
            cache.invalidateAll();
            return;
        }

        if (!CollectionUtils.isEmpty(entities.getGroupNames())) {
            log.debug("Got invalidation; refreshing groups ...");
            cache.invalidate("groups");
        }

        if (!CollectionUtils.isEmpty(entities.getUserNames())) {
            log.debug("Got invalidation; refreshing users ...");
            cache.invalidate("users");
        }
    }
}
