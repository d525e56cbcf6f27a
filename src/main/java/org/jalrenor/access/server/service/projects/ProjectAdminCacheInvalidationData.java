/*
 * Immutable, builder-made payload naming a project, the member names to evict and whether they are
 * groups.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ProjectAdminCacheInvalidationData {
    String project;
    Set<String> memberNames;
    boolean group;
}
