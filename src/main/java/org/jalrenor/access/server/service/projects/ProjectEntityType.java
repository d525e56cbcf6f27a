package org.jalrenor.access.server.service.projects;

/**
 * Entity type used to verify if a project v2 feature flow is enabled
 */
public enum ProjectEntityType {
    /**
     * Passed to isEnabled with project keys to decide whether adoption metrics are tracked.
     */
    PROJECT,
    RESOURCE,
    SHARED_RESOURCE,
    SHARE_WITH_ALL_RESOURCE,
    GROUP,
    USER,
    ROLE,
    ENVIRONMENT,
    ADMIN
}
