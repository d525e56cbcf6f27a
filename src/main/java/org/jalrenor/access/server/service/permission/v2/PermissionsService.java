/*
 * Declares v2 operations on internal permissions, which are found by name. They cover reading one,
 * checking a user and groups against actions on a resource type, adding or deleting a principal's
 * actions, and anonymous creation with optional change notification.
 */
package org.jalrenor.access.server.service.permission.v2;

import java.util.Collection;
import java.util.Set;

import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.server.model.v2.permission.Permission;

/**
 * The v2 permission service (a permission holds resources of several types).
 */
public interface PermissionsService {

    Permission findInternalPermissionByPermName(String name);

    Permission createPermissionAnonymous(Permission permissionToCreate, boolean shouldNotifyOnChange);

    boolean hasInternalPermission(String username, Collection<String> groups, String permissionName, String resourceType, Set<Action> actions);

    void addPermissionActionForInternalPermission(String principalName, PermissionPrincipalType principalType, String permissionName,
                                                  String resourceType, Set<Action> actions);

    /**
     * Takes no action set, unlike the add method above.
     */
    void deletePermissionActionForInternalPermission(String principalName, PermissionPrincipalType principalType, String permissionName,
                                                     String resourceType);
}
