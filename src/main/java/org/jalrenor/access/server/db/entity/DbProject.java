package org.jalrenor.access.server.db.entity;

import lombok.Builder;

/**
 * A row of access_projects.
 */
@Builder(toBuilder = true)
public record DbProject(
        Long id,
        String projectKey,
        String name,
        String description,
        Long created,
        Long modified,
        Long storageBytes,
        Boolean storageSoftLimit,
        Boolean storageEmailNotification,
        Boolean predefined) {
}
