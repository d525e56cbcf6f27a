package org.jalrenor.access.server.model.project;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.jalrenor.common.config.diff.GenerateDiffFunction;

/**
 * The resources of one resource type in a project, keyed by resource name.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@GenerateDiffFunction
public class ProjectResourcesEntity {
    @Singular
    private Map<String, ProjectResourceEntity> resources;
}
