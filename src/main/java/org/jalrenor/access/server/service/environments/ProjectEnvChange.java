/*
 * Immutable value describing one environment added to, or removed from, a project.
 */
package org.jalrenor.access.server.service.environments;

import lombok.Value;

@Value
public class ProjectEnvChange {

    String projectKey;
    String environmentId;
    ProjectEnvChangeType changeType;
    boolean isV2Only;
}
