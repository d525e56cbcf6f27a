package org.jalrenor.access.server.service.projects;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.model.project.RoleEntity;

/**
 * Published after a global role was added, edited or removed.
 */
@Value
@Builder
public class RoleChangeEvent {
    String roleName;
    RoleEntity role;
    RoleChangeType type;
    boolean isV2Only;
}
