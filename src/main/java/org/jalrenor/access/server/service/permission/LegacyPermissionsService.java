/*
 * Declares the legacy permission operations: federation create and replace, anonymous delete,
 * lookups of all legacy permissions or by name, user or group, and a cursor-paged pattern search.
 */
package org.jalrenor.access.server.service.permission;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jalrenor.access.server.model.Permission;

/**
 * The legacy (v1, one resource type per permission) permission API over the v2 permission
 * storage.
 */
public interface LegacyPermissionsService {

    Permission createFederated(Permission permission);

    void deletePermissionByNameAnonymous(String name, boolean shouldNotifyOnChange);

    Permission replaceForFederation(Permission permission);

    /**
     * This overload also takes a stored modification value for the optimistic lock; the other
     * overload takes none.
     */
    Permission replaceForFederation(Permission permission, Long dbModifiedForOptimisticLock);

    Collection<Permission> findAllLegacyPermissions();

    Collection<Permission> findLegacyPermissionsByLegacyNames(Set<String> names);

    Collection<Permission> findLegacyPermissionsByUserNamesOrGroupNamesAnonymous(List<String> userNames, List<String> groupNames,
                                                                                boolean includeProjectsPermissions);

    List<Permission> findPermissionsByPattern(String pattern, boolean descendingOrder, String cursor, int limit);
}
