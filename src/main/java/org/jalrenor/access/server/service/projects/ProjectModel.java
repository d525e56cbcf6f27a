/*
 * Immutable project record with storage quota settings and project-admin permission flags;
 * ProjectRepositoryV2 turns it into a ProjectEntity through its mapper. Fields marked @Auditable
 * carry their values into audit data, and projectKey is the only one marked sensitive = false.
 */
package org.jalrenor.access.server.service.projects;

import lombok.Builder;

import org.jalrenor.access.server.model.Auditable;
import org.jalrenor.access.server.service.security.SecurityEntity;

@Builder(toBuilder = true)
public record ProjectModel(
        @Auditable(includeData = true, sensitive = false)
        String projectKey,
        @Auditable(includeData = true)
        String name,
        @Auditable(includeData = true)
        String description,
        Long created,
        Long modified,
        @Auditable(includeData = true)
        Long storageBytes,
        @Auditable(includeData = true)
        Boolean storageSoftLimit,
        @Auditable(includeData = true)
        Boolean storageEmailNotification,
        Boolean projectAdminCanManageRemoteRepository,
        Boolean projectAdminCanCreateLocalRepository,
        Boolean projectAdminCanDeleteLocalRepository,
        Boolean projectAdminCanCreateVirtualRepository,
        Boolean projectAdminCanDeleteVirtualRepository,
        Boolean projectAdminCanCreateRemoteRepository,
        Boolean projectAdminCanDeleteRemoteRepository,
        Boolean projectAdminCanManageMembers,
        Boolean projectAdminCanManageResources,
        Boolean projectAdminCanIndexResources) implements SecurityEntity {
}
