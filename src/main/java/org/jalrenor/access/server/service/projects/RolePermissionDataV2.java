package org.jalrenor.access.server.service.projects;

import java.util.BitSet;
import java.util.Set;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

import org.jalrenor.access.common.ResourceType;

/**
 * The role actions that members (users or groups) hold on a project's resources of one type.
 */
@Value
@Builder(toBuilder = true)
public class RolePermissionDataV2 {
    ResourceType resourceType;
    String projectKey;
    boolean shared;
    boolean readOnly;
    BitSet bitSetActions;
    @Singular
    Set<String> users;
    @Singular
    Set<String> groups;
    @Singular
    Set<String> resources;
}
