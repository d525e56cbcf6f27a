package org.jalrenor.access.server.service.environments;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.projects.ProjectScope;
import org.jalrenor.access.server.service.projects.StageCategory;

/**
 * Optional filters of an environment search; a null field does not filter.
 */
@Value
@Builder
public class EnvironmentSearchFilters {
    ProjectScope scope;
    StageCategory category;
}
