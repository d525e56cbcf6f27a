/*
 * Base class for background jobs that Spring schedules once the bean is built and cancels when it
 * is destroyed. Each tick calls the subclass's run, but only while the application context reports
 * that it is running. The scheduled handle is the only mutable state, and it links scheduling to
 * shutdown.
 */
package org.jalrenor.access.server.scheduler;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.TaskScheduler;

public abstract class SystemScheduledJob {

    private final TaskScheduler taskScheduler;
    private final String jobName;
    private final long intervalMillis;
    private final ConfigurableApplicationContext configurableApplicationContext;
    private static final Logger log = LoggerFactory.getLogger(SystemScheduledJob.class);
    /**
     * Stays null when the interval is zero or negative, and close relies on that.
     */
    private ScheduledFuture<?> currentJob;

    public SystemScheduledJob(ConfigurableApplicationContext configurableApplicationContext, TaskScheduler taskScheduler,
            String jobName, long intervalMillis) {
        this.taskScheduler = taskScheduler;
        this.jobName = jobName;
        this.configurableApplicationContext = configurableApplicationContext;
        this.intervalMillis = intervalMillis;
    }

    @PostConstruct
    public void postConstruct() {
        // An interval of 0 or below disables the job. For example, 60000 starts each run 60
        // seconds after the previous one finishes.
        if (intervalMillis > 0L) {
            log.info("Scheduling {} task to run with {} milliseconds fixed delay", jobName, intervalMillis);
            if (currentJob != null) {
                // Cancels an earlier handle without interrupting a run in progress, so a repeated
                // call never leaves two schedules active.
                currentJob.cancel(false);
            }
            currentJob = taskScheduler.scheduleWithFixedDelay(this::conditionallyRun, intervalMillis);
        } else {
            log.info("{} task is disabled.", jobName);
        }
    }

    @PreDestroy
    public void close() {
        // Nothing is scheduled when the job is disabled
        if (currentJob != null) {
            // Passing true interrupts a run that is executing at shutdown.
            currentJob.cancel(true);
        }
    }

    private void conditionallyRun() {
        // Ticks that fire before the context starts, or after it stops, are skipped rather than
        // queued.
        if (!configurableApplicationContext.isRunning()) {
            log.debug("Skipping {} execution, spring context is not active yet", jobName);
            return;
        }
        run();
    }

    protected abstract void run();
}
