/*
 * Schedules the password-expiry reminder through the refreshable task-scheduler mechanism, keyed
 * to the password-expiry notification configuration. The actual work is done by
 * DistributedPasswordExpiryEmailReminderJob. The interval is one day, except 0 when multi-tenancy
 * or the job scheduler is enabled, which is when the distributed job handles its own scheduling.
 */
package org.jalrenor.access.server.service.user;

import jakarta.annotation.Nonnull;

import java.util.concurrent.TimeUnit;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.app.context.RefreshableScheduledJob;
import org.jalrenor.config.service.InternalConfigurationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Deprecated(forRemoval = true)
@Component
public class PasswordExpiryEmailReminderScheduledJob extends RefreshableScheduledJob<AccessConfiguration> {

    private static final Logger log = LoggerFactory.getLogger(PasswordExpiryEmailReminderScheduledJob.class);
    private final DistributedPasswordExpiryEmailReminderJob job;

    @Autowired
    public PasswordExpiryEmailReminderScheduledJob(@Nonnull ConfigurableApplicationContext applicationContext,
                                                   @Nonnull InternalConfigurationService<AccessConfiguration, ?> internalConfigurationService,
                                                   @Nonnull TaskScheduler taskScheduler, AccessInternalConfigurationService accessConfig,
                                                   MultiTenantService multiTenantService, DistributedPasswordExpiryEmailReminderJob job) {
        super(applicationContext, internalConfigurationService, taskScheduler, "PasswordExpiryEmailReminder", AccessConfigurationKey.notificationsPasswordExpiry,
                (accessConfiguration) -> {
                    // Either condition gives 0, so this path does not run alongside the
                    // scheduler-registered distributed job.
                    if (multiTenantService.isEnabled() || accessConfig.getSystemConfiguration().getJobSchedulerConfig().isEnabled()) {
                        return 0;
                    }
                    // One day in seconds: 86,400.
                    return (int) TimeUnit.DAYS.toSeconds(1);
                });
        this.job = job;
    }

    /**
     * Delegating to the distributed job's run means all of its guards apply here too, including
     * the once-per-day marker shared in platform configuration.
     */
    protected void run() {
        job.run();
    }
}
