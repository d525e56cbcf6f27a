/*
 * Groups project security changes into one immutable value; @Singular lets the builder add each
 * change separately.
 */
package org.jalrenor.access.server.service.projects;

import java.util.List;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

@Value
@Builder
public class ProjectSecurityConfigChanges {
    @Singular
    List<ProjectSecurityConfigChange> changes;
}
