package org.jalrenor.access.server.model.project;

/**
 * How a shared resource may be used by the projects it is shared with.
 */
public enum SharePermissions {
    READ_ONLY,
    READ_WRITE,
    READ_ONLY_PROXIED,
    /**
     * Keep the permissions the share already has.
     */
    PRESERVE_PERMISSIONS
}
