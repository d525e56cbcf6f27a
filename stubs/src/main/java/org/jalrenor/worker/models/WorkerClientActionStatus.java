// Stand-in for the platform worker client: the outcome of one worker run.
package org.jalrenor.worker.models;

public enum WorkerClientActionStatus {
    SUCCESS, FAILURE
}
