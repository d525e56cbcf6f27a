package org.jalrenor.access.server.service.projects;

/**
 * Describes the type of change that was performed over a single project.
 */
public enum ProjectCacheChangeType {
    /**
     * These names match the change types listed on ProjectCacheChange.
     */
    KEEP_ALIVE,
    UPSERT,
    REMOVE
}
