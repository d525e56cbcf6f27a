package org.jalrenor.access.server.db.entity;

import lombok.Builder;

/**
 * A row of access_project_resource_environments.
 */
@Builder(toBuilder = true)
public record DbProjectResourceEnvironment(
        long resourceId,
        long environmentId) {
}
