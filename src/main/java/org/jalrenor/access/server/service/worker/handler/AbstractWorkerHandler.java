/*
 * Base for handlers that send one action's payload to a worker service and process the reply. run
 * ignores payloads for any other action. For a matching payload it builds a request through
 * WorkerExecutionUtils, passing the context manager, executes it, filters the returned actions,
 * and hands them to the subclass's handleResponse. At construction the handler binds its own run
 * method into a MethodHandle, which is exposed together with the async flag.
 */
package org.jalrenor.access.server.service.worker.handler;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.worker.WorkerService;
import org.jalrenor.access.server.service.worker.WorkerStopException;
import org.jalrenor.access.server.service.worker.context.WorkerContextManager;
import org.jalrenor.access.server.service.worker.utils.WorkerExecutionUtils;
import org.jalrenor.worker.models.WorkerClientActionStatus;
import org.jalrenor.worker.models.WorkerClientExecutionAction;
import org.jalrenor.worker.models.WorkerClientExecutionRequest;
import org.jalrenor.worker.models.WorkerClientExecutionResponse;

@Slf4j
public abstract class AbstractWorkerHandler<F, E, R> implements WorkerHandler<F, E, R> {

    private static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

    @Getter
    private final boolean async;
    @Getter
    private final MethodHandle runHandle;
    protected final WorkerContextManager contextManager;

    protected AbstractWorkerHandler(WorkerContextManager contextManager, boolean async) {
        this.contextManager = contextManager;
        this.async = async;
        try {
            // Binding to this already fixes the receiver. Because of erasure, the type must match
            // run(WorkerPayload, WorkerService) returning void, or construction fails with
            // WorkerStopException.
            this.runHandle = LOOKUP.bind(this, "run",
                    MethodType.methodType(void.class, WorkerPayload.class, WorkerService.class));
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new WorkerStopException("Run method signature has changed, please update the runHandle", e);
        }
    }

    /**
     * Handlers built through this constructor are marked not async.
     */
    protected AbstractWorkerHandler(WorkerContextManager contextManager) {
        this(contextManager, false);
    }

    @Override
    public void run(WorkerPayload<F, E, R> payload, WorkerService workerService) {
        String action = payload.getAction();
        // A payload for a different action returns here without executing anything or throwing.
        if (!Objects.equals(action, getAction())) {
            return;
        }

        final String id = payload.getId();
        log.debug("Executing JFrog Worker request {} for action {}", id, action);
        WorkerClientExecutionRequest<F, E, R> executionRequest = WorkerExecutionUtils.buildRequest(id, payload, contextManager);
        WorkerClientExecutionResponse<R> executionResponse = workerService.execute(executionRequest);

        log.debug("Checking if JFrog Worker response is null for request {}", id);
        // A null response ends the run without calling handleResponse, so the subclass never gets
        // to apply its stop checks.
        if (executionResponse == null) {
            log.debug("No response returned from JFrog Worker execution for request {}", id);
            return;
        }

        log.debug("Handling the JFrog Worker response (id={}) for request {}", executionResponse.executionId(), id);
        // Skip null elements and responses that need no handling.
        List<WorkerClientExecutionAction<R>> responses = Optional.ofNullable(executionResponse.executed())
                .map(l -> l.stream().filter(Objects::nonNull).filter(AbstractWorkerHandler::shouldHandleResponse).toList()).orElse(List.of());
        // Example: executed [FAILURE with null payload, non-failed with null payload, null] is
        // reduced to the single FAILURE entry. A null executed list becomes an empty list, so
        // handleResponse always receives a non-null list.
        handleResponse(executionResponse.executionId(), executionRequest.getEventData(), responses);
    }

    protected abstract void handleResponse(@NonNull String executionId, @NonNull E request, @NonNull List<WorkerClientExecutionAction<R>> responses);

    /**
     * True when at least one action has FAILURE status; an empty list gives false.
     */
    protected static <R> boolean hasFailedExecutions(@NonNull List<WorkerClientExecutionAction<R>> executed) {
        return executed.stream()
                .map(WorkerClientExecutionAction::status)
                .anyMatch(WorkerClientActionStatus.FAILURE::equals);
    }

    private static <R> boolean shouldHandleResponse(@NonNull WorkerClientExecutionAction<R> response) {
        // If the response is failed it should be handled, if it is not failed but response payload is null it should be skipped.
        return response.status() == WorkerClientActionStatus.FAILURE || response.responsePayload() != null;
    }
}
