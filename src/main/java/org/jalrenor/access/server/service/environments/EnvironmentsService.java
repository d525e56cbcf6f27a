package org.jalrenor.access.server.service.environments;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalrenor.access.server.model.project.EnvironmentEntity;

/**
 * Environments (lifecycle stages) of the projects: global ones, held by the "default" project, and
 * project-specific ones.
 */
public interface EnvironmentsService {

    List<EnvironmentEntity> getEnvironments(String projectKey);

    List<EnvironmentEntity> getAllEnvironmentsForProject(String projectKey);

    /**
     * Environment ids allowed in the project, mapped to their names.
     */
    Map<String, String> getAllowedEnvIdMap(String projectKey);

    Map<String, String> getAllowedEnvNameMapForProjectKeys(Set<String> projectKeys);

    Boolean isEntityV2Enabled(String projectKey);
}
