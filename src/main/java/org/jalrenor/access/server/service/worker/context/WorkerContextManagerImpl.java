/*
 * Keeps one WorkerContext per thread in a ThreadLocal, so set, get and clear act only on the
 * calling thread's value and never on another thread's. isEnabled reads the worker flag from the
 * system configuration on every call, so configuration changes show up without rebuilding this
 * component.
 */
package org.jalrenor.access.server.service.worker.context;

import lombok.RequiredArgsConstructor;

import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class WorkerContextManagerImpl implements WorkerContextManager {

    private final AccessInternalConfigurationService configurationService;
    private final ThreadLocal<WorkerContext> workerContext = new ThreadLocal<>();

    @Override
    public WorkerContext getWorkerContext() {
        return workerContext.get();
    }

    @Override
    public void setWorkerContext(WorkerContext context) {
        workerContext.set(context);
    }

    @Override
    public void clearWorkerContext() {
        // Removing the entry instead of setting null keeps a pooled thread from carrying a stale
        // call depth into its next task.
        workerContext.remove();
    }

    @Override
    public boolean isEnabled() {
        return configurationService.getSystemConfiguration().getWorkerConfig().getEnabled();
    }
}
