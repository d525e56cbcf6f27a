package org.jalrenor.access.server.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.jalrenor.access.server.service.projects.StageCategory;

/**
 * The stages of one category of a lifecycle, in order.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class LifecycleCategoryEntity {
    StageCategory category;
    List<LifecycleStageEntity> stages;
}
