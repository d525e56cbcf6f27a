/*
 * Contract for a handler of one action: it exposes its run entry point both directly and as a
 * MethodHandle, along with an async flag.
 */
package org.jalrenor.access.server.service.worker.handler;

import java.lang.invoke.MethodHandle;

import org.jalrenor.access.server.service.worker.WorkerService;

public interface WorkerHandler<F, E, R> {

    void run(WorkerPayload<F, E, R> payload, WorkerService workerService);

    boolean isAsync();

    String getAction();

    MethodHandle getRunHandle();
}
