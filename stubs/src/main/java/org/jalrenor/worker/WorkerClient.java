// Stand-in for the platform worker client: runs the workers registered for an event.
package org.jalrenor.worker;

import java.util.Optional;

import org.jalrenor.worker.models.WorkerClientExecutionRequest;
import org.jalrenor.worker.models.WorkerClientExecutionResponse;

public interface WorkerClient {
    /**
     * Empty when no worker runs for the event.
     */
    <F, E, R> Optional<WorkerClientExecutionResponse<R>> execute(WorkerClientExecutionRequest<F, E, R> request);

    void close();
}
