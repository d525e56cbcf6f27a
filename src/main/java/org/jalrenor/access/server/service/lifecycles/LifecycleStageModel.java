/*
 * Immutable Lombok value for one lifecycle stage, with its project key, an ordinal, and created
 * and modified values.
 */
package org.jalrenor.access.server.service.lifecycles;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.security.SecurityEntity;

@Value
@Builder(toBuilder = true)
public class LifecycleStageModel implements SecurityEntity {

    /**
     * Name of the stage in lifecycle.
     */
    String stageName;

    String projectKey;

    int ordinal;

    long created;

    long modified;
}
