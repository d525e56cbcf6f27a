/*
 * Periodically manages partitions of the CAS outbox tables through the outbox operator. The
 * constructor registers run with the job scheduler only when the scheduler config is enabled, and
 * schedules it at a fixed interval taken from configuration through a registered config callback.
 * Each run opens a tracing span. With multi-tenancy it walks every tenant from the bridge
 * provider, skipping those whose publish flag is off or unreadable; without it, it handles a
 * single null tenant. Failures are logged and swallowed both per tenant and per run, so neither
 * the tenant loop nor the scheduler sees an exception.
 */
package org.jalrenor.access.server.service.cas;

import io.jaegertracing.internal.JaegerSpan;
import io.jaegertracing.internal.JaegerTracer;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.jobs.JobScheduler;
import org.jalrenor.access.server.service.configuration.CasConfig;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.configuration.JobSchedulerConfig;
import org.jalrenor.common.opentracing.OpenTracerBuilder;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;
import org.slf4j.MDC;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Scheduled distributed job that runs partition maintenance for the CAS outbox tables.
 * In multi-tenant mode every tenant with outbox publishing enabled is processed; tenants
 * with publishing disabled are skipped.
 */
@Slf4j
@Component
@Conditional(CasOutboxSingleTenantCondition.class)
public class DistributedCasOutboxPartitionMaintenanceJob {

    public static final String JOB_NAME = "CasOutboxPartitionMaintenanceJob";

    private final OutboxOperator outboxOperator;
    private final OutboxAppBridgeProvider bridgeProvider;
    private final MultiTenantService multiTenantService;
    private final CasOutboxSchemaInitializer schemaInitializer;
    private final CasConfig casConfig;

    public DistributedCasOutboxPartitionMaintenanceJob(JobScheduler jobScheduler,
                                                       InternalConfigurationServicePool configurationService,
                                                       OutboxOperator casOutboxOperator,
                                                       OutboxAppBridgeProvider casOutboxAppBridgeProvider,
                                                       MultiTenantService multiTenantService,
                                                       CasOutboxSchemaInitializer schemaInitializer) {
        this.outboxOperator = casOutboxOperator;
        this.bridgeProvider = casOutboxAppBridgeProvider;
        this.multiTenantService = multiTenantService;
        this.schemaInitializer = schemaInitializer;
        // The config object is captured once here, and its publish flag is read later, per tenant,
        // while that tenant's context is loaded.
        this.casConfig = configurationService.getSystemConfiguration().getCasConfig();
        JobSchedulerConfig jobSchedulerConfig = configurationService.getSystemConfiguration().getJobSchedulerConfig();
        if (jobSchedulerConfig.isEnabled()) {
            jobScheduler.register(JOB_NAME, this::run);
            // The callback reschedules the job with the interval from the new configuration, so
            // changing that key changes the period.
            configurationService.registerAndExecute(
                    AccessConfigurationKey.taskCasOutboxPartitionMaintenanceIntervalSeconds,
                    config -> {
                        int interval = config.getNewConfiguration().getTask().getCasOutboxPartitionMaintenance().getIntervalSeconds();
                        log.info("Scheduling {} with interval: {}s (MT={})", JOB_NAME, interval, multiTenantService.isEnabled());
                        jobScheduler.scheduleFixed(JOB_NAME, interval);
                    }
            );
        }
    }

    void run() {
        // Try-with-resources closes the tracer. The outer catch logs any exception, including one
        // from building the tracer, instead of letting it reach the scheduler.
        try (JaegerTracer tracer = OpenTracerBuilder.getQuietJaegerTracer(JOB_NAME)) {
            JaegerSpan jobSpan = tracer.buildSpan("run").start();
            try {
                MDC.put("uber-trace-id", jobSpan.context().toTraceId());
                runMaintenance();
            } finally {
                jobSpan.finish();
                // Removing the trace id keeps it out of later log lines written on the same
                // thread.
                MDC.remove("uber-trace-id");
            }
        } catch (Exception e) {
            log.warn("CAS outbox partition maintenance cycle failed: {}", e.getMessage(), e);
        }
    }

    void runMaintenance() {
        if (multiTenantService.isEnabled()) {
            List<String> tenants = bridgeProvider.getAllTenants();
            for (String tenantId : tenants) {
                // Avoid expanding outbox partitions for tenants that have publishing disabled
                if (!isPublishEnabled(tenantId)) {
                    continue;
                }
                managePartitionsForTenant(tenantId);
            }
        } else {
            // Single-tenant mode checks no publish flag and skips schema initialization, passing
            // null as the tenant.
            managePartitionsForTenant(null);
        }
    }

    /**
     * Resolves {@code casConfig.isOutboxPublishEnabled()} within the given tenant's context,
     * clearing the tenant context afterwards. Returns false if the flag cannot be resolved.
     */
    private boolean isPublishEnabled(String tenantId) {
        try {
            multiTenantService.loadTenantContext(tenantId);
            return casConfig.isOutboxPublishEnabled();
        } catch (Exception e) {
            log.debug("CAS: could not resolve publish flag for tenant {}, skipping maintenance: {}", tenantId, e.getMessage());
            return false;
        } finally {
            // Clearing in finally runs on every path, so partition work and the next tenant's
            // check never run under this tenant's context.
            multiTenantService.clearTenantContext();
        }
    }

    private void managePartitionsForTenant(String tenantId) {
        try {
            // Each tenant's outbox schema is ensured before its partitions are managed; a failure
            // here skips managePartitions for that tenant only.
            if (tenantId != null) {
                schemaInitializer.ensureInitialized(tenantId);
            }
            boolean changed = outboxOperator.managePartitions(tenantId);
            log.debug("CAS outbox partition maintenance for tenant={} completed (changesApplied={})", tenantId, changed);
        } catch (Exception e) {
            log.warn("CAS outbox partition maintenance failed for tenant {}: {}", tenantId, e.getMessage(), e);
        }
    }
}
