/*
 * Immutable set of admin privilege flags. Each flag is a boxed Boolean and may be null, and the
 * Lombok builder with toBuilder allows copying a record with only some flags changed.
 */
package org.jalrenor.access.server.service.projects;

import lombok.Builder;

@Builder(toBuilder = true)
public record AdminPrivileges(
        Boolean canManageMembers,
        Boolean canManageResources,
        Boolean canIndexResources,
        Boolean manageRemoteRepository,
        Boolean canCreateRemoteRepository,
        Boolean canDeleteRemoteRepository,
        Boolean canCreateLocalRepository,
        Boolean canDeleteLocalRepository,
        Boolean canCreateVirtualRepository,
        Boolean canDeleteVirtualRepository
) {
}
