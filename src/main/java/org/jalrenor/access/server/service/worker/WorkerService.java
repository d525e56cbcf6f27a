/*
 * Entry points for running workers. execute sends one request to the worker client and returns its
 * response. runWorkers dispatches a payload, or a batch of payloads, to the handlers registered
 * for its action.
 */
package org.jalrenor.access.server.service.worker;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.jalrenor.access.server.service.worker.handler.WorkerPayload;
import org.jalrenor.worker.models.WorkerClientExecutionRequest;
import org.jalrenor.worker.models.WorkerClientExecutionResponse;

public interface WorkerService {
    <F, E, R> WorkerClientExecutionResponse<R> execute(@NotNull WorkerClientExecutionRequest<F, E, R> request);

    <F, E, R> void runWorkers(WorkerPayload<F, E, R> payload);

    <F, E, R> void runWorkers(List<? extends WorkerPayload<F, E, R>> payload);
}
