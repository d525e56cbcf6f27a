/* Stand-in for the maker's application library: a periodic job whose interval is read from the configuration and rescheduled when it changes. */
package org.jalrenor.app.context;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Function;

import org.jalrenor.config.service.ConfigurationKey;
import org.jalrenor.config.service.InternalConfigurationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.PeriodicTrigger;

/**
 * On start and on every change under the configuration key, the interval (seconds) is read from
 * the new configuration and the job rescheduled with a fixed delay; 0 or less disables it. Runs
 * that fall while the application context is not running are skipped.
 *
 * @param <T> the configuration type
 */
public abstract class RefreshableScheduledJob<T> {

    private static final Logger log = LoggerFactory.getLogger(RefreshableScheduledJob.class);

    protected final InternalConfigurationService<T, ?> internalConfigurationService;
    private final ConfigurableApplicationContext applicationContext;
    private final TaskScheduler taskScheduler;
    private final String jobName;
    private final ConfigurationKey configurationKey;
    private final Function<T, Integer> retrieveIntervalSeconds;
    private ScheduledFuture<?> currentJob;

    protected RefreshableScheduledJob(ConfigurableApplicationContext applicationContext,
                                      InternalConfigurationService<T, ?> internalConfigurationService,
                                      TaskScheduler taskScheduler, String jobName, ConfigurationKey configurationKey,
                                      Function<T, Integer> retrieveIntervalSeconds) {
        this.applicationContext = applicationContext;
        this.internalConfigurationService = internalConfigurationService;
        this.taskScheduler = taskScheduler;
        this.jobName = jobName;
        this.configurationKey = configurationKey;
        this.retrieveIntervalSeconds = retrieveIntervalSeconds;
    }

    @PostConstruct
    public void postConstruct() {
        internalConfigurationService.registerAndExecute(configurationKey,
                diffResult -> reschedule(retrieveIntervalSeconds.apply(diffResult.getNewConfiguration())));
    }

    private synchronized void reschedule(Integer intervalSeconds) {
        int interval = intervalSeconds == null ? 0 : intervalSeconds;
        if (currentJob != null) {
            currentJob.cancel(false);
            currentJob = null;
        }
        if (interval > 0) {
            log.info("Scheduling {} task to run every {} seconds", jobName, interval);
            currentJob = taskScheduler.schedule(this::conditionallyRun, new PeriodicTrigger(Duration.ofSeconds(interval)));
        } else {
            log.info("{} task is disabled.", jobName);
        }
    }

    private void conditionallyRun() {
        if (!applicationContext.isRunning()) {
            log.debug("Skipping {} execution, spring context is not active yet", jobName);
            return;
        }
        run();
    }

    protected abstract void run();
}
