/*
 * Immutable value of one environment, built through a Lombok builder. toBuilder lets a caller
 * change fields by building a modified copy. It holds its own key, the owning project key, an int
 * display order, a stage category and custom data, and it implements SecurityEntity.
 */
package org.jalrenor.access.server.service.environments;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.jalrenor.access.server.service.security.SecurityEntity;

/**
 * A stored environment. The "default" project holds the global environments.
 */
@Value
@Builder(toBuilder = true)
public class EnvironmentModel implements SecurityEntity {
    String environmentKey;
    String name;
    String description;
    String projectKey;
    int order;
    StageCategory category;
    CustomData customData;
    long created;
    long modified;
}
