/*
 * Builds a client holder from shared worker settings; tenantId may be null.
 */
package org.jalrenor.access.server.service.worker.client;

import jakarta.annotation.Nullable;

public interface WorkerClientHolderFactory {
    WorkerClientHolder createWorkerClientHolder(WorkerConfigHolder workerConfigHolder, @Nullable String tenantId);
}
