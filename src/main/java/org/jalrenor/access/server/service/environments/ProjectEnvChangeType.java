/*
 * Kind of project environment change: an addition or a removal.
 */
package org.jalrenor.access.server.service.environments;

public enum ProjectEnvChangeType {
    ADD,
    REMOVE
}
