/*
 * Carries a token spec and a principal into the BEFORE_CREATE_TOKEN worker action. It converts the
 * spec to the worker model with a MapStruct mapper and pairs it with a user context derived from
 * the principal.
 */
package org.jalrenor.access.server.service.worker.handler.token;

import java.security.Principal;

import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.server.service.worker.handler.AbstractWorkerPayload;
import org.jalrenor.access.server.service.worker.handler.WorkerPayload;
import org.mapstruct.factory.Mappers;

public class BeforeCreateTokenPayload extends AbstractWorkerPayload<Void, BeforeCreateTokenPayload.Request, BeforeCreateTokenPayload.Response> {

    private final TokenSpec tokenSpec;
    /**
     * Looked up through MapStruct's factory, so it works when the payload is created with new and
     * not injected.
     */
    private final TokenSpecMapper tokenSpecMapper = Mappers.getMapper(TokenSpecMapper.class);

    public BeforeCreateTokenPayload(TokenSpec tokenSpec, Principal principal) {
        super(principal);
        this.tokenSpec = tokenSpec;
    }

    @Override
    public String getAction() {
        // Must match BeforeCreateToken's action string, or that handler skips this payload.
        return "BEFORE_CREATE_TOKEN";
    }

    @Override
    public WorkerPayload.Content<Void, Request, Response> build() {
        WorkerPayload.UserContext userContext = AbstractWorkerPayload.getUserContext(principal);
        // The user context is computed on each build call. The filter strategy returns true for
        // any input, with Void as the filter type.
        return new WorkerPayload.Content<>(new Request(tokenSpecMapper.mapTokenSpec(tokenSpec), userContext), Response.class, Void.class, (v, e) -> true);
    }

    public record Request(TokenWorkerModel.TokenSpec tokenSpec, WorkerPayload.UserContext userContext) {

    }

    public record Response(TokenWorkerModel.CreateTokenStatus status, String message) {

    }
}
