/*
 * Periodic cleanup job that prunes stale registry data. At construction, and only when the job
 * scheduler config is enabled, it registers run under JOB_NAME and schedules it at a fixed
 * interval through a registerAndExecute callback on the interval key. Each run subtracts a
 * configured stale window from the current time to get a cutoff. It asks StaleTokenCleanupService
 * to remove topology nodes and join-admin-tokens older than that cutoff, skipping excluded service
 * types. It then has ServerStorageService delete server rows older than a second, separately
 * configured cutoff, and logs any failure instead of throwing it.
 */
package org.jalrenor.access.server.service.registry;

import io.jaegertracing.internal.JaegerTracer;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.jobs.JobScheduler;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.configuration.JobSchedulerConfig;
import org.jalrenor.access.server.service.db.ServerStorageService;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.opentracing.OpenTracerBuilder;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

/**
 * Background job that removes stale topology nodes and their join-admin-tokens, and deletes stale entries
 * from the access_servers table.
 */
@Slf4j
@Component
public class DistributedStaleTokenCleanupJob {
    private final InternalConfigurationServicePool configurationService;
    private final JobScheduler jobScheduler;
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final StaleTokenCleanupService staleTokenCleanupService;
    private final ServerStorageService serverStorageService;
    /**
     * Used as the scheduler key for both register and scheduleFixed, as the tracer name and in log
     * text.
     */
    public static final String JOB_NAME = "StaleTokenCleanupJob";

    public DistributedStaleTokenCleanupJob(JobScheduler jobScheduler, InternalConfigurationServicePool configurationService,
                                           AccessNodeIdProvider accessNodeIdProvider,
                                           StaleTokenCleanupService staleTokenCleanupService,
                                           ServerStorageService serverStorageService) {
        this.jobScheduler = jobScheduler;
        this.configurationService = configurationService;
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.staleTokenCleanupService = staleTokenCleanupService;
        this.serverStorageService = serverStorageService;

        // Only register the stale token cleanup job if enabled in config
        JobSchedulerConfig config = configurationService.getSystemConfiguration().getJobSchedulerConfig();
        // When disabled, nothing is registered or scheduled, so run executes only if something
        // calls it directly.
        if (config.isEnabled()) {
            // Registration comes before scheduling, which refers to the job only by JOB_NAME.
            jobScheduler.register(JOB_NAME, this::run);
            this.configurationService.registerAndExecute(AccessConfigurationKey.taskStaleTokenCleanupIntervalSeconds, result -> {
                log.info("Scheduling {} job with interval: {}", JOB_NAME, result.getNewConfiguration().getTask().getStaleAdminRevoke().getIntervalSeconds());
                // The interval is read from the new configuration handed to the callback, not from
                // the service's current state.
                jobScheduler.scheduleFixed(JOB_NAME, result.getNewConfiguration().getTask().getStaleAdminRevoke().getIntervalSeconds());
            });
        }
    }

    public void run() {
        try (JaegerTracer tracer = OpenTracerBuilder.getQuietJaegerTracer(JOB_NAME)) {
            // Each log line of this run carries the trace id; the finally block removes it so the
            // thread does not keep it after the run.
            MDC.put("uber-trace-id", tracer.buildSpan("run").start().context().toTraceId());
            try {
                // The node id is used in logs and is also passed to deleteStaleServers.
                String serverName = accessNodeIdProvider.getId();
                log.info("Starting Access job to remove stale nodes and join-admin-tokens on server: {}", serverName);
                int considerStaleSeconds = configurationService.getInternalConfigurationService().getConfiguration().getTask().getStaleAdminRevoke().getConsiderStaleSeconds();
                List<String> excludedServiceTypes = configurationService.getInternalConfigurationService().getConfiguration().getTask().getStaleAdminRevoke().getExcludedServiceTypes();
                long considerStaleMillis = TimeUnit.SECONDS.toMillis(considerStaleSeconds);
                // For example, with considerStaleSeconds 3600 and now at 1,700,000,000,000 ms, the
                // cutoff is 1,699,996,400,000 and older entries count as stale.
                long latestFreshMillis = ClockUtils.epochMillis() - considerStaleMillis;
                RemovedStaleDetails removedStaleDetails = staleTokenCleanupService.removeStaleBefore(latestFreshMillis, excludedServiceTypes);
                // Whole-second truncation only affects the log message, not the cutoff used for
                // removal.
                long latestFreshSeconds = TimeUnit.MILLISECONDS.toSeconds(latestFreshMillis);
                // Runs that remove nothing log at debug, so routine runs stay quiet at info level.
                if (removedStaleDetails.getRemovedTopologyNodesCount() == 0 && removedStaleDetails.getRemovedAdminTokenCount() == 0) {
                    String logMessage = generateMessage(0, 0, latestFreshSeconds);
                    log.debug(logMessage);
                } else {
                    String logMessage = generateMessage(removedStaleDetails.getRemovedTopologyNodesCount(), removedStaleDetails.getRemovedAdminTokenCount(), latestFreshSeconds);
                    log.info(logMessage);
                }

                // Clean up stale entries in access_servers table
                int serverStaleSeconds = configurationService.getInternalConfigurationService().getConfiguration()
                        .getTask().getStaleServerCleanup().getConsiderStaleSeconds();
                long serverStaleMillis = TimeUnit.SECONDS.toMillis(serverStaleSeconds);
                // Uses its own stale window and a fresh clock read, independent of the token
                // cutoff above.
                long serverCutoffMillis = ClockUtils.epochMillis() - serverStaleMillis;
                int removedStaleServers = serverStorageService.deleteStaleServers(serverCutoffMillis, serverName);
                // Zero deletions produce no log line at all.
                if (removedStaleServers > 0) {
                    log.info("Removed {} stale entries from access_servers table (older than {} seconds)",
                            removedStaleServers, serverStaleSeconds);
                }
            } catch (Exception e) {
                // An exception in token cleanup also skips server cleanup, since both share this
                // try; the job returns normally either way.
                log.error("Failed to remove stale nodes and join-admin-tokens", e);
            } finally {
                MDC.remove("uber-trace-id");
            }
        }
    }

    private static String generateMessage(int removedTopologyNodesCount, int removedAdminTokenCount, long latestFreshSeconds) {
        // The cutoff seconds are rendered as UTC wall time without a zone suffix.
        return String.format("Removed %s Stale Nodes and %s Join-Admin-Tokens from before: %s ", removedTopologyNodesCount, removedAdminTokenCount, LocalDateTime.ofEpochSecond(latestFreshSeconds, 0, ZoneOffset.UTC));
    }
}
