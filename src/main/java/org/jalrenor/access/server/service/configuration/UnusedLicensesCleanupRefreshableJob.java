/*
 * Runs the unused-license cleanup as a refreshable scheduled job whose interval comes from the
 * task clean-unused-licenses setting. The superclass is given the configuration key to watch and a
 * function that turns an AccessConfiguration into an interval. Each run opens a tracer, puts a new
 * span's trace id into the logging MDC, delegates to DistributedUnusedLicensesCleanupJob, and then
 * removes the MDC entry.
 */
package org.jalrenor.access.server.service.configuration;

import io.jaegertracing.internal.JaegerTracer;

import jakarta.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.app.context.RefreshableScheduledJob;
import org.jalrenor.common.opentracing.OpenTracerBuilder;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

/**
 * Wrapping DistributedUnusedLicensesCleanupJob class in a refreshable task
 *
 * This class will monitor the task clean unused licenses interval seconds value, and will refresh the job if it changes.
 */
@Component
@Slf4j
public class UnusedLicensesCleanupRefreshableJob extends RefreshableScheduledJob<AccessConfiguration> {

    private final DistributedUnusedLicensesCleanupJob distributedUnusedLicensesCleanupJob;

    /**
     * The configured interval is only used when multi-tenancy and the job scheduler are both disabled,
     * otherwise the interval is 0.
     */
    @Autowired
    public UnusedLicensesCleanupRefreshableJob(@Nonnull ConfigurableApplicationContext configurableApplicationContext,
                                               @Nonnull AccessInternalConfigurationService internalConfigurationService,
                                               @Nonnull TaskScheduler taskScheduler, MultiTenantService multiTenantService,
                                               DistributedUnusedLicensesCleanupJob distributedUnusedLicensesCleanupJob) {
        // The lambda captures multiTenantService and internalConfigurationService, so the interval
        // is recomputed from whichever configuration the superclass passes in, while the scheduler
        // flag is read from the current system configuration at each call.
        super(configurableApplicationContext, internalConfigurationService, taskScheduler, "unusedLicensesCleanup",
                AccessConfigurationKey.taskCleanUnusedLicensesIntervalSeconds,
                accessConfiguration -> getJobInterval(multiTenantService, accessConfiguration, internalConfigurationService));
        this.distributedUnusedLicensesCleanupJob = distributedUnusedLicensesCleanupJob;
    }

    @Override
    protected void run() {
        // Try-with-resources closes the tracer after the job, whether it returns or throws.
        try (JaegerTracer tracer = OpenTracerBuilder.getQuietJaegerTracer("UnusedLicensesCleanup")) {
            MDC.put("uber-trace-id", tracer.buildSpan("run").start().context().toTraceId());
            distributedUnusedLicensesCleanupJob.run();
        } finally {
            // Removing the key in finally keeps this trace id out of later log lines on the same
            // thread even when the job throws.
            MDC.remove("uber-trace-id");
        }
    }

    /**
     * With the setting at 3600 seconds: both flags disabled gives 3600; multi-tenancy enabled
     * gives 0 even if the scheduler is disabled, because the first operand of the && is then false
     * and the scheduler is not consulted.
     */
    private static int getJobInterval(MultiTenantService multiTenantService, AccessConfiguration accessConfiguration, AccessInternalConfigurationService internalConfigurationService) {
        return (!multiTenantService.isEnabled() && !internalConfigurationService.getSystemConfiguration().getJobSchedulerConfig().isEnabled()) ?
                accessConfiguration.getTask().getCleanUnusedLicenses().getIntervalSeconds(): 0;
    }
}
