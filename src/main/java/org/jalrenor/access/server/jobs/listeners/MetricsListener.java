/*
 * Listens for finished scheduler executions and passes each one to the shared JobStatsHolder,
 * which keeps per-task success and failure counts and a running duration average.
 */
package org.jalrenor.access.server.jobs.listeners;

import com.github.kagkarlsson.scheduler.event.AbstractSchedulerListener;
import com.github.kagkarlsson.scheduler.task.ExecutionComplete;

import org.jalrenor.access.server.jobs.stats.JobStatsHolder;

public class MetricsListener extends AbstractSchedulerListener {


    private final JobStatsHolder jobStatsHolder;

    public MetricsListener(JobStatsHolder jobStatsHolder) {
        this.jobStatsHolder = jobStatsHolder;
    }

    @Override
    public void onExecutionComplete(ExecutionComplete executionComplete) {
        jobStatsHolder.record(executionComplete);
    }
}
