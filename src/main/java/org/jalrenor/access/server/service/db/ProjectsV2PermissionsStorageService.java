package org.jalrenor.access.server.service.db;

import java.util.List;

import org.jalrenor.access.server.service.projects.RolePermissionDataV2;

/**
 * Builds RolePermissionDataV2 entries for the listed users or groups.
 */
public interface ProjectsV2PermissionsStorageService {
    List<RolePermissionDataV2> createRolePermissionDataUsers(List<String> usernames);

    List<RolePermissionDataV2> createRolePermissionData(List<String> groupNames);
}
