/*
 * Contract for storing, reading and clearing a worker context, and for checking whether workers
 * are enabled.
 */
package org.jalrenor.access.server.service.worker.context;

public interface WorkerContextManager {

    WorkerContext getWorkerContext();
    void setWorkerContext(WorkerContext workerContext);
    void clearWorkerContext();
    boolean isEnabled();
}
