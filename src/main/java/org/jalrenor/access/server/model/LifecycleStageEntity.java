package org.jalrenor.access.server.model;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A stage of a lifecycle; projectKey is the project that defines the stage.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class LifecycleStageEntity {
    String stageName;
    String projectKey;
}
