/*
 * Shared base for worker payloads. Each instance gets a random UUID id when it is created and
 * keeps the caller's principal. It builds outgoing headers from the calling thread's worker
 * context and derives a user context from a principal.
 */
package org.jalrenor.access.server.service.worker.handler;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jalrenor.access.server.service.auth.model.AnonymousPrincipal;
import org.jalrenor.access.server.service.auth.model.UsernamePrincipal;
import org.jalrenor.access.server.service.worker.context.WorkerContext;
import org.jalrenor.access.server.service.worker.context.WorkerContextManager;

public abstract class AbstractWorkerPayload<F, E, R> implements WorkerPayload<F, E, R> {

    /**
     * Fixed once per payload instance, so repeated getId calls return the same id.
     */
    protected final String id = UUID.randomUUID().toString();
    protected final Principal principal;

    protected AbstractWorkerPayload(Principal principal) {
        this.principal = principal;
    }

    @Override
    public Map<String, String> buildHeaders(WorkerContextManager contextManager) {
        Map<String, String> headers = new HashMap<>();

        // pass on the current Call-Depth header, if any
        WorkerContext workerContext = contextManager.getWorkerContext();

        // With no context or a null value the map stays empty, so the header is never sent with a
        // null value.
        if (workerContext != null && workerContext.getCallDepthHeaderValue() != null) {
            headers.put("X-JFrog-Worker-Call-Depth", workerContext.getCallDepthHeaderValue());
        }
        return headers;
    }

    @Override
    public String getId() {
        return id;
    }

    protected static UserContext getUserContext(Principal principal) {
        // Any principal other than the username or anonymous types counts as a token. The realm is
        // always empty, and principal must be non-null because getName is called on it.
        boolean isToken = !(principal instanceof UsernamePrincipal) && !(principal instanceof AnonymousPrincipal);
        return new UserContext(principal.getName(), isToken, "");
    }
}
