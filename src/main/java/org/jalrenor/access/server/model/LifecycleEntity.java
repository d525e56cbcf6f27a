package org.jalrenor.access.server.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A project's lifecycle: its stage categories in order, and the name of the first release stage.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class LifecycleEntity {
    String projectKey;
    List<LifecycleCategoryEntity> categories;
    String releaseStageName;
}
