package org.jalrenor.access.server.model.authentication;

import lombok.Builder;

/**
 * A Crowd group, and whether a group of that name exists here.
 */
@Builder
public record CrowdGroup(String groupName, String description, Boolean existsInArtifactory) {
}
