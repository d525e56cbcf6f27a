/*
 * Contract for handing out a lazily kept worker client and closing it.
 */
package org.jalrenor.access.server.service.worker.client;

import org.jalrenor.worker.WorkerClient;

public interface WorkerClientHolder {
    WorkerClient getClient();

    void closeClient();
}
