package org.jalrenor.access.server.service.configuration;

import lombok.Value;

/**
 * Which permission a user needs to manage users.
 */
@Value
public class PermissionsConfigSpec {
    String manageUserPermissionType;
}
