/*
 * Reports scheduler executor metrics plus per-task timestamps, failure counts and optional job
 * statistics. collect first adds the executor metrics, then hands the scheduler a callback that
 * appends metrics for each execution it is given. The callback also looks up JobStats from the
 * stats holder for the same task instance. All metrics go into one local list built fresh on each
 * call.
 */
package org.jalrenor.access.server.service.metrics.providers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.jobs.JobScheduler;
import org.jalrenor.access.server.jobs.stats.JobStats;
import org.jalrenor.access.server.jobs.stats.JobStatsHolder;
import org.jalrenor.access.server.service.metrics.MetricUtils;
import org.jalrenor.access.server.service.metrics.providers.util.ProviderUtil;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ScheduledTaskMetricsProvider implements MetricProvider {

    private final JobScheduler scheduler;
    private final JobStatsHolder statsHolder;

    public ScheduledTaskMetricsProvider(JobScheduler scheduler, JobStatsHolder statsHolder) {
        this.scheduler = scheduler;
        this.statsHolder = statsHolder;
    }

    @Override
    public String getName() {
        return "jfac_scheduler";
    }

    @Override
    public String getDescription() {
        return "Access Scheduler metrics provider";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        MetricUtils.addExecutorMetrics(metrics, scheduler.getExecutorMetrics());
        // The callback appends to the local list, so every execution the scheduler passes in adds
        // its metrics to this collection's result.
        scheduler.getTaskMetrics(execution -> {
            // The task instance id is used as the tenantid label. Map.of rejects null values, so a
            // null task name or id throws here.
            Map<String, Object> labels = Map.of(
                    "job_name", execution.getTaskInstance().getTaskName(),
                    "tenantid", execution.getTaskInstance().getId());
            // Missing timestamps are reported as 0 rather than omitted, so 0 means never
            // succeeded, never failed, or no next run. Present values are epoch milliseconds.
            ProviderUtil.addMetricWithLabelsToList(metrics, labels, "last_success", Metric.MetricType.COUNTER, "Last Success", execution.getLastSuccess() != null ? execution.getLastSuccess().toEpochMilli() : 0);
            ProviderUtil.addMetricWithLabelsToList(metrics, labels, "last_failure", Metric.MetricType.COUNTER, "Last Failure", execution.getLastFailure() != null ? execution.getLastFailure().toEpochMilli() : 0);
            ProviderUtil.addMetricWithLabelsToList(metrics, labels, "consecutive_failures", Metric.MetricType.COUNTER, "Consecutive Failures", execution.getConsecutiveFailures());
            ProviderUtil.addMetricWithLabelsToList(metrics, labels, "next_run", Metric.MetricType.COUNTER, "Next Run", execution.getExecutionTime() != null ? execution.getExecutionTime().toEpochMilli() : 0);
            // Statistics are added only when the holder has an entry for the task; otherwise the
            // task gets only the four metrics above.
            Optional<JobStats> jobStats = statsHolder.getStats(execution.getTaskInstance());
            if (jobStats.isPresent()) {
                ProviderUtil.addMetricWithLabelsToList(metrics, labels, "avg_time_taken_millis", Metric.MetricType.GAUGE, "Average Time Taken Millis", jobStats.get().getAvgTimeTakenMillis());
                ProviderUtil.addMetricWithLabelsToList(metrics, labels, "success_count", Metric.MetricType.COUNTER, "Success Count", jobStats.get().getSuccessCount());
                ProviderUtil.addMetricWithLabelsToList(metrics, labels, "failure_count", Metric.MetricType.COUNTER, "Failure Count", jobStats.get().getFailureCount());
            }
        });
        return metrics;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        return 0;
    }
}
