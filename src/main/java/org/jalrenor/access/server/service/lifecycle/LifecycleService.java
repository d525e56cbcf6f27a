package org.jalrenor.access.server.service.lifecycle;

import java.util.List;

import org.jalrenor.access.server.model.LifecycleCategoryEntity;
import org.jalrenor.access.server.model.LifecycleEntity;

/**
 * A project's lifecycle: its environments (stages) grouped by stage category, in order.
 */
public interface LifecycleService {

    LifecycleEntity getLifecycle(String projectKey);

    LifecycleEntity updateLifecycle(String projectKey, List<LifecycleCategoryEntity> categories);
}
