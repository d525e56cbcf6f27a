/*
 * Immutable batch of project config changes, compared by value and assembled through a Lombok
 * builder.
 */
package org.jalrenor.access.server.service.projects;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Singular;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@Builder
public final class ProjectConfigChanges {

    /**
     * Lets the builder add changes one at a time.
     */
    @Singular
    private final List<ProjectConfigChange> changes;
}
