/*
 * Gates token creation on the outcome of the BEFORE_CREATE_TOKEN worker action. After the base
 * class has run the worker and filtered its actions, handleResponse logs each action and then
 * calls assertCanProceed. assertCanProceed throws WorkerStopException when any action failed or
 * any payload carries the STOP status. Otherwise it returns normally, so creation continues on
 * WARN, PROCEED or when there are no actions.
 */
package org.jalrenor.access.server.service.worker.handler.token;

import static java.lang.String.format;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.worker.WorkerStopException;
import org.jalrenor.access.server.service.worker.context.WorkerContextManager;
import org.jalrenor.access.server.service.worker.handler.AbstractWorkerHandler;
import org.jalrenor.worker.models.WorkerClientActionStatus;
import org.jalrenor.worker.models.WorkerClientExecutionAction;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class BeforeCreateToken extends AbstractWorkerHandler<Void, BeforeCreateTokenPayload.Request, BeforeCreateTokenPayload.Response> {

    protected BeforeCreateToken(WorkerContextManager contextManager) {
        super(contextManager);
    }

    @Override
    public String getAction() {
        // Must equal the payload's action string, or run skips the payload.
        return "BEFORE_CREATE_TOKEN";
    }

    @Override
    protected void handleResponse(@NonNull String executionId, @NonNull BeforeCreateTokenPayload.Request request, @NonNull List<WorkerClientExecutionAction<BeforeCreateTokenPayload.Response>> responses) {
        log.debug("A JFrog Worker response {} has returned", executionId);
        log.debug("Handle beforeCreateToken responses");
        responses.forEach(response -> logMessage(response.message(), response.status(), response.responsePayload()));
        log.debug("Checking whether token should be created");
        // Logging runs first, so every worker message is recorded even when this check throws.
        assertCanProceed(executionId, responses, getAction());
    }

    static void assertCanProceed(String executionId, @NonNull List<WorkerClientExecutionAction<BeforeCreateTokenPayload.Response>> responses, String action) {
        // Failure is checked before status: for example, actions [FAILURE, STOP payload] throw the
        // failed-execution message, not the STOP message.
        if (hasFailedExecutions(responses)) {
            throw new WorkerStopException(format("Stopping the action: %s, due to a failed JFrog Worker execution (id=%s)", action, executionId));
        }
        // WARN and PROCEED both fall through, so the method returns and creation goes ahead.
        if (getCreateTokenStatus(responses, action).equals(TokenWorkerModel.CreateTokenStatus.CREATE_TOKEN_STOP)) {
            throw new WorkerStopException(format("Stopping the action: %s, due to a STOP status returned by JFrog Worker (id=%s)", action, executionId));
        }
    }

    static void logMessage(String executionMessage, WorkerClientActionStatus executionStatus, BeforeCreateTokenPayload.Response response) {
        // For a failed action only the execution message is logged, and its payload is ignored.
        if (WorkerClientActionStatus.FAILURE.equals(executionStatus)) {
            log.warn("Execution failed with message: {}", executionMessage);
            return;
        }

        TokenWorkerModel.CreateTokenStatus status = Optional.ofNullable(response)
                .map(BeforeCreateTokenPayload.Response::status)
                .orElse(TokenWorkerModel.CreateTokenStatus.CREATE_TOKEN_UNSPECIFIED);
        String message = Optional.ofNullable(response).map(BeforeCreateTokenPayload.Response::message).orElse("unexpected");
        // A null payload is logged at debug as UNSPECIFIED with the text "unexpected", because
        // only WARN and STOP are raised to warn level.
        if (TokenWorkerModel.CreateTokenStatus.CREATE_TOKEN_WARN == status || TokenWorkerModel.CreateTokenStatus.CREATE_TOKEN_STOP == status) {
            log.warn("Message from JFrog Worker: {}", message);
        } else {
            log.debug("Message from JFrog Worker: {}", message);
        }
    }

    static TokenWorkerModel.CreateTokenStatus getCreateTokenStatus(@NonNull List<WorkerClientExecutionAction<BeforeCreateTokenPayload.Response>> responses, String action) {
        // Null payloads are dropped here, but a payload whose status is null stays in the list and
        // matches neither check below.
        List<TokenWorkerModel.CreateTokenStatus> statuses = responses.stream()
                .map(WorkerClientExecutionAction::responsePayload)
                .filter(Objects::nonNull)
                .map(BeforeCreateTokenPayload.Response::status)
                .toList();

        // STOP outranks WARN: statuses [WARN, STOP, PROCEED] give STOP, [WARN, PROCEED] give WARN,
        // and an empty list gives PROCEED.
        if (statuses.contains(TokenWorkerModel.CreateTokenStatus.CREATE_TOKEN_STOP)) {
            log.debug("{} JFrog Worker returned STOP status, stopping token creation", action);
            return TokenWorkerModel.CreateTokenStatus.CREATE_TOKEN_STOP;
        }
        if (statuses.contains(TokenWorkerModel.CreateTokenStatus.CREATE_TOKEN_WARN)) {
            log.warn("{} JFrog Worker returned WARN status, continue token creation", action);
            return TokenWorkerModel.CreateTokenStatus.CREATE_TOKEN_WARN;
        }

        // UNSPECIFIED and null statuses also end here as PROCEED.
        log.trace("{} allows to proceed with token creation", action);  // PROCEED
        return TokenWorkerModel.CreateTokenStatus.CREATE_TOKEN_PROCEED;
    }
}
