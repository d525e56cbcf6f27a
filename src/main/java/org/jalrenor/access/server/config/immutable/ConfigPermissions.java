package org.jalrenor.access.server.config.immutable;

import java.util.List;

/**
 * Permissions for managing users: a permission type, a list of anonymous actions and one
 * assignment flag.
 */
public interface ConfigPermissions {
    String getManageUserPermissionType();
    List<String> getManageUserAnonymousActions();
    boolean getManageUserCanAssignAnonymous();
}
