package org.jalrenor.access.server.service.projects;

import java.util.Map;

import lombok.Builder;
import lombok.Data;
import lombok.Singular;

import org.jalrenor.access.server.model.project.ProjectResourcesEntity;

/**
 * Moves resources, keyed by resource type key, from the source project to the target project.
 */
@Data
@Builder
public class MoveResourcesRequest implements ResourceRequest {
    private String sourceProject;
    private String targetProject;
    @Singular
    private Map<String, ProjectResourcesEntity> resources;
}
