/*
 * Packages a batch of tokens for the pre-expiry worker action: build() maps every token into its
 * worker model and wraps the list in a Request that holds no user context.
 */
package org.jalrenor.access.server.service.worker.handler.token;

import java.util.List;

import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.service.worker.handler.AbstractWorkerPayload;
import org.jalrenor.access.server.service.worker.handler.WorkerPayload;

public class BeforeTokenExpiryPayload
    extends AbstractWorkerPayload<Void, BeforeTokenExpiryPayload.Request, BeforeTokenExpiryPayload.Response> {

    private final List<Token> tokens;

    public BeforeTokenExpiryPayload(final List<Token> tokens) {
        // A null principal is passed, and the request built below carries no user context.
        super(null);
        this.tokens = tokens;
    }

    @Override
    public String getAction() {
        return "BEFORE_TOKEN_EXPIRY";
    }

    @Override
    public WorkerPayload.Content<Void, Request, Response> build() {

        return new WorkerPayload.Content<>(
            new Request(TokenMapper.INSTANCE.mapTokens(tokens)),
            Response.class,
            Void.class,
            (returned, response) -> true
        );
    }

    public record Request(List<TokenWorkerModel.Token> tokens) {}

    public record Response(String message) {
    }
}
