/*
 * Gates token revocation on the outcome of the BEFORE_REVOKE_TOKEN worker action, following the
 * same steps as creation but naming the token id in every log and exception. handleResponse
 * resolves a printable token id, logs each filtered action, and then calls assertCanProceed.
 * assertCanProceed throws WorkerStopException when any action failed or any payload carries STOP.
 * On WARN, PROCEED or no actions it returns normally and revocation continues.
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
import org.jalrenor.access.server.service.worker.handler.token.TokenWorkerModel.RevokeTokenStatus;
import org.jalrenor.worker.models.WorkerClientActionStatus;
import org.jalrenor.worker.models.WorkerClientExecutionAction;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class BeforeRevokeToken extends AbstractWorkerHandler<Void, BeforeRevokeTokenPayload.Request, BeforeRevokeTokenPayload.Response> {

    protected BeforeRevokeToken(WorkerContextManager contextManager) {
        super(contextManager);
    }

    @Override
    public String getAction() {
        // Must equal the revoke payload's action string, or run skips the payload.
        return "BEFORE_REVOKE_TOKEN";
    }

    @Override
    protected void handleResponse(@NonNull String executionId, @NonNull BeforeRevokeTokenPayload.Request request, @NonNull List<WorkerClientExecutionAction<BeforeRevokeTokenPayload.Response>> responses) {
        log.debug("A JFrog Worker response {} has returned", executionId);
        // A null or blank id, for example "  ", becomes "not provided", so messages always show
        // something. request.token() itself must be non-null.
        String tokenId = Optional.ofNullable(request.token().id()).filter(t -> !t.isBlank()).orElse("not provided");
        log.debug("Handle beforeRevokeToken responses");
        responses.forEach(response -> logMessage(response.message(), response.status(), response.responsePayload(), tokenId));
        log.debug("Checking whether token should be revoked");
        // The check comes after the logging, so every worker message is recorded even if
        // revocation is stopped here.
        assertCanProceed(executionId, responses, getAction(), tokenId);
    }

    static void assertCanProceed(String executionId, @NonNull List<WorkerClientExecutionAction<BeforeRevokeTokenPayload.Response>> responses, String action, String tokenId) {
        // Failure takes precedence over status, so [FAILURE, STOP payload] throws the
        // failed-execution message.
        if (hasFailedExecutions(responses)) {
            throw new WorkerStopException(format("Stopping the action: %s for token (id=%s), due to a failed JFrog Worker execution (id=%s)", action, tokenId, executionId));
        }
        // WARN and PROCEED both fall through, so the method returns and revocation proceeds.
        if (getRevokeTokenStatus(responses, action).equals(TokenWorkerModel.RevokeTokenStatus.REVOKE_TOKEN_STOP)) {
            throw new WorkerStopException(format("Stopping the action: %s for token (id=%s), due to a STOP status returned by JFrog Worker (id=%s)", action, tokenId, executionId));
        }
    }

    static void logMessage(String executionMessage, WorkerClientActionStatus executionStatus, BeforeRevokeTokenPayload.Response response, String tokenId) {

        // For a failed action only the execution message is logged with the token id, and its
        // payload is ignored.
        if (WorkerClientActionStatus.FAILURE.equals(executionStatus)) {
            log.warn("Execution for token (id={}) failed with message: {}", tokenId, executionMessage);
            return;
        }

        RevokeTokenStatus status = Optional.ofNullable(response)
                .map(BeforeRevokeTokenPayload.Response::status)
                .orElse(RevokeTokenStatus.REVOKE_TOKEN_UNSPECIFIED);
        String message = Optional.ofNullable(response).map(BeforeRevokeTokenPayload.Response::message).orElse("unexpected");
        // A null payload is logged at debug as UNSPECIFIED with the text "unexpected"; only WARN
        // and STOP reach warn level.
        if (status == RevokeTokenStatus.REVOKE_TOKEN_WARN || status == RevokeTokenStatus.REVOKE_TOKEN_STOP) {
            log.warn("Message from JFrog Worker for token (id={}): {}", tokenId, message);
        } else {
            log.debug("Message from JFrog Worker for token (id={}): {}", tokenId, message);
        }
    }

    static RevokeTokenStatus getRevokeTokenStatus(@NonNull List<WorkerClientExecutionAction<BeforeRevokeTokenPayload.Response>> responses, String action) {
        // Null payloads are dropped, while a payload with a null status is kept but matches
        // neither check below.
        List<RevokeTokenStatus> statuses = responses.stream()
                .map(WorkerClientExecutionAction::responsePayload)
                .filter(Objects::nonNull)
                .map(BeforeRevokeTokenPayload.Response::status)
                .toList();

        // STOP outranks WARN: [PROCEED, STOP, WARN] gives STOP, [WARN] gives WARN, and an empty
        // list gives PROCEED.
        if (statuses.contains(RevokeTokenStatus.REVOKE_TOKEN_STOP)) {
            log.debug("{} JFrog Worker returned STOP status, stopping token revocation", action);
            return RevokeTokenStatus.REVOKE_TOKEN_STOP;
        }
        if (statuses.contains(RevokeTokenStatus.REVOKE_TOKEN_WARN)) {
            log.warn("{} JFrog Worker returned WARN status, continue token revocation", action);
            return RevokeTokenStatus.REVOKE_TOKEN_WARN;
        }

        // UNSPECIFIED and null statuses also reach this PROCEED result.
        log.trace("{} allows to proceed with token revocation", action); // PROCEED
        return RevokeTokenStatus.REVOKE_TOKEN_PROCEED;
    }
}
