/*
 * Runs a subclass task on a period read from configuration and reschedules it whenever that
 * configuration key changes. postConstruct registers a callback for the key, and each time the
 * callback fires, the interval function is applied to the new configuration. Any existing schedule
 * is then cancelled and a new periodic schedule is created, or none if the interval is zero or
 * negative. Each scheduled tick goes through conditionallyRun, which calls run only while the
 * Spring context is running.
 */
package org.jalrenor.access.server.service.spring;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.PostConstruct;

import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.PeriodicTrigger;

/**
 * Wraps a job with a wrapped execution routine, enforcing registered-configuration based periodic scheduling and common behaviour.
 */
public abstract class RefreshableScheduledJob {

    protected final AccessInternalConfigurationService internalConfigurationService;

    private final TaskScheduler taskScheduler;
    private final String jobName;
    private final AccessConfigurationKey configurationKey;
    private final Function<AccessConfiguration, Integer> retrieveIntervalSeconds;
    private final ConfigurableApplicationContext configurableApplicationContext;
    private static final Logger log = LoggerFactory.getLogger(RefreshableScheduledJob.class);

    /**
     * Holds the single live schedule; it is replaced on each interval change and set to null when
     * the job is disabled.
     */
    private ScheduledFuture<?> currentJob;

    public RefreshableScheduledJob(ConfigurableApplicationContext configurableApplicationContext,
                                   AccessInternalConfigurationService internalConfigurationService,
                                   TaskScheduler taskScheduler,
                                   String jobName,
                                   AccessConfigurationKey configurationKey,
                                   Function<AccessConfiguration, Integer> retrieveIntervalSeconds) {
        this.internalConfigurationService = internalConfigurationService;
        this.taskScheduler = taskScheduler;
        this.jobName = jobName;
        this.configurationKey = configurationKey;
        this.retrieveIntervalSeconds = retrieveIntervalSeconds;
        this.configurableApplicationContext = configurableApplicationContext;
    }

    @PostConstruct
    public void postConstruct() {
        internalConfigurationService.registerAndExecute(configurationKey, diffResult -> {
            // The Integer result is unboxed here, so the function must not return null.
            int intervalSeconds = retrieveIntervalSeconds.apply(diffResult.getNewAccessConfiguration());
            if (intervalSeconds > 0) {
                log.info("Scheduling {} task to run every {} seconds", jobName, intervalSeconds);
                if (currentJob != null) {
                    // cancel(false) lets a run already in progress finish rather than interrupting
                    // it; for example, moving from 60 to 30 seconds cancels the 60-second schedule
                    // and starts a 30-second one.
                    currentJob.cancel(false);
                }
                // PeriodicTrigger defaults to fixed delay, so the interval is measured from the
                // end of one run to the start of the next.
                Trigger trigger = new PeriodicTrigger(intervalSeconds, TimeUnit.SECONDS);
                currentJob = taskScheduler.schedule(this::conditionallyRun, trigger);
            } else {
                log.info("{} task is disabled.", jobName);
                if (currentJob != null) {
                    currentJob.cancel(false);
                    currentJob = null;
                }
            }
        });
    }

    private void conditionallyRun() {
        // Ticks can fire before the context has started or after it has stopped; in both cases the
        // run is skipped rather than queued.
        if (!configurableApplicationContext.isRunning()) {
            log.debug("Skipping {} execution, spring context is not active yet", jobName);
            return;
        }
        run();
    }

    protected abstract void run();
}
