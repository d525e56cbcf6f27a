/*
 * Immutable description of one project as seen by the logged-in user, created through a builder.
 * toBuilder copies an instance so that single fields can be changed. The nested values hold the
 * project's admin users and groups, and the user's privilege flags.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.model.project.StorageQuotaEntity;

/**
 * A project as seen by the logged-in user.
 */
@Value
@Builder(toBuilder = true)
public class ProjectUserContext {
    String name;
    String description;
    String projectKey;
    StorageQuotaEntity storageQuota;
    /**
     * Declared as Long rather than long, so it stays null when the builder never sets it.
     */
    Long created;
    AdminMembers adminMembers;
    AdminPrivileges adminPrivileges;
    /**
     * Declared as a primitive int, so it is 0 when the builder never sets it.
     */
    int total;

    @Value
    @Builder
    public static class AdminMembers {
        Set<String> users;
        Set<String> groups;
    }

    @Value
    @Builder
    public static class AdminPrivileges {
        boolean projectAdmin;
        boolean securityAdmin;
        boolean canManageMembers;
        boolean canManageResources;
        boolean canIndexResources;
        boolean canManageRemoteRepository;
        boolean canCreateRemoteRepository;
        boolean canDeleteRemoteRepository;
        boolean canCreateLocalRepository;
        boolean canDeleteLocalRepository;
        boolean canCreateVirtualRepository;
        boolean canDeleteVirtualRepository;
    }
}
