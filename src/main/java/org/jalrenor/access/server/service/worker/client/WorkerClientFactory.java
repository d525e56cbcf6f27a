package org.jalrenor.access.server.service.worker.client;

import org.jalrenor.worker.WorkerClient;

/**
 * Separates client construction from the holder, which calls it on every creation attempt.
 */
public interface WorkerClientFactory {

    /**
     * Create a WorkerClient instance
     * adds Access specific configurations with WorkerConfig
     *
     * @param workerConfig worker config
     * @return WorkerClient instance
     */
    WorkerClient createWorkerClient(WorkerConfig workerConfig);
}
