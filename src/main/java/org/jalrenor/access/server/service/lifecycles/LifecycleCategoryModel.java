/*
 * Immutable Lombok value that pairs one stage category with its list of stage models, with
 * toBuilder for changed copies.
 */
package org.jalrenor.access.server.service.lifecycles;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.projects.StageCategory;
import org.jalrenor.access.server.service.security.SecurityEntity;

@Value
@Builder(toBuilder = true)
public class LifecycleCategoryModel implements SecurityEntity {

    StageCategory category;

    List<LifecycleStageModel> stages;
}
