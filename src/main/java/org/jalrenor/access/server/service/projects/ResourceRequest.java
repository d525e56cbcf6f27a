package org.jalrenor.access.server.service.projects;

import java.util.Map;

import org.jalrenor.access.server.model.project.ProjectResourcesEntity;

/**
 * A request on project resources, keyed by resource type key.
 */
public interface ResourceRequest {
    Map<String, ProjectResourcesEntity> getResources();
}
