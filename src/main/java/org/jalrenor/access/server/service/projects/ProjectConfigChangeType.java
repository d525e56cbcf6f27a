/*
 * Names the two kinds of project config change: upsert or remove.
 */
package org.jalrenor.access.server.service.projects;

public enum ProjectConfigChangeType {
    UPSERT,
    REMOVE
}
