/*
 * Deprecated scheduled job that publishes an OutdatedSecurityChangeRemoval event on each run,
 * inside a fresh tracing span whose trace id goes into the logging MDC. The interval function
 * passed to the base job gives the stale-event interval only when multi-tenancy is off and the
 * system job scheduler is disabled, and 0 otherwise. That is the case
 * DistributedFederationEventsCleanUpJob leaves out.
 */
package org.jalrenor.access.server.service.communication.federation;

import io.jaegertracing.internal.JaegerTracer;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.immutable.federation.ConfigFederationOutbound;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.security.OutdatedSecurityChangeRemoval;
import org.jalrenor.app.context.RefreshableScheduledJob;
import org.jalrenor.common.opentracing.OpenTracerBuilder;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@Deprecated(forRemoval = true)
public class FederationCleanupService extends RefreshableScheduledJob<AccessConfiguration> {

    private final ApplicationEventPublisher eventPublisher;

    @Autowired
    public FederationCleanupService(ConfigurableApplicationContext applicationContext,
                                    AccessInternalConfigurationService internalConfigurationService,
                                    ApplicationEventPublisher eventPublisher,
                                    TaskScheduler taskScheduler,
                                    MultiTenantService multiTenantService) {
        // && binds tighter than ?:, so both conditions must hold to get a non-zero interval. The
        // lambda ignores its config argument and reads the current configuration through the
        // service instead.
        super(applicationContext, internalConfigurationService, taskScheduler, "federationCleanupService",
                AccessConfigurationKey.federationOutbound, config -> !multiTenantService.isEnabled() &&
                !internalConfigurationService.getSystemConfiguration().getJobSchedulerConfig().isEnabled() ?
                retrieveIntervalSeconds(internalConfigurationService) : 0);
        this.eventPublisher = eventPublisher;
    }

    private static Integer retrieveIntervalSeconds(AccessInternalConfigurationService internalConfigurationService) {
        ConfigFederationOutbound outbound = internalConfigurationService.getConfiguration()
                .getFederation().getOutbound();


        int considerStaleHours = outbound.getConsiderStaleHours();
        float deleteStaleEventsFactor = outbound.getDeleteStaleEventsFactor();
        int secondsInHour = (int) TimeUnit.HOURS.toSeconds(1L);

        // Uses the same formula as the distributed job. For example, 48 hours with factor 0.25
        // gives 48*0.25*3600 = 43200 seconds, and fractions of a second are truncated.
        return (int) (considerStaleHours * deleteStaleEventsFactor * secondsInHour);
    }

    @Override
    protected void run() {
        // The tracer is closed by try-with-resources when the run ends, whether or not publishing
        // throws.
        try (JaegerTracer tracer = OpenTracerBuilder.getQuietJaegerTracer("FederationCleanupService")) {
            // A span is started only to get a new trace id for this run's log lines.
            MDC.put("uber-trace-id", tracer.buildSpan("run").start().context().toTraceId());
            log.info("Running clean up of outdated Federation events");
            eventPublisher.publishEvent(new OutdatedSecurityChangeRemoval());
            log.debug("Finished clean up of outdated Federation events");
        } finally {
            // Removed in finally so the scheduler thread does not carry this run's id into
            // unrelated work.
            MDC.remove("uber-trace-id");
        }
    }
}
