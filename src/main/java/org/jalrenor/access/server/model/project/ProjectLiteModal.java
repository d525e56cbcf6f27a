package org.jalrenor.access.server.model.project;

import lombok.Builder;
import lombok.Value;

/**
 * A project's key and name.
 */
@Value
@Builder
public class ProjectLiteModal {
    String name;
    String projectKey;
}
