/*
 * Immutable batch of per-project cache changes, built one change at a time.
 */
package org.jalrenor.access.server.service.projects;

import java.util.List;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

@Value
@Builder
public class ProjectCacheChanges {
    @Singular
    List<ProjectCacheChange> changes;
}
