/*
 * Reacts to environment changes by refreshing the "Project Admin" role in every project the change
 * touches. Two listeners split on the event's V2-only flag, so only one of them runs for a given
 * event. Without V2-only, the roles and project-admin services are updated directly. With V2-only,
 * UPSERT configuration changes are published through the dispatcher instead. A change in the
 * "default" project fans out to every project, while any other key touches only that project.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.environments.ProjectEnvChange;
import org.jalrenor.access.server.service.environments.ProjectEnvChangeType;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ProjectsEnvironmentEventHandler {
    private final RolesServiceImpl rolesService;
    private final ProjectServiceImpl projectService;
    private final ProjectServiceV2Impl projectServiceV2;
    private final ProjectsV2ConfigChangeDispatcher projectsV2ConfigChangeDispatcher;

    public ProjectsEnvironmentEventHandler(RolesServiceImpl rolesService, ProjectServiceImpl projectService,
                                           ProjectServiceV2Impl projectServiceV2, ProjectsV2ConfigChangeDispatcher projectsV2ConfigChangeDispatcher) {
        this.rolesService = rolesService;
        this.projectService = projectService;
        this.projectServiceV2 = projectServiceV2;
        this.projectsV2ConfigChangeDispatcher = projectsV2ConfigChangeDispatcher;
    }

    /**
     * The SpEL condition is the exact opposite of the one on onEnvironmentChangeV2Only, so the two
     * listeners never both handle one event.
     */
    @EventListener(value = ProjectEnvChange.class, condition = "#projectEnvChange.isV2Only() == false")
    public void onEnvironmentChange(ProjectEnvChange projectEnvChange) {
        String envId = projectEnvChange.getEnvironmentId();
        ProjectEnvChangeType changeType = projectEnvChange.getChangeType();
        log.debug("Processing env change: projectKey=`{}`, envId=`{}`, changeType=`{}`" , projectEnvChange.getProjectKey(), envId, changeType);
        // The "default" key marks a global environment, which can appear in role definitions and
        // in every project's admin role. The key must be non-null because equals is called on it.
        if (projectEnvChange.getProjectKey().equals("default")) {
            // Roles are edited from the environment change first, and only then is the
            // project-admin role updated across all projects.
            rolesService.editRoleFromEnvChanged(envId, changeType);
            projectService.updateProjectAdminOnEnvChangeForAllProjects(envId, changeType);
        } else {
            projectService.updateProjectAdminOnEnvChange(projectEnvChange.getProjectKey(), envId, changeType);
        }
    }
    @EventListener(value = ProjectEnvChange.class, condition = "#projectEnvChange.isV2Only() == true")
    public void onEnvironmentChangeV2Only(ProjectEnvChange projectEnvChange) {
        if (projectEnvChange.getProjectKey().equals("default")) {
            // This builds one V2-only ROLE upsert for "Project Admin" per project key returned by
            // projectServiceV2. When there are no projects, the list is empty.
            List<ProjectConfigChange> projectConfigChanges = projectServiceV2.getAllProjectKeys().stream()
                    .map(projectKey -> ProjectConfigChange.builder()
                            .projectKey(projectKey)
                            .type(ProjectConfigChangeType.UPSERT)
                            .v2Only(true)
                            .entityType(ProjectEntityType.ROLE)
                            .entityNames(Set.of("Project Admin"))
                            .build()
                    )
                    .collect(Collectors.toList());
            // The whole list is published as one batch tagged with the ENVIRONMENT entity type.
            projectsV2ConfigChangeDispatcher.publishConfigurationChanges(projectConfigChanges, ProjectEntityType.ENVIRONMENT);
        } else {
            // For a single project, one UPSERT change of type ENVIRONMENT naming "Project Admin"
            // is published for that key only.
            projectsV2ConfigChangeDispatcher.publishConfigurationChange(projectEnvChange.getProjectKey()
                    , ProjectConfigChangeType.UPSERT
                    , ProjectEntityType.ENVIRONMENT
                    , Collections.singleton("Project Admin")
            );
        }
    }
}
