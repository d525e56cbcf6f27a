package org.jalrenor.access.server.service.projects;

/**
 * A page of the projects that use a role, ordered by project name.
 */
public record ProjectRoleRequest(String roleName, String cursor, long limit, boolean desc) {
}
