/*
 * Immutable value, built through its builder, describing one change to a project's entities of a
 * single type.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ProjectConfigChange {
    String projectKey;
    String projectName;
    ProjectConfigChangeType type;
    ProjectEntityType entityType;
    Set<String> entityNames;
    boolean v2Only;
}
