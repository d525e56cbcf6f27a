// Stand-in for the platform worker client: the result of one worker run (status, message, answer).
package org.jalrenor.worker.models;

public record WorkerClientExecutionAction<R>(WorkerClientActionStatus status, String message, R responsePayload) {
}
