/*
 * Project limit, current project count and an exceeded flag, immutable.
 */
package org.jalrenor.access.server.service.projects;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ProjectsLimit {
    long limit;
    long numberOfProjects;
    boolean limitExceed;
}
