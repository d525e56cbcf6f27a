/*
 * Immutable value, built through its Lombok builder, describing one security change for a project
 * member and its roles.
 */
package org.jalrenor.access.server.service.projects;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ProjectSecurityConfigChange {
    String projectKey;
    String projectName;
    String memberName;
    ProjectConfigChangeType type;
    ProjectEntityType entityType;
    List<String> roles;
}
