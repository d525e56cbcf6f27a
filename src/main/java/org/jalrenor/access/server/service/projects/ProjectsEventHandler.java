/*
 * Applies project configuration changes and then announces them to other nodes as a sync event. A
 * single change that is not V2-only is wrapped into a one-element batch and sent through the batch
 * handler, so both kinds of event share the same apply-then-publish order. A batch with no changes
 * is dropped before anything is applied or published.
 */
package org.jalrenor.access.server.service.projects;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.access.server.service.communication.sync.applier.ProjectConfigurationsChangeApplier;
import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.common.ClockUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class ProjectsEventHandler {
    private final ApplicationEventPublisher publisher;
    private final ProjectConfigurationsChangeApplier configurationChangeApplier;

    public ProjectsEventHandler(ApplicationEventPublisher publisher,
                                ProjectConfigurationsChangeApplier configurationChangeApplier) {
        this.publisher = publisher;
        this.configurationChangeApplier = configurationChangeApplier;
    }

    /**
     * Single changes marked V2-only do not match this condition, so this listener does not handle
     * them.
     */
    @EventListener(value = ProjectConfigChange.class, condition = "#projectConfigChange.v2Only == false")
    public void onProjectChange(ProjectConfigChange projectConfigChange) {
        onProjectChanges(ProjectConfigChanges.builder().change(projectConfigChange).build());
    }

    @EventListener(ProjectConfigChanges.class)
    public void onProjectChanges(ProjectConfigChanges projectConfigChanges) {
        log.debug("Change event `{}`", projectConfigChanges);
        if (CollectionUtils.isEmpty(projectConfigChanges.getChanges())) {
            log.debug("Empty project config changes; skipping");
            return;
        }
        // The changes are applied before the sync event is published. If the applier throws, no
        // sync event goes out for the batch.
        configurationChangeApplier.applyConfigurationChanges(projectConfigChanges.getChanges());

        publishSyncEvents(projectConfigChanges);
    }

    private void publishSyncEvents(ProjectConfigChanges projectConfigChanges) {
        // The event carries the whole batch and the current time in epoch milliseconds, taken at
        // publish time.
        publisher.publishEvent(new SyncChange(AccessSyncChangeType.projectConfigurations, ClockUtils.epochMillis(), projectConfigChanges));
    }
}
