/*
 * Keeps bootstrap projects out of federation while passing changes of every other entity type. For
 * project changes it federates a ProjectModel only when BootstrapEntityPredicate does not mark it
 * as bootstrap. Project changes whose data is null or not a ProjectModel are dropped.
 */
package org.jalrenor.access.server.service.communication.federation.provider.filter;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.communication.federation.BootstrapEntityPredicate;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.projects.ProjectModel;
import org.springframework.stereotype.Component;

/**
 * Filter that excludes bootstrap projects from federation synchronization.
 */
@Component
@Slf4j
public class ExcludeBootstrapProjectsFilter implements FederationFilter {

    @Override
    public FederationEntityType getEntityType() {
        return FederationEntityType.projects;
    }

    @Override
    public boolean shouldFederate(FederationChange federationChange) {
        // Returning true for other types limits this filter to vetoing project changes only.
        if (!getEntityType().equals(federationChange.getEntityType())) {
            return true;
        }
        if (federationChange.getData() instanceof ProjectModel project) {
            boolean shouldFederate = !BootstrapEntityPredicate.isBootstrapProject(project);
            // The bootstrap flag in this log line is derived as the negation of shouldFederate
            // rather than kept in its own variable.
            log.trace("Project [{}] is bootstrap: {}, shouldFederate: {}",
                    project.projectKey(), !shouldFederate, shouldFederate);
            return shouldFederate;
        }

        // instanceof is false for null, so a project change without data is excluded here too.
        log.debug("Excluding project change with null or unexpected data type: {}",
                federationChange.getId());
        return false;
    }
}
