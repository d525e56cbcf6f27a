/*
 * Runs a recurring job whose only action is to publish an OutdatedSecurityChangeRemoval event,
 * leaving the deletion to the listeners of that event. Scheduling happens only when the system job
 * scheduler is enabled. The interval is computed from the federation outbound configuration and
 * rescheduled each time that configuration section changes.
 */
package org.jalrenor.access.server.service.communication.federation;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.immutable.federation.ConfigFederationOutbound;
import org.jalrenor.access.server.jobs.JobScheduler;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.configuration.JobSchedulerConfig;
import org.jalrenor.access.server.service.security.OutdatedSecurityChangeRemoval;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DistributedFederationEventsCleanUpJob {
    public static final String JOB_NAME = "FederationEventsCleanJob";

    private final ApplicationEventPublisher publisher;

    public DistributedFederationEventsCleanUpJob(
            InternalConfigurationServicePool configurationService,
            JobScheduler jobScheduler,
            ApplicationEventPublisher publisher) {
        this.publisher = publisher;
        JobSchedulerConfig config = configurationService.getSystemConfiguration().getJobSchedulerConfig();

        // When the scheduler is disabled, the job is neither registered nor scheduled here;
        // FederationCleanupService handles that case.
        if (config.isEnabled()) {
            // The job is registered under JOB_NAME before the configuration listener below calls
            // scheduleFixed for the same name.
            jobScheduler.register(JOB_NAME, this::run);
            configurationService.registerAndExecute(AccessConfigurationKey.federationOutbound, configChange -> {
                Integer interval = retrieveIntervalSeconds(configChange.getNewConfiguration());
                log.info("Scheduling {} job with interval secs: {}", JOB_NAME, interval);
                jobScheduler.scheduleFixed(JOB_NAME, interval);
            });
        }
    }

    private void run() {
        log.info("Running clean up of outdated Federation events");
        publisher.publishEvent(new OutdatedSecurityChangeRemoval());
    }

    private Integer retrieveIntervalSeconds(AccessConfiguration configuration) {
        ConfigFederationOutbound outbound = configuration.getFederation().getOutbound();
        int considerStaleHours = outbound.getConsiderStaleHours();
        float deleteStaleEventsFactor = outbound.getDeleteStaleEventsFactor();
        int secondsInHour = (int) TimeUnit.HOURS.toSeconds(1L);

        // The product is computed in float and then truncated. For example, 24 stale hours with
        // factor 0.5 gives 24*0.5*3600 = 43200 seconds, and a factor of 0 gives 0.
        return (int) (considerStaleHours * deleteStaleEventsFactor * secondsInHour);
    }
}
