package org.jalrenor.access.server.model.project;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.jalrenor.common.config.diff.GenerateDiffFunction;

/**
 * An environment (lifecycle stage) of a project or a global one; id is the environment key.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@GenerateDiffFunction
public class EnvironmentEntity {
    private String id;
    private String name;
    private String projectKey;
    private int order;
    private StageCategory category;
    private CustomData customData;
    private long created;
    private long modified;
}
