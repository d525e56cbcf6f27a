/*
 * Schedules the federation keep-alive ping as a refreshable job whose interval comes from the
 * configuration key taskFederationKeepaliveIntervalSeconds. Each run opens a quiet Jaeger tracer
 * and puts its trace id into the logging MDC. It then has KeepAliveFedServerService ping all
 * federation servers, and clears the MDC afterwards.
 */
package org.jalrenor.access.server.service.communication.sync;

import io.jaegertracing.internal.JaegerTracer;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.app.context.RefreshableScheduledJob;
import org.jalrenor.common.opentracing.OpenTracerBuilder;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class KeepAliveServerScheduledJob extends RefreshableScheduledJob<AccessConfiguration> {

    private final KeepAliveFedServerService keepAliveService;

    @Autowired
    public KeepAliveServerScheduledJob(ConfigurableApplicationContext applicationContext,
                                       TaskScheduler taskScheduler,
                                       AccessInternalConfigurationService configurationService,
                                       KeepAliveFedServerService keepAliveService,
                                       MultiTenantService multiTenantService) {
        super(applicationContext, configurationService, taskScheduler,
                "KeepAliveFederationServers",
                AccessConfigurationKey.taskFederationKeepaliveIntervalSeconds,
                accessConfiguration -> multiTenantService.isEnabled() ? 0 : accessConfiguration
                        .getTask().getFederationKeepaliveIntervalSeconds());
        this.keepAliveService = keepAliveService;
    }

    @Override
    protected void run() {
        try (JaegerTracer tracer = OpenTracerBuilder.getQuietJaegerTracer("KeepAliveFederationServers")) {
            // Each run starts a fresh span, so log lines from one run share a single trace id
            // under the uber-trace-id key.
            MDC.put("uber-trace-id", tracer.buildSpan("run").start().context().toTraceId());
            log.debug("Start pinging federation servers");
            keepAliveService.pingFederationServers();
        } finally {
            // Clearing the whole MDC keeps this run's trace id off later work on the same
            // scheduler thread; it also drops any other MDC entries on that thread.
            MDC.clear();
        }
    }

}
