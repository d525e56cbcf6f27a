/*
 * Declares the storage contract for environments and their custom data, and takes part in backup
 * through Backupable over the full list. Most operations come in two forms, with and without a
 * project key. Bulk operations cover defaults, wipes, ordering and a lookup by numeric project
 * ids.
 */
package org.jalrenor.access.server.service.db;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.service.environments.EnvironmentModel;

/**
 * Storage of project environments (lifecycle stages) and their custom data.
 */
public interface EnvironmentsStorage extends Backupable<List<EnvironmentModel>> {

    void create(EnvironmentModel model);

    EnvironmentModel create(String projectKey, EnvironmentModel model);

    EnvironmentModel createFederated(String projectKey, EnvironmentModel entity);

    List<EnvironmentModel> list();

    List<EnvironmentModel> list(String projectKey);

    /**
     * The two flags choose whether the result also holds global environments and whether custom
     * data is loaded with each model.
     */
    List<EnvironmentModel> list(String projectKey, boolean includeGlobal, boolean includeCustomData);

    /**
     * Returns an empty Optional when there is no match, rather than throwing.
     */
    Optional<EnvironmentModel> get(String projectKey, String name);

    List<EnvironmentModel> getAll();

    EnvironmentModel rename(String name, String newName);

    EnvironmentModel rename(String projectKey, String name, String newName);

    EnvironmentModel update(String projectKey, String name, EnvironmentModel newEnvModel);

    EnvironmentModel update(String projectKey, EnvironmentModel environmentModel);

    EnvironmentModel delete(String name);

    EnvironmentModel delete(String projectKey, String name);

    void deleteAll(String projectKey);

    /**
     * The list order passed in is the order to store.
     */
    void reorder(List<EnvironmentModel> envs);

    void reorder(String projectKey, List<EnvironmentModel> envs);

    void createDefaultEnvironments();

    void deleteAll();

    void addDependabotConfig(boolean dependabotEnabled);

    /**
     * A batch lookup keyed by numeric project id rather than by project key. It returns the
     * environments of all the given projects in one map.
     */
    Map<Long, List<EnvironmentModel>> listByProjectIds(Collection<Long> projectIds);
}

