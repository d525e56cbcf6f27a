/*
 * Describes one unit of worker work: its action name, id, headers built from the worker context,
 * and content made of the request, the expected response class and an optional filter.
 */
package org.jalrenor.access.server.service.worker.handler;

import java.util.Map;

import org.jalrenor.access.server.service.worker.context.WorkerContextManager;
import org.jalrenor.worker.components.v2.DynamicWorkerFilterStrategy;

public interface WorkerPayload<F, E, R> {

    String getAction();

    Content<F, E, R> build();

    Map<String, String> buildHeaders(WorkerContextManager contextManager);

    String getId();

    record Content<F, E, R>(E request, Class<R> responseClass, Class<F> filterType,
                            DynamicWorkerFilterStrategy<F, E> filterStrategy) {
        /**
         * Leaves the filter type and filter strategy null for payloads that need no filtering.
         */
        public Content(E request, Class<R> responseClass) {
            this(request, responseClass, null, null);
        }
    }

    record UserContext(String id, boolean isToken, String realm) {
        /**
         * Shortcut for a non-token user with an empty realm.
         */
        public UserContext(String id) {
            this(id, false, "");
        }
    }
}
