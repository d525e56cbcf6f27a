/*
 * Immutable pairing of a project key with a map of that project's resources, created through a
 * builder.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.model.project.ProjectResourcesEntity;

@Value
@Builder
public class ProjectUserContextResources {
    String projectKey;
    Map<String, ProjectResourcesEntity> resources;
}
