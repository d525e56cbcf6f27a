/*
 * Registers the invitation-limitations log cleanup with the shared job scheduler, and keeps its
 * schedule in step with the invite-limitations configuration. All of this happens only when the
 * job scheduler is enabled in the system configuration.
 */
package org.jalrenor.access.server.service.user;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.jobs.JobScheduler;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.configuration.JobSchedulerConfig;
import org.jalrenor.access.server.service.db.InvitationLimitationsStorage;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class DistributedEmailSentCleanupJob {

    public static final String JOB_NAME = "EmailSentCleanupJob";

    public DistributedEmailSentCleanupJob(InternalConfigurationServicePool configurationService,
                                          JobScheduler jobScheduler,
                                          InvitationLimitationsStorage emailsLogStorage) {

        JobSchedulerConfig config = configurationService.getSystemConfiguration().getJobSchedulerConfig();
        // When the job scheduler is disabled, nothing is registered here, and
        // EmailSentCleanupScheduledJob computes a non-zero interval instead.
        if (config.isEnabled()) {
            jobScheduler.register(JOB_NAME, emailsLogStorage::cleanup);
            // Each change to the invite-limitations configuration recomputes the interval from the
            // new configuration and reschedules the job under the same name.
            configurationService.registerAndExecute(AccessConfigurationKey.securityInviteLimitations, result -> {
                int interval = getIntervalSeconds(result.getNewConfiguration());
                log.info("Scheduling {} job with interval secs: {}", JOB_NAME, interval);
                jobScheduler.scheduleFixed(JOB_NAME, interval);

            });
        }
    }

    /**
     * The interval is the configured maintenance interval when invite limitations are enabled, and
     * 0 otherwise.
     */
    private int getIntervalSeconds(AccessConfiguration configuration) {
        if (configuration.getSecurity().getInviteLimitations().getEnabled()) {
            return configuration.getSecurity().getInviteLimitations().getMaintenanceIntervalSecs();
        }
        return 0;
    }
}
