package org.jalrenor.access.server.service.projects;

import java.util.Map;

import lombok.Builder;
import lombok.Data;
import lombok.Singular;

import org.jalrenor.access.server.model.project.ProjectResourcesEntity;

/**
 * Share information of resources owned by the source project, keyed by resource type key.
 */
@Data
@Builder(toBuilder = true)
public class ShareResourcesRequest implements ResourceRequest {
    private String sourceProject;
    @Singular
    private Map<String, ProjectResourcesEntity> resources;
}
