/*
 * Immutable value object that ties a project role to its project, environment, resource type,
 * flags, and the user, group and resource names it covers; Lombok generates its accessors,
 * equality and builder.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Set;

import lombok.Builder;
import lombok.Data;
import lombok.Singular;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.model.project.RoleEntity;

/**
 * All fields are final, so toBuilder is the way to derive a changed copy.
 */
@Builder(toBuilder = true)
@Data
public final class RolePermissionData {
    private final RoleEntity role;
    private final String projectName;
    private final String projectKey;
    private final String environment;
    private final ResourceType resourceType;
    private final boolean shared;
    private final boolean readOnly;
    @Singular
    private final Set<String> users;
    @Singular
    private final Set<String> groups;
    @Singular
    private final Set<String> resources;
}
