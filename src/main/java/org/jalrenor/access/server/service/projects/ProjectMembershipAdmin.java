package org.jalrenor.access.server.service.projects;

import lombok.Value;

/**
 * The logged-in principal's membership in a project.
 */
@Value
public class ProjectMembershipAdmin {
    String projectKey;
    boolean securityAdmin;
    boolean projectAdmin;
}
