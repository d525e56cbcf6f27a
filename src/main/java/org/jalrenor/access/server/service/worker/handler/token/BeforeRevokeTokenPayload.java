/*
 * Packages a token revocation for worker execution: build() turns the stored token into its worker
 * model and adds the user context derived from the principal, so workers receive both in one
 * Request and reply with a Response carrying a revocation status and message.
 */
package org.jalrenor.access.server.service.worker.handler.token;

import java.security.Principal;

import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.service.worker.handler.AbstractWorkerPayload;
import org.jalrenor.access.server.service.worker.handler.WorkerPayload;

public class BeforeRevokeTokenPayload
    extends AbstractWorkerPayload<Void, BeforeRevokeTokenPayload.Request, BeforeRevokeTokenPayload.Response> {

    private final Token token;

    public BeforeRevokeTokenPayload(final Token token, final Principal principal) {
        super(principal);
        this.token = token;
    }

    @Override
    public String getAction() {
        return "BEFORE_REVOKE_TOKEN";
    }

    @Override
    public WorkerPayload.Content<Void, Request, Response> build() {
        final WorkerPayload.UserContext userContext = getUserContext(principal);

        return new WorkerPayload.Content<>(
            new Request(TokenMapper.INSTANCE.mapToken(token), userContext),
            Response.class,
            Void.class,
            (returned, response) -> true
        );
    }

    public record Request(TokenWorkerModel.Token token, WorkerPayload.UserContext userContext) {}

    public record Response(TokenWorkerModel.RevokeTokenStatus status, String message) {
    }
}
