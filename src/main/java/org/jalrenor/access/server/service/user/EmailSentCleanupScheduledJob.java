/*
 * Runs the invitation-limitations log cleanup through the refreshable task-scheduler mechanism,
 * driven by the invite-limitations configuration key. The interval function yields 0 whenever
 * multi-tenancy or the job scheduler is enabled. This leaves the work to
 * DistributedEmailSentCleanupJob, which registers only when the job scheduler is enabled.
 * Otherwise the interval follows the invite-limitations settings.
 */
package org.jalrenor.access.server.service.user;

import jakarta.annotation.Nonnull;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.InvitationLimitationsStorage;
import org.jalrenor.app.context.RefreshableScheduledJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Component
@Deprecated(forRemoval = true)
public class EmailSentCleanupScheduledJob extends RefreshableScheduledJob<AccessConfiguration> {

    private final InvitationLimitationsStorage emailsLogStorage;

    private static final Logger log = LoggerFactory.getLogger(EmailSentCleanupScheduledJob.class);

    @Autowired
    public EmailSentCleanupScheduledJob(@Nonnull ConfigurableApplicationContext applicationContext,
                                        @Nonnull AccessInternalConfigurationService internalConfigurationService,
                                        @Nonnull TaskScheduler taskScheduler,
                                        @Nonnull InvitationLimitationsStorage emailsLogStorage,
                                        @Nonnull MultiTenantService multiTenantService
    ) {
        // The lambda is called with the access configuration and must return the interval in
        // seconds.
        super(applicationContext, internalConfigurationService, taskScheduler, "EmailsLogCleanup", AccessConfigurationKey.securityInviteLimitations,
                (accessConfiguration) -> {
                    // Returning 0 here keeps this job and DistributedEmailSentCleanupJob from both
                    // getting a configured interval when the job scheduler is on.
                    if (multiTenantService.isEnabled() || internalConfigurationService.getSystemConfiguration().getJobSchedulerConfig().isEnabled()) {
                        return 0;
                    }
                    // Otherwise the interval is the maintenance interval when invite limitations
                    // are enabled, and 0 when they are disabled.
                    return accessConfiguration.getSecurity().getInviteLimitations().getEnabled()
                            ? accessConfiguration.getSecurity().getInviteLimitations().getMaintenanceIntervalSecs() : 0;
                });
        this.emailsLogStorage = emailsLogStorage;
    }

    /**
     * Each run delegates entirely to the storage's cleanup.
     */
    protected void run() {
        log.debug("Start cleanup emails log table.");
        emailsLogStorage.cleanup();
    }
}
