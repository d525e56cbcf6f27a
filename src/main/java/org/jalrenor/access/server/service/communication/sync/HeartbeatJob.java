/*
 * Records this node's heartbeat in server storage on a schedule whose interval is read from
 * configuration. Each run tags the thread's MDC with a trace id and stores a heartbeat under the
 * node id. On success it publishes a HeartbeatEvent. If the gap since the previous success has
 * reached the stale threshold, it also publishes a RecoverFromStaleStatusEvent carrying the
 * previous success time. That time is the only state kept between runs.
 */
package org.jalrenor.access.server.service.communication.sync;

import io.jaegertracing.internal.JaegerTracer;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.ServerStorageService;
import org.jalrenor.app.context.RefreshableScheduledJob;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.opentracing.OpenTracerBuilder;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class HeartbeatJob extends RefreshableScheduledJob<AccessConfiguration> {

    private final ServerStorageService serverStorageService;
    private final ApplicationEventPublisher publisher;

    /**
     * Epoch millis of the last accepted heartbeat. It starts at construction time, so the run made
     * by the constructor sees a gap near zero.
     */
    private long lastSuccessfulUpdate;

    private AccessNodeIdProvider accessNodeIdProvider;

    @Autowired
    public HeartbeatJob(ConfigurableApplicationContext applicationContext,
                        AccessInternalConfigurationService internalConfigurationService,
                        TaskScheduler taskScheduler,
                        ServerStorageService serverStorageService,
                        ApplicationEventPublisher publisher,
                        AccessNodeIdProvider accessNodeIdProvider,
                        MultiTenantService multiTenantService) {
        super(applicationContext,
                internalConfigurationService,
                taskScheduler,
                "heartbeat",
                AccessConfigurationKey.taskHeartbeatIntervalSeconds,
                // no heartbeat interval when multi-tenancy is enabled
                accessConfiguration -> multiTenantService.isEnabled() ? 0 : accessConfiguration.getTask().getHeartbeat().getIntervalSeconds());
        this.serverStorageService = serverStorageService;
        this.publisher = publisher;
        this.lastSuccessfulUpdate = ClockUtils.epochMillis();
        this.accessNodeIdProvider = accessNodeIdProvider;
        // Runs once right away. This must stay after the assignments, because run uses each of
        // these fields.
        run();
    }

    @Nonnull
    private String getServerName() {
        return accessNodeIdProvider.getId();
    }

    @Override
    protected void run() {
        try (JaegerTracer tracer = OpenTracerBuilder.getQuietJaegerTracer(HeartbeatJob.class.getSimpleName())) {
            // A new span's trace id goes into the MDC so all log lines of this run share it. The
            // outer finally removes it even when the run throws.
            MDC.put("uber-trace-id", tracer.buildSpan("run").start().context().toTraceId());
            String serverName = getServerName();
            log.debug("Starting Access Heartbeat job");

            try {
                // A false result leaves lastSuccessfulUpdate unchanged, so the gap keeps growing
                // until a later success.
                boolean success = serverStorageService.heartbeat(serverName); // persist heartbeat
                // The threshold is read on every run, so a changed value applies at the next
                // heartbeat.
                int considerStaleSeconds = internalConfigurationService.getConfiguration().getTask().getHeartbeat().getConsiderStaleSeconds();
                long currentTimeMillis = ClockUtils.epochMillis();
                if (success) {
                    publisher.publishEvent(new HeartbeatEvent(currentTimeMillis));
                    // considering server state stale after some time
                    if (currentTimeMillis - lastSuccessfulUpdate >= TimeUnit.SECONDS.toMillis(considerStaleSeconds)) {
                        // Example: with a 30 s threshold, a previous success at 1,000,000 ms and
                        // now 1,031,000 ms, the gap is 31,000 ≥ 30,000, so recovery is published
                        // with 1,000,000. A threshold of 0 makes every success count as a
                        // recovery.
                        log.info("Refreshing server state after it was considered as stale by peers [last previous successful update {}]", lastSuccessfulUpdate);
                        publisher.publishEvent(new RecoverFromStaleStatusEvent(lastSuccessfulUpdate));
                    }
                    log.debug("Updating the last successful timestamp in memory");
                    // This update comes after the stale check, because the recovery event needs
                    // the previous value.
                    lastSuccessfulUpdate = currentTimeMillis;
                }
            } catch (AccessStorageException e) {
                // Only storage failures are caught here; they leave the last success time as it
                // was, and other exceptions leave run. The stack trace is logged at trace level
                // and a short warning at warn level.
                String message = "Access wasn't able to save latest heartbeat";
                log.trace(message, e);
                log.warn(message);
            }
        } finally {
            MDC.remove("uber-trace-id");
        }
    }
}
