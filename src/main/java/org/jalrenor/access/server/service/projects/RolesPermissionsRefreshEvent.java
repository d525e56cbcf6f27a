package org.jalrenor.access.server.service.projects;

/**
 * Asks for the project permissions to be generated again from the stored roles.
 */
public class RolesPermissionsRefreshEvent {
}
