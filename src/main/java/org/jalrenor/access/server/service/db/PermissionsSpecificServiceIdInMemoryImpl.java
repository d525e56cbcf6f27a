/*
 * Builds, once at construction, an in-memory index of permissions that belong to a single service
 * id, then answers read-only lookups from it. populate keeps the accepted permissions in input
 * order. For each action it files a PrincipalPermissionImpl under the user or group map, keyed by
 * principal and then by the permission's resource type key. Each principal gets one such object
 * per permission, with all of its actions in that permission merged into it. Lookups return
 * unmodifiable views or fresh flattened lists, and an unknown principal or resource type yields an
 * empty collection.
 */
package org.jalrenor.access.server.service.db;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.service.security.Permissions;
import org.jalrenor.access.server.service.security.PrincipalPermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service id specific in memory collection of permissions.
 */
class PermissionsSpecificServiceIdInMemoryImpl implements Permissions {
    private static final Logger log = LoggerFactory.getLogger(PermissionsSpecificServiceIdInMemoryImpl.class);

    /**
     * Set by populate from the first permission seen; permissions with any other service id are
     * skipped.
     */
    private ServiceId serviceId;
    /**
     * Maps a resource type key to the principal permissions on resources of that type.
     */
    private static class ResourceTypeToPermissions extends HashMap<String,List<PrincipalPermission>>{}
    /**
     * Maps principal name -> resource type key -> permissions for user principals;
     * groupPermissions has the same shape for groups.
     */
    private final Map<String, ResourceTypeToPermissions> userPermissions = Maps.newHashMap();
    private final Map<String, ResourceTypeToPermissions> groupPermissions = Maps.newHashMap();
    /**
     * Holds every accepted permission, in input order.
     */
    private final List<Permission> servicePermissions = Lists.newArrayList();

    /**
     * @param permissions - Must contain permissions of a one DB service only.
     */
    PermissionsSpecificServiceIdInMemoryImpl(Collection<Permission> permissions) {
        populate(permissions);
    }

    @Nonnull
    public Collection<PrincipalPermission> getAllUserPermissions(@Nonnull String username) {
        return getPrincipalPermissions(username, userPermissions);
    }

    @Nonnull
    public Collection<PrincipalPermission> getUserPermissionsByResourceType(@Nonnull String username, @Nonnull ResourceType resourceType) {
        return getPrincipalPermissions(username, resourceType, userPermissions);
    }

    @Nonnull
    public Collection<PrincipalPermission> getAllGroupPermissions(@Nonnull String groupName) {
        return getPrincipalPermissions(groupName, groupPermissions);
    }

    @Nonnull
    public Collection<PrincipalPermission> getGroupPermissionsByResourceType(@Nonnull String groupName, @Nonnull ResourceType resourceType) {
        return getPrincipalPermissions(groupName, resourceType, groupPermissions);
    }

    private Collection<PrincipalPermission> getPrincipalPermissions(@Nonnull String principal, Map<String,ResourceTypeToPermissions> principalPermissions) {
        // Flattens the lists of all resource types into a new list, so the result covers every
        // resource type for the principal. A principal with no entry gives an empty list.
        return Optional.ofNullable(principalPermissions.get(principal))
                .map(Map::values)
                .map(lists -> lists.stream()
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList()))
                .map(Collections::unmodifiableCollection)
                .orElse(Collections.emptyList());
    }

    private Collection<PrincipalPermission> getPrincipalPermissions(@Nonnull String principal, @Nonnull ResourceType resourceType, Map<String,ResourceTypeToPermissions> principalPermissions) {
        // A missing principal and a missing resource type key both end in an empty list. Otherwise
        // the internal list is returned behind an unmodifiable view.
        return Optional.ofNullable(principalPermissions.get(principal))
                .map(byResourceType -> byResourceType.get(resourceType.getKey()))
                .map(Collections::unmodifiableCollection)
                .orElse(Collections.emptyList());
    }

    @Nonnull
    public Collection<Permission> getAllPermissions() {
        return Collections.unmodifiableCollection(servicePermissions);
    }

    private void populate(Collection<Permission> permissions) {
        // Reset so the first permission in the collection fixes the service id.
        serviceId = null;
        for (Permission permission : permissions) {
            if (serviceId == null) {
                serviceId = permission.getServiceId();
            } else if (!serviceId.equals(permission.getServiceId())) {
                // A mismatching permission is dropped entirely: it is neither listed in
                // servicePermissions nor indexed.
                log.warn("Service id was different than the first permissions that was loaded. Ignoring");
                continue;
            }
            servicePermissions.add(permission);
            // Created fresh for each permission, so the same principal in two permissions gets two
            // separate entries. Repeated actions for that principal within one permission merge
            // into one entry.
            Map<String,PrincipalPermission> principalPermissions = Maps.newHashMap();
            permission.getActions().forEach(action-> {
                Map<String, ResourceTypeToPermissions> permissionsByPrincipalAndService;
                switch (action.getPrincipalType()) {
                    case USER:
                        permissionsByPrincipalAndService = userPermissions;
                        break;
                    case GROUP:
                        permissionsByPrincipalAndService = groupPermissions;
                        break;
                    default:
                        log.warn("Unexpected principal type '{}', ignoring action {} in permission {}",
                                action.getPrincipalType(), action.getAction(), permission.getName());
                        // Returning from the lambda skips only this action; the permission's
                        // remaining actions are still processed.
                        return;
                }
                // The same principal may appear in several actions of a single permission;
                // all of its actions are merged into one principal permission.
                String key = action.getPrincipal() + ":" + action.getPrincipalType();
                // The index is updated inside the computeIfAbsent function, so a new object joins
                // the per-resource-type list only the first time its key appears. Example: actions
                // (u1, USER, READ), (u1, USER, WRITE) and (g1, GROUP, READ) give one user entry
                // for u1 with [READ, WRITE] and one group entry for g1 with [READ].
                PrincipalPermission principalPermission = principalPermissions.computeIfAbsent(key, k -> {
                    PrincipalPermissionImpl perm = new PrincipalPermissionImpl(action.getPrincipal(), action.getPrincipalType(), permission);
                    permissionsByPrincipalAndService.computeIfAbsent(action.getPrincipal(),
                                    p -> new ResourceTypeToPermissions())
                            .computeIfAbsent(permission.getResourceType().getKey(),
                                    sid -> Lists.newArrayList())
                            .add(perm);
                    return perm;
                });
                ((PrincipalPermissionImpl) principalPermission).addAction(action.getAction());
            });
        }
    }

    /**
     * Represents one principal's share of a permission. Identity, resource type, service id and
     * custom data come from the permission, while the actions are only those collected for this
     * principal.
     */
    private static class PrincipalPermissionImpl implements PrincipalPermission {
        private final String principal;
        private final PermissionPrincipalType principalType;
        private final Permission permission;
        /**
         * Adding an action already present has no effect, so each action appears once.
         */
        private final Set<Action> actions = Sets.newLinkedHashSet(); // Keeps insertion order

        private PrincipalPermissionImpl(String principal, PermissionPrincipalType principalType, Permission permission) {
            this.principal = principal;
            this.principalType = principalType;
            this.permission = permission;
        }

        private void addAction(@Nonnull Action action) {
            actions.add(action);
        }

        @Nonnull
        public String getId() {
            // The id is the permission's name, while getName returns its display name.
            return permission.getName();
        }

        @Nonnull
        @Override
        public String getName() {
            return permission.getDisplayName();
        }

        @Nonnull
        @Override
        public ResourceType getResourceType() {
            return permission.getResourceType();
        }

        @Nonnull
        public ServiceId getServiceId() {
            return permission.getServiceId();
        }

        @Nonnull
        public String getPrincipal() {
            return principal;
        }

        @Nonnull
        public PermissionPrincipalType getPrincipalType() {
            return principalType;
        }

        @Nullable
        public String getCustomData() {
            return permission.getCustomData();
        }

        @Nonnull
        @Override
        public Collection<Action> getActions() {
            return Collections.unmodifiableCollection(actions);
        }
    }

}
