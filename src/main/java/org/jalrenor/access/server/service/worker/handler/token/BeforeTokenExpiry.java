/*
 * Handles worker results for the pre-expiry action by logging them, with no other effect on the
 * responses. handleResponse walks each worker's execution result and passes its execution message,
 * status and optional worker message to logMessage, which decides what gets written.
 */
package org.jalrenor.access.server.service.worker.handler.token;

import java.util.List;
import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.worker.context.WorkerContextManager;
import org.jalrenor.access.server.service.worker.handler.AbstractWorkerHandler;
import org.jalrenor.worker.models.WorkerClientActionStatus;
import org.jalrenor.worker.models.WorkerClientExecutionAction;
import org.springframework.stereotype.Component;

/**
 * Worker handler for the BEFORE_TOKEN_EXPIRY action. It only logs
 * the responses returned by the workers.
 */
@Slf4j
@Component
public class BeforeTokenExpiry extends AbstractWorkerHandler<
    Void, BeforeTokenExpiryPayload.Request, BeforeTokenExpiryPayload.Response> {

    protected BeforeTokenExpiry(final WorkerContextManager contextManager) {
        super(contextManager, true);
    }

    @Override
    public String getAction() {
        // Same action string as BeforeTokenExpiryPayload returns.
        return "BEFORE_TOKEN_EXPIRY";
    }

    @Override
    protected void handleResponse(
        @NonNull String executionId,
        @NonNull BeforeTokenExpiryPayload.Request request,
        @NonNull List<WorkerClientExecutionAction<BeforeTokenExpiryPayload.Response>> responses) {

        log.debug("A JFrog Worker response {} has returned", executionId);
        log.debug("Handle beforeTokenExpiry responses");

        // A response without a payload, or a payload without a message, yields a null worker
        // message, which logMessage then skips.
        responses.forEach(executionAction ->
            logMessage(
                executionAction.message(),
                executionAction.status(),
                Optional.ofNullable(executionAction.responsePayload())
                    .map(BeforeTokenExpiryPayload.Response::message)
                    .orElse(null)
            )
        );
    }

    static void logMessage(
        final String executionMessage,
        final WorkerClientActionStatus executionStatus,
        final String workerMessage) {

        // A failure logs only the execution message at warn level and returns, so any worker
        // message is dropped; for example status FAILURE with message "timeout" writes one warning
        // and nothing else. Any other status logs the worker message at debug level when present.
        if (WorkerClientActionStatus.FAILURE.equals(executionStatus)) {
            log.warn("Execution failed with message: {}", executionMessage);
            return;
        }

        if (null != workerMessage) {
            log.debug("Message from JFrog Worker: {}", workerMessage);
        }
    }
}
