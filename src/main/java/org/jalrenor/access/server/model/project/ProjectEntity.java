/*
 * Mutable bean holding a project's full stored state, compared field by field by
 * DiffFunctionsImpl. With @Singular, the builder offers per-entry adders and builds unmodifiable
 * maps, while the no-args constructor leaves the maps null.
 */
package org.jalrenor.access.server.model.project;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.jalrenor.common.config.diff.GenerateDiffFunction;

/**
 * A project as stored in its configuration entry: settings, roles, environments, members and
 * resources. Maps are keyed by role name, environment name, member name and resource type.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@GenerateDiffFunction
public class ProjectEntity {
    private String name;
    private String projectKey;
    private String description;
    /**
     * The primitive flags default to false when unset, so a missing setting looks the same as an
     * explicit false.
     */
    private boolean projectAdminCanManageMembers;
    private boolean projectAdminCanManageResources;
    private boolean projectAdminCanIndexResources;
    private boolean projectAdminCanManageRemoteRepository;
    private boolean projectAdminCanCreateRemoteRepository;
    private boolean projectAdminCanDeleteRemoteRepository;
    private boolean projectAdminCanCreateLocalRepository;
    private boolean projectAdminCanDeleteLocalRepository;
    private boolean projectAdminCanCreateVirtualRepository;
    private boolean projectAdminCanDeleteVirtualRepository;
    private StorageQuotaEntity storageQuota;
    /**
     * The builder's singular adder takes a key and a value. Building with no entries gives an
     * empty map, not null.
     */
    @Singular
    private Map<String, RoleEntity> roles;
    @Singular
    private Map<String, EnvironmentEntity> environments;
    @Singular
    private Map<String, ProjectMembership> users;
    @Singular
    private Map<String, ProjectMembership> groups;
    @Singular
    private Map<String, ProjectResourcesEntity> resources;
    /**
     * Boxed timestamps may be null, unlike the primitive long timestamps of EnvironmentEntity.
     */
    private Long created;
    private Long modified;
}
