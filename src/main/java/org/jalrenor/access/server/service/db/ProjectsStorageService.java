/*
 * Declares the storage operations for projects, covering creation, lookup by name or key, paging,
 * counting, deletion, update and the mappings from project keys to ids and names. It extends
 * Backupable over a list of ProjectModel, so every implementation also supplies backup export and
 * import. The create, deleteByKey and update operations are marked @Transactional, so with
 * Spring's transaction support each one runs in a transaction.
 */
package org.jalrenor.access.server.service.db;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.service.projects.ProjectModel;
import org.jalrenor.access.server.service.projects.UserContextProjectsRequestModel;
import org.springframework.transaction.annotation.Transactional;

public interface ProjectsStorageService extends Backupable<List<ProjectModel>> {

    @Transactional
    ProjectModel create(ProjectEntity project);

    Optional<ProjectModel> findByName(String name);

    Optional<ProjectModel> findByKey(String key);

    List<ProjectModel> getAll();

    List<ProjectModel> findPaginated(UserContextProjectsRequestModel userContextProjectsRequestModel);

    List<ProjectModel> findPaginated(UserContextProjectsRequestModel userContextProjectsRequestModel, Set<String> projectfilter);

    long count();

    @Transactional
    ProjectModel deleteByKey(String key);

    @Transactional
    ProjectModel update(ProjectModel projectModel);

    void createDefaultProject();

    List<String> getAllProjectKeys();
    Map<String, String> getAllProjectKeysToNames();

    Map<String, Long> getProjectIdsForKeys(List<String> keys);

    List<ProjectModel> findAllByKeys(Set<String> keys);
}
