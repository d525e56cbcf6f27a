/*
 * Keeps at most one worker client and creates it lazily through the factory. After a failed
 * creation it waits an exponentially growing delay before trying again. The lock serializes
 * creation and closing, and the volatile fields let the unlocked fast path read current state.
 */
package org.jalrenor.access.server.service.worker.client;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.worker.WorkerClient;
import org.jalrenor.worker.components.ExponentialBackoff;

@RequiredArgsConstructor
@Slf4j
class WorkerClientHolderImpl implements WorkerClientHolder {
    private final WorkerConfig workerConfig;
    private final ExponentialBackoff backoff;
    private final WorkerClientFactory workerClientFactory;

    private final Object lock = new Object();
    private volatile WorkerClient workerClient;
    private volatile Long errorTimestamp;
    private volatile int retryCounter = 0;

    @Override
    public WorkerClient getClient() {
        // The fast path takes no lock and returns null while a failure's backoff window is still
        // open, so callers must handle null.
        if (workerClient != null || !shouldTryToCreateClient()) {
            return workerClient;
        }
        synchronized (lock) {
            if (workerClient != null || !shouldTryToCreateClient()) {
                return workerClient;
            }
            log.debug("Creating new JFrog Worker client for tenant {}", workerConfig.getTenantId());
            try {
                workerClient = workerClientFactory.createWorkerClient(workerConfig);
                log.debug("Successfully created new JFrog Worker client for tenant {}", workerConfig.getTenantId());
                //reset retry and timer
                retryCounter = 0;
                errorTimestamp = null;
            } catch (Exception e) {
                log.info("Could not create JFrog Worker client for tenant {}: {}",
                        workerConfig.getTenantId(), e.getMessage());
                log.debug("JFrog Worker client creation failure details", e);
                //record error and retry
                errorTimestamp = System.currentTimeMillis();
                retryCounter++;
                log.debug("Current JFrog Worker retry counter for tenant {} is: {}",
                        workerConfig.getTenantId(), retryCounter);
                return null;
            }
        }
        return workerClient;
    }

    @Override
    public void closeClient() {
        synchronized (lock) {
            // The reference is cleared, so a later getClient call creates a new client.
            if (workerClient != null) {
                // Clearing the reference lets a later getClient build a new client. The retry
                // state is left untouched.
                workerClient.close();
                workerClient = null;
            }
        }
    }

    private boolean shouldTryToCreateClient() {
        // Elapsed milliseconds since the last failure are compared with the backoff for the
        // current count. If that backoff is 2000, a call 1500 ms after the failure returns without
        // trying.
        return errorTimestamp == null || System.currentTimeMillis() - errorTimestamp > backoff.backoff(retryCounter);
    }
}
