package org.jalrenor.access.server.service.projects;

import com.google.common.cache.LoadingCache;

import java.util.BitSet;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.cache.MTCacheFactory;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.access.server.utils.BitSetUtils;
import org.jalrenor.common.cache.models.CacheConverters;
import org.jalrenor.common.cache.models.FetchFunctions;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Caches project admin action masks per (projectKey, username) and (projectKey, group) for five
 * minutes each. A missing role is cached as a sentinel mask, so repeated lookups for non-admins
 * are also served from the cache.
 */
@Slf4j
@Component
public class ProjectAdminCache {
    private final AuthenticationService authenticationService;
    private final AuthorizationService authorizationService;
    private final LoadingCache<Pair<String, String>, BitSet> projectAdminUserCache;
    private final LoadingCache<Pair<String, String>, BitSet> projectAdminGroupCache;

    /**
     * Position of the single bit in the "no admin found" sentinel. A mask whose only set bit is
     * this one reads as no admin, so no real role mask may consist of this bit alone.
     */
    private static final int NO_ADMIN_FOUND_BIT = 1000;

    public ProjectAdminCache(
            AuthenticationService authenticationService,
            AuthorizationService authorizationService,
            ProjectUserServiceV2 projectUserService,
            ProjectGroupServiceV2 projectGroupService,
            MTCacheFactory mtCacheFactory) {
        this.authenticationService = authenticationService;
        this.authorizationService = authorizationService;
        this.projectAdminUserCache = initUserCache(mtCacheFactory, projectUserService);
        this.projectAdminGroupCache = initGroupCache(mtCacheFactory, projectGroupService);
    }

    /**
     * Creates a BitSet that represents "no admin found".
     *
     * @return BitSet with only NO_ADMIN_FOUND_BIT set
     */
    private BitSet createNoAdminFoundBitSet() {
        BitSet noAdminBitSet = new BitSet();
        noAdminBitSet.set(NO_ADMIN_FOUND_BIT);
        return noAdminBitSet;
    }

    /**
     * Checks if the given BitSet represents "no admin found".
     *
     * @param bitSet the BitSet to check
     * @return true if the BitSet contains only the NO_ADMIN_FOUND_BIT
     */
    private boolean isNoAdminFoundBitSet(BitSet bitSet) {
        // Only an exact match counts as the sentinel. A mask holding this bit plus any other bit
        // is treated as a real admin mask.
        return bitSet != null && bitSet.cardinality() == 1 && bitSet.get(NO_ADMIN_FOUND_BIT);
    }

    private LoadingCache<Pair<String, String>, BitSet> initGroupCache(
            MTCacheFactory mtCacheFactory, ProjectGroupServiceV2 projectGroupService) {
        // Keys are stored as "projectKey:group" and values as strings through the converters
        // below. Entries live 5 minutes (300 seconds). fetchMany issues one bulk query per call:
        // for example, (p1,g1), (p1,g2), (p2,g3) become {p1:[g1,g2], p2:[g3]}.
        return mtCacheFactory.createLoadingCache(
                CacheConverters.<Pair<String, String>, BitSet>builder()
                        .keyToStringConverter(pair -> pair.toString("%1$s:%2$s"))
                        .stringToValueConverter(this::convertStringToBitSet)
                        .valueToStringConverter(this::convertBitSetToString)
                        .build(),
                s -> TimeUnit.MINUTES.toSeconds(5),
                "project-admin-group-mask",
                FetchFunctions.<Pair<String, String>, BitSet>builder()
                        .fetch(projectKeyGroup ->
                                projectGroupService.getProjectAdmin(projectKeyGroup.getKey(), projectKeyGroup.getValue())
                                        .map(RoleEntity::getBitSetActions).orElse(createNoAdminFoundBitSet()))
                        .fetchMany(pairs -> {
                            // Group pairs by project key
                            var projectGroups = pairs.stream()
                                    .collect(Collectors.groupingBy(
                                            Pair::getKey,
                                            Collectors.mapping(Pair::getValue, Collectors.toList())
                                    ));

                            // Bulk fetch project admin roles for all groups
                            return projectGroupService.getProjectAdmins(projectGroups);
                        })
                        .fetchAll(Collections::emptyMap)
                        .build()
        );
    }

    /**
     * Converts a base64 string to BitSet.
     *
     * @param base64String the base64 string to convert
     * @return BitSet represented by the base64 string
     */
    private BitSet convertStringToBitSet(String base64String) {
        // "EMPTY_BITSET" is the marker written by convertBitSetToString for null or empty masks,
        // so it must read back as an empty BitSet. A decode failure is logged and also yields an
        // empty BitSet instead of propagating.
        if (base64String == null || base64String.isEmpty() || "EMPTY_BITSET".equals(base64String)) {
            return new BitSet();
        }
        try {
            return BitSetUtils.fromBase64StringToBitSet(base64String);
        } catch (Exception e) {
            log.warn("Failed to convert base64 string to BitSet: {}", base64String, e);
            return new BitSet();
        }
    }

    /**
     * Converts a BitSet to base64 string.
     *
     * @param bitSet the BitSet to convert
     * @return base64 string representation of the BitSet
     */
    private String convertBitSetToString(BitSet bitSet) {
        // The sentinel mask is not empty, so it is encoded normally and survives the round trip.
        // Only null or empty masks collapse to the marker.
        if (bitSet == null || bitSet.isEmpty()) {
            return "EMPTY_BITSET";
        }
        try {
            return BitSetUtils.toBase64String(bitSet);
        } catch (Exception e) {
            log.warn("Failed to convert BitSet to base64 string: {}", bitSet, e);
            return "EMPTY_BITSET";
        }
    }

    /**
     * Same converters and TTL as the group cache. The distinct cache name keeps user entries apart
     * from group entries that share a key string.
     */
    private LoadingCache<Pair<String, String>, BitSet> initUserCache(
            MTCacheFactory mtCacheFactory, ProjectUserServiceV2 projectUserService) {
        return mtCacheFactory.createLoadingCache(
                CacheConverters.<Pair<String, String>, BitSet>builder()
                        .keyToStringConverter(pair -> pair.toString("%1$s:%2$s"))
                        .stringToValueConverter(this::convertStringToBitSet)
                        .valueToStringConverter(this::convertBitSetToString)
                        .build(),
                s -> TimeUnit.MINUTES.toSeconds(5),
                "project-admin-user-mask",
                FetchFunctions.<Pair<String, String>, BitSet>builder()
                        .fetch(projectKeyUser ->
                                projectUserService.getProjectAdmin(projectKeyUser.getKey(), projectKeyUser.getValue())
                                        .map(RoleEntity::getBitSetActions).orElse(createNoAdminFoundBitSet()))
                        // Returns an empty map so that fetch is used, one pair at a time
                        .fetchMany(pairs -> Collections.emptyMap())
                        .fetchAll(Collections::emptyMap)
                        .build()
        );
    }

    /**
     * Returns a bitmask that represents the project administrator permissions of the logged in principal.
     * Bit positions are taken from {@link RoleActions}; platform admins get all actions.
     * Returns the "no admin found" mask if nobody is logged in, the project key is blank or default,
     * or no admin role was found for the user or its groups.
     * Works with all types of principals and can be called for anonymous, group or user principal
     *
     * @param projectKey project to check
     * @return BitSet of the project admin actions
     */
    private BitSet getProjectAdminMask(String projectKey) {
        // Order matters. Anonymous callers are rejected first. Platform admins get every action
        // before the project key is looked at, so they pass even for a blank or "default" key.
        if (authorizationService.getLoggedIn().isEmpty()) {
            return createNoAdminFoundBitSet();
        } else if (authorizationService.isAdmin()) {
            BitSet allActionsBitSet = new BitSet();
            for (RoleActions action : RoleActions.values()) {
                // Bit positions must be non-negative and fit in an int; BitSet.set throws
                // IndexOutOfBoundsException on a negative index.
                allActionsBitSet.set((int) action.getBitPosition());
            }
            return allActionsBitSet;
        }

        // Blank and "default" keys never reach the caches and always yield the sentinel.
        if (StringUtils.isBlank(projectKey) || "default".equals(projectKey)) {
            return createNoAdminFoundBitSet();
        }

        // The user's own role wins outright. Group roles are consulted only when the user has
        // none, and the two masks are never merged.
        BitSet adminMask = getUserAdminMask(projectKey);
        if (isNoAdminFoundBitSet(adminMask)) {
            adminMask = additionalGroupsProjectAdminMask(projectKey);
        }
        return adminMask;
    }

    /**
     * Returns a bitmask that represents the project administrator permissions of the logged in user.
     * Bit positions are taken from {@link RoleActions}.
     * Returns the "no admin found" mask if user permissions don't apply or the user cache has failed.
     *
     * @param projectKey project to check
     * @return BitSet of the project admin actions
     */
    protected BitSet getUserAdminMask(String projectKey) {
        // Skipping straight to the sentinel here still lets getProjectAdminMask fall back to the
        // group roles.
        if (!authenticationService.userPermissionsApply()) {
            return createNoAdminFoundBitSet();
        }
        String username = authenticationService.getLoggedInPrincipal().getName();
        try {
            // A miss loads through fetch. A user with no admin role gets the sentinel cached for
            // five minutes, until invalidated.
            return projectAdminUserCache.get(Pair.of(projectKey, username));
        } catch (ExecutionException e) {
            log.warn("Failed to check if user {} is project admin for project {}", username, projectKey, e);
        }
        return createNoAdminFoundBitSet();
    }

    /**
     * Returns a bitmask that represents the project administrator permissions of the additional groups.
     * Bit positions are taken from {@link RoleActions}.
     * Returns the first found admin, or the "no admin found" mask if none was found or the groups cache has failed.
     *
     * @param projectKey project to check
     * @return BitSet of the project admin actions
     */
    private BitSet additionalGroupsProjectAdminMask(String projectKey) {
        // Create set of all <projectKey, group> pairs
        Set<Pair<String, String>> groups = authenticationService.additionalGroups().stream()
                .map(group -> Pair.of(projectKey, group))
                .collect(Collectors.toSet());

        // Find first admin in the cache
        try {
            // Any non-sentinel mask is returned. If several groups hold different admin roles,
            // which mask wins is not defined. An empty group set yields an empty map and therefore
            // the sentinel.
            return projectAdminGroupCache.getAll(groups).values()
                    .stream()
                    .filter(mask -> !isNoAdminFoundBitSet(mask))
                    .findAny()
                    .orElse(createNoAdminFoundBitSet());
        } catch (ExecutionException e) {
            log.warn("Failed to check if groups are project admin", e);
            log.debug("Groups checked: {}", groups);
        }

        return createNoAdminFoundBitSet();
    }

    /**
     * Returns true if the current logged in principal is able to administer the project.
     *
     * @param projectKey project to check
     * @return true if logged in principal can administer the project, else false
     */
    public boolean isLoggedInProjectAdmin(String projectKey) {
        BitSet adminMask = getProjectAdminMask(projectKey);
        return !isNoAdminFoundBitSet(adminMask);
    }

    /**
     * Returns true if the current logged in principal is able to perform {@link RoleActions} for the project.
     * Returns false if no project admin role was found.
     *
     * @param projectKey  project to check
     * @param roleActions the action to check
     * @return true if logged in principal can perform the action in the project, else false
     */
    public boolean canManage(String projectKey, RoleActions roleActions) {
        BitSet projectAdminMask = getProjectAdminMask(projectKey);
        // The sentinel check comes first, so an action whose bit position equals the sentinel bit
        // cannot pass on a non-admin.
        return !isNoAdminFoundBitSet(projectAdminMask) && projectAdminMask.get((int) roleActions.getBitPosition());
    }

    /**
     * Clear cache for updated and removed project users and project groups
     *
     * @param changes The security entity changes.
     */
    @EventListener(value = SecurityChanges.class, condition = "#changes.internalOnly == false")
    public void invalidate(SecurityChanges changes) {
        // Null or empty change lists leave both caches untouched.
        if (CollectionUtils.isEmpty(changes.getSecurityChangesList())) {
            return;
        }
        // Listen only to project users and project groups changes
        changes.getSecurityChangesList().stream()
                .filter(securityChange -> securityChange.getEntityType() == SecurityEntityType.projectUsers ||
                        securityChange.getEntityType() == SecurityEntityType.projectGroups)
                .forEach(securityChange -> {
                    // The data is cast for both user and group changes. Any other type throws
                    // ClassCastException out of the listener.
                    @SuppressWarnings("unchecked") ProjectMembershipModel member =
                            (ProjectMembershipModel) securityChange.getData();
                    // User\group deletion "data" value is null, use deleted value on "oldData"
                    if (member == null) {
                        member = (ProjectMembershipModel) securityChange.getOldData();
                    }
                    // With neither new nor old data there is no key to invalidate.
                    if (member == null) {
                        return;
                    }

                    LoadingCache<Pair<String, String>, BitSet> cache = securityChange.getEntityType() == SecurityEntityType.projectUsers ?
                            projectAdminUserCache : projectAdminGroupCache;
                    log.debug("Invalidating cache for {}", securityChange);
                    // The key must match the lookup key exactly, with the project key first and
                    // the user or group name second.
                    cache.invalidate(Pair.of(member.getProjectKey(), member.getName()));
                });
    }

    /**
     * Either event clears every entry in both caches. Masks are reloaded on the next lookup.
     */
    @EventListener({ImportEndEvent.class, RecoverFromStaleStatusEvent.class})
    public void invalidateAll() {
        log.debug("Got invalidate all event");
        projectAdminUserCache.invalidateAll();
        projectAdminGroupCache.invalidateAll();
    }
}
