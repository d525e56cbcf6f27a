package org.jalrenor.access.server.service.worker.utils;

import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.server.service.worker.context.WorkerContextManager;
import org.jalrenor.access.server.service.worker.handler.WorkerPayload;
import org.jalrenor.access.token.TokenType;
import org.jalrenor.worker.models.WorkerClientExecutionRequest;

/**
 * Which token operations run workers, and the request a worker run is sent as.
 */
public final class WorkerExecutionUtils {

    private WorkerExecutionUtils() {
    }

    /**
     * Tokens of services and the frontend's impersonation tokens are the platform's own and run
     * no workers.
     */
    public static boolean shouldRunBeforeCreateTokenWorkers(TokenSpec tokenSpec) {
        return !TokenType.isServiceToken(tokenSpec.getSubject())
                && !TokenType.isFrontendImpersonationToken(tokenSpec.getOwner(), tokenSpec.getScope());
    }

    /**
     * As for creation; session tokens run no workers either.
     */
    public static boolean shouldRunBeforeRevokeTokenWorkers(Token token) {
        return !TokenType.isServiceToken(token.getSubject())
                && !TokenType.isFrontendImpersonationToken(token.getOwner(), token.getScope())
                && !TokenType.SESSION.getValue().equals(token.getType());
    }

    public static <F, E, R> WorkerClientExecutionRequest<F, E, R> buildRequest(String id, WorkerPayload<F, E, R> payload,
                                                                           WorkerContextManager contextManager) {
        WorkerPayload.Content<F, E, R> content = payload.build();
        return WorkerClientExecutionRequest.<F, E, R>builder()
                .id(id)
                .eventType(payload.getAction())
                .eventData(content.request())
                .responseClass(content.responseClass())
                .filterType(content.filterType())
                .filterStrategy(content.filterStrategy())
                .headers(payload.buildHeaders(contextManager))
                .build();
    }
}
