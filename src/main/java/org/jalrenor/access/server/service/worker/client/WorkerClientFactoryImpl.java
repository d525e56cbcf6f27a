/*
 * A Spring component that builds a new WorkerClientImpl from the given config on every call,
 * without caching.
 */
package org.jalrenor.access.server.service.worker.client;

import org.jalrenor.worker.WorkerClient;
import org.jalrenor.worker.WorkerClientImpl;
import org.springframework.stereotype.Component;

@Component
public class WorkerClientFactoryImpl implements WorkerClientFactory {

    @Override
    public WorkerClient createWorkerClient(WorkerConfig workerConfig) {
        return new WorkerClientImpl(workerConfig);
    }
}
