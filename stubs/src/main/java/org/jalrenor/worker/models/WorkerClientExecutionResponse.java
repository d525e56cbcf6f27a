// Stand-in for the platform worker client: the results of the workers run for one request.
package org.jalrenor.worker.models;

import java.util.List;

public record WorkerClientExecutionResponse<R>(String executionId, List<WorkerClientExecutionAction<R>> executed) {
}
