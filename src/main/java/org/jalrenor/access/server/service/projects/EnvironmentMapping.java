package org.jalrenor.access.server.service.projects;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.environments.EnvironmentsService;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service responsible for resolving the allowed environments of a project,
 * using the V1 or V2 environments service depending on whether entity V2 is enabled.
 */
@Slf4j
@Service
public class EnvironmentMapping {

    private final EnvironmentsService environmentsServiceV1;
    private final EnvironmentsService environmentsServiceV2;
    private final ProjectsStorageService projectsStorageService;

    public EnvironmentMapping(
            EnvironmentsService environmentsServiceV1,
            @Qualifier("environmentServiceV2") EnvironmentsService environmentsServiceV2,
            ProjectsStorageService projectsStorageService) {
        this.environmentsServiceV1 = environmentsServiceV1;
        this.environmentsServiceV2 = environmentsServiceV2;
        this.projectsStorageService = projectsStorageService;
    }

    /**
     * Get available environments as Map<String, String> for environment ID to name mapping.
     *
     * @return Map of environment ID to name for human-readable environment names
     */
    public Map<String, String> getAllowedEnvIdMap(String projectKey) {
        // The V2 "default" map is the base only when "default" is V2-enabled. If it isn't, the
        // result is just the project's V1 map.
        Map<String, String> allowedEnvIdMap = Maps.newHashMap();
        // If entity V2 is enabled for default project, we use V2 for default project then for other projects.
        // If default project is not V2, we use V1 for both.
        // If default project is V2 but entity project is V1, we use V2 default and V1 for current project.
        // If default project is V2 and entity project is V2, we use V2 for both.
        if (environmentsServiceV1.isEntityV2Enabled("default")) {
            allowedEnvIdMap = environmentsServiceV2.getAllowedEnvIdMap("default");
            if ("default".equals(projectKey)) {
                return allowedEnvIdMap;
            } else  if (environmentsServiceV1.isEntityV2Enabled(projectKey) && projectsStorageService.findByKey(projectKey).isPresent()){
                return environmentsServiceV2.getAllowedEnvIdMap(projectKey);
            }
        }
        // V1 entries are added over the V2 default entries. On a shared ID, the V1 name wins.
        allowedEnvIdMap.putAll(environmentsServiceV1.getAllowedEnvIdMap(projectKey));
        return allowedEnvIdMap;
    }


    /**
     * Get the allowed environments of the passed project as Map<String, String> for environment name to ID mapping.
     *
     * @param projectKey The project key to get allowed environments for
     * @return Map of environment name to ID for the specified project
     */
    public Map<String, String> getAllowedEnvNameMapForProjectKeys(String projectKey) {
        Map<String, String> allowedEnv = Maps.newHashMap();
        // Unlike getAllowedEnvIdMap, this checks the requested project's V2 flag, not the
        // "default" project's.
        if (environmentsServiceV1.isEntityV2Enabled(projectKey)) {
            // Start with the environments of the V2 default project
            allowedEnv = environmentsServiceV2.getEnvironments("default").stream().collect(Collectors.toMap(EnvironmentEntity::getName, EnvironmentEntity::getId));
            if (StringUtils.isBlank(projectKey) || "default".equals(projectKey)) {
                return allowedEnv;
            }
            if (projectsStorageService.findByKey(projectKey).isPresent()) {
                // A project environment with the same name as a default one replaces the default's
                // ID.
                allowedEnv.putAll(environmentsServiceV2.getEnvironments(projectKey).stream().collect(Collectors.toMap(EnvironmentEntity::getName, EnvironmentEntity::getId)));
                return allowedEnv;
            }
            // we will always return default project environments if the project is not found
            return allowedEnv;
        }
        // Set.of rejects null, so a null project key fails here on the V1 path.
        allowedEnv.putAll(environmentsServiceV1.getAllowedEnvNameMapForProjectKeys(Set.of(projectKey)));
        return allowedEnv;
    }
}
