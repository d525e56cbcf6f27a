/*
 * Kind of change that a RoleChangeEvent reports for a global role.
 */
package org.jalrenor.access.server.service.projects;

public enum RoleChangeType {
    ADD,
    EDIT,
    REMOVE
}
