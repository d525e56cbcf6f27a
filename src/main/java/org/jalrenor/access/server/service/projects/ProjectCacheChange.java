package org.jalrenor.access.server.service.projects;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * Contains the project specifications of a single project that were changed.
 */
@Value
@Builder
public class ProjectCacheChange {

    /**
     * Project unique key.
     */
    String projectKey;

    /**
     * Project name.
     */
    String projectName;

    /**
     * Project change type (upsert, remove or keep alive).
     */
    ProjectCacheChangeType type;

    /**
     * Project entity type.
     */
    ProjectEntityType entityType;

    /**
     * Entities that have changed for the specific entity type.
     */
    Set<String> entityNames;

    /**
     * The message ID that was used when sending this object.
     */
    String messageId;
}
