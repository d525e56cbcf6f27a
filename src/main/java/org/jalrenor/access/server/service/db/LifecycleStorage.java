/*
 * Declares the storage contract for project lifecycles, and takes part in backup through
 * Backupable over all lifecycles. Lifecycles are created from a default or explicitly, read and
 * replaced per project, and deleted per project or all together. Stage keys can be checked for
 * use, or removed from lifecycles.
 */
package org.jalrenor.access.server.service.db;

import java.util.List;

import org.jalrenor.access.server.model.EnvironmentDetailsEntity;
import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.service.lifecycles.LifecycleCategoryModel;
import org.jalrenor.access.server.service.lifecycles.LifecycleModel;

/**
 * Storage of project lifecycles: the ordered stages a project promotes through.
 */
public interface LifecycleStorage extends Backupable<List<LifecycleModel>> {

    void createLifecycle(LifecycleModel entity);

    void createDefaultLifecycle();

    /**
     * Builds the project's lifecycle from the default one.
     */
    void createProjectLifecycleFromDefault(String projectKey);

    LifecycleModel getLifecycle(String projectKey);

    List<LifecycleModel> getAll();

    EnvironmentDetailsEntity getLifecyclesUsingStage(String projectKey, String stageKey);

    /**
     * Replaces the project's categories with the given list and returns the stored lifecycle.
     */
    LifecycleModel updateLifecycle(String projectKey, List<LifecycleCategoryModel> categories);

    void deleteLifecycle(String projectKey);

    void deleteAll();

    /**
     * Removes the stage from lifecycles. validateStageNotUsedInLifecycle is the separate check for
     * whether a stage is still in use.
     */
    void deleteStageFromLifecycles(String stageKey);

    void validateStageNotUsedInLifecycle(String stageKey);

    boolean isExportEnabled();
}

