/*
 * Immutable Lombok value holding a project's whole lifecycle: its key, its category groups, and
 * created and modified long values.
 */
package org.jalrenor.access.server.service.lifecycles;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.security.SecurityEntity;

@Value
@Builder(toBuilder = true)
public class LifecycleModel implements SecurityEntity {

    String projectKey;

    List<LifecycleCategoryModel> categories;

    long created;

    long modified;
}
