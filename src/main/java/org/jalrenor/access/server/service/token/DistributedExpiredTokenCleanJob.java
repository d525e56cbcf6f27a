/*
 * Sets up expired-token revocation when the bean is built, provided the job scheduler is enabled.
 * It registers a job under JOB_NAME that calls revokeAllExpiredTokens, then passes a callback to
 * registerAndExecute for the revoke-cron configuration key. That callback schedules the job with
 * the cron value read from the new configuration.
 */
package org.jalrenor.access.server.service.token;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.jobs.JobScheduler;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.configuration.JobSchedulerConfig;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DistributedExpiredTokenCleanJob {
    public static final String JOB_NAME = "ExpiredTokenCleanJob";

    public DistributedExpiredTokenCleanJob(InternalConfigurationServicePool configurationService,
                                           JobScheduler jobScheduler, InternalTokenService tokenService) {
        JobSchedulerConfig config = configurationService.getSystemConfiguration().getJobSchedulerConfig();
        // When the scheduler is disabled nothing is registered or scheduled, so this node never
        // runs the job.
        if (config.isEnabled()) {

            // The job is registered under JOB_NAME first so that the name exists before the
            // callback's scheduleCron call refers to it.
            jobScheduler.register(JOB_NAME, tokenService::revokeAllExpiredTokens);
            configurationService.registerAndExecute(
                    AccessConfigurationKey.taskRevokeExpiredTokensCron,
                    result -> {
                        log.info("Scheduling {} job with cron: {}", JOB_NAME, result.getNewConfiguration().getTask().getRevokeExpiredTokensCron());
                        // The cron value is taken from the new configuration, so a changed value
                        // reschedules the same named job.
                        String taskCronConf = result.getNewConfiguration().getTask().getRevokeExpiredTokensCron();
                        jobScheduler.scheduleCron(JOB_NAME, taskCronConf);
                    }
            );
        }
    }
}
