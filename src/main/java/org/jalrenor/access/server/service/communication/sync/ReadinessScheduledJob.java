/*
 * Runs the readiness check on a fixed interval worked out at construction from system
 * configuration. It also runs once straight from the constructor, so readiness is checked before
 * the first scheduled tick. Each run wraps ReadinessService.isReady in a quiet tracer whose trace
 * id goes into the MDC, then clears the MDC.
 */
package org.jalrenor.access.server.service.communication.sync;

import io.jaegertracing.internal.JaegerTracer;

import java.util.concurrent.TimeUnit;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.scheduler.SystemScheduledJob;
import org.jalrenor.common.opentracing.OpenTracerBuilder;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class ReadinessScheduledJob extends SystemScheduledJob {

    private final ReadinessService readinessService;

    @Autowired
    public ReadinessScheduledJob(ConfigurableApplicationContext applicationContext,
                                 TaskScheduler taskScheduler,
                                 ReadinessService readinessService,
                                 InternalAccessHome internalAccessHome,
                                 MultiTenantService multiTenantService) {
        super(applicationContext, taskScheduler, "Readiness",
                getIntervalMillis(internalAccessHome, multiTenantService.isEnabled()));
        this.readinessService = readinessService;
        // Must come after readinessService is assigned. isReady does not catch
        // DataSourceHealthException from the DB ping, so a database failure here propagates out of
        // the constructor.
        run();
    }

    private static long getIntervalMillis(InternalAccessHome internalAccessHome, boolean isMultiTenantEnabled) {
        // Multi-tenant mode ignores access.healthCheck.intervalSecs and uses 15; otherwise that
        // setting defaults to 15 when absent.
        int intervalSecs = isMultiTenantEnabled ? 15 :
                internalAccessHome.getSysConf().getInt("access.healthCheck.intervalSecs", 15);
        // Floor of 3 seconds: a configured 1 becomes 3000 ms, while 20 becomes 20000 ms.
        return TimeUnit.SECONDS.toMillis(Math.max(intervalSecs, 3));
    }

    @Override
    protected void run() {
        try (JaegerTracer tracer = OpenTracerBuilder.getQuietJaegerTracer("PingAccessDB")) {
            MDC.put("uber-trace-id", tracer.buildSpan("run").start().context().toTraceId());
            readinessService.isReady();
        } finally {
            MDC.clear();
        }
    }

}
