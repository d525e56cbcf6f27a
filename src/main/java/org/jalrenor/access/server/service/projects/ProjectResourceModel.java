/*
 * Immutable description of one project resource and how it is shared: an auto-share flag, a
 * read-only-share flag, the environments it belongs to and the projects it is shared with.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Set;

import lombok.Builder;

import org.jalrenor.access.server.model.Auditable;
import org.jalrenor.access.server.service.security.SecurityEntity;

/**
 * toBuilder supports copying with changes; only created and modified are left out of audit data.
 */
@Builder(toBuilder = true)
public record ProjectResourceModel(
        @Auditable(includeData = true)
        String type,
        @Auditable(includeData = true)
        String name,
        @Auditable(includeData = true, sensitive = false)
        String projectKey,
        @Auditable(includeData = true)
        boolean autoShare,
        @Auditable(includeData = true)
        boolean readOnlyShare,
        @Auditable(includeData = true)
        Set<String> environments,
        @Auditable(includeData = true)
        Set<String> sharedWithProjects,
        Long created,
        Long modified) implements SecurityEntity {
}
