/*
 * Runs each scheduled job execution inside a tenant context keyed by the task instance id. When
 * multitenancy is enabled, the context is loaded before the rest of the interceptor chain and the
 * task run. It is cleared in a finally block afterwards, whether the run returns or throws.
 */
package org.jalrenor.access.server.jobs.interceptors;

import com.github.kagkarlsson.scheduler.event.ExecutionChain;
import com.github.kagkarlsson.scheduler.event.ExecutionInterceptor;
import com.github.kagkarlsson.scheduler.task.CompletionHandler;
import com.github.kagkarlsson.scheduler.task.ExecutionContext;
import com.github.kagkarlsson.scheduler.task.TaskInstance;

import org.jalrenor.access.multitenant.MultiTenantService;

/**
 * This interceptor sets the tenant context while running jobs and clears it after job finishes.
 */
public class TenantInterceptor implements ExecutionInterceptor {
    private final MultiTenantService multiTenantService;
    public TenantInterceptor(MultiTenantService multiTenantService) {
        this.multiTenantService = multiTenantService;
    }

    @Override
    public CompletionHandler<?> execute(
            TaskInstance<?> taskInstance, ExecutionContext executionContext, ExecutionChain chain) {
        try {
            if (multiTenantService.isEnabled()) {
                multiTenantService.loadTenantContext(taskInstance.getId());
            }
            return chain.proceed(taskInstance, executionContext);
        } finally {
            // This runs even when multitenancy is off or the job throws, so the executor thread is
            // reset before it picks up another job.
            multiTenantService.clearTenantContext();
        }
    }
}
