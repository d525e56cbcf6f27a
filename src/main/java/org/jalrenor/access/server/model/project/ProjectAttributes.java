/*
 * Holds a partial update of a project's settings. Boxed Booleans and a nullable quota let null
 * mean "keep the current value", which ProjectEntity's primitive flags cannot express.
 */
package org.jalrenor.access.server.model.project;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The editable attributes of a project; a null field is left unchanged.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ProjectAttributes {
    private String displayName;
    private String description;
    /**
     * Each Boolean has three states: null leaves the setting as it is, true enables it and false
     * disables it.
     */
    private Boolean projectAdminCanManageMembers;
    private Boolean projectAdminCanManageResources;
    private Boolean projectAdminCanIndexResources;
    private Boolean projectAdminCanManageRemoteRepository;
    private Boolean projectAdminCanCreateRemoteRepository;
    private Boolean projectAdminCanDeleteRemoteRepository;
    private Boolean projectAdminCanCreateLocalRepository;
    private Boolean projectAdminCanDeleteLocalRepository;
    private Boolean projectAdminCanCreateVirtualRepository;
    private Boolean projectAdminCanDeleteVirtualRepository;
    private StorageQuotaEntity storageQuota;
}
