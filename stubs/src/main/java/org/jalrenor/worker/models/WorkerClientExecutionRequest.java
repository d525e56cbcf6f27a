// Stand-in for the platform worker client: an event to run the workers of (the event data, the
// type its answers are read as, the optional filter type and strategy, extra headers).
package org.jalrenor.worker.models;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.worker.components.v2.DynamicWorkerFilterStrategy;

@Value
@Builder
public class WorkerClientExecutionRequest<F, E, R> {
    String id;
    String eventType;
    E eventData;
    Class<R> responseClass;
    Class<F> filterType;
    DynamicWorkerFilterStrategy<F, E> filterStrategy;
    Map<String, String> headers;
}
