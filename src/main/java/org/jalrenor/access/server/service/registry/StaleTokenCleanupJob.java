/*
 * Runs the distributed stale token cleanup on a refreshable schedule whose interval comes from the
 * stale admin revoke task setting. The interval function yields 0 instead of the configured
 * seconds whenever multi-tenant mode or the job scheduler config is enabled; what 0 means is up to
 * the base class. Each run only delegates to DistributedStaleTokenCleanupJob.run().
 */
package org.jalrenor.access.server.service.registry;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.app.context.RefreshableScheduledJob;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Component
@Deprecated(forRemoval = true)
public class StaleTokenCleanupJob extends RefreshableScheduledJob<AccessConfiguration> {

    private final DistributedStaleTokenCleanupJob distributedStaleTokenCleanupJob;

    @Autowired
    public StaleTokenCleanupJob(ConfigurableApplicationContext configContext,
                                AccessInternalConfigurationService internalConfig, TaskScheduler scheduler,
                                MultiTenantService multiTenantService,
                                DistributedStaleTokenCleanupJob distributedStaleTokenCleanupJob) {
        // The lambda captures multiTenantService and internalConfig, so both enabled flags are
        // read each time it is called, not once at construction.
        super(configContext, internalConfig, scheduler, "StaleTokenCleanupJob",
                AccessConfigurationKey.taskStaleTokenCleanupIntervalSeconds,
                cfg -> (multiTenantService.isEnabled() || internalConfig.getSystemConfiguration().getJobSchedulerConfig().isEnabled())
                ? 0:cfg.getTask().getStaleAdminRevoke().getIntervalSeconds().intValue());
        this.distributedStaleTokenCleanupJob = distributedStaleTokenCleanupJob;
    }

    @Override
    protected void run() {
        distributedStaleTokenCleanupJob.run();
    }
}
