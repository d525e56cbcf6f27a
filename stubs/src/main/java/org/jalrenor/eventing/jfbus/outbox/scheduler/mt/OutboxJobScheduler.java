// Stand-in for the platform's eventing library: flushes the outbox of every tenant the bridge
// provider lists, every processingIntervalMs, on one daemon thread while started.
package org.jalrenor.eventing.jfbus.outbox.scheduler.mt;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.jfbus.client.JfbusBrokerRestClient;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;

@Slf4j
public class OutboxJobScheduler {
    private final OutboxJobSchedulerConfig config;
    private final OutboxAppBridgeProvider bridgeProvider;
    private final OutboxOperator operator;
    private ScheduledExecutorService executor;

    public OutboxJobScheduler(OutboxJobSchedulerConfig config, JfbusBrokerRestClient brokerClient,
                              OutboxAppBridgeProvider bridgeProvider, OutboxOperator operator) {
        this.config = config;
        this.bridgeProvider = bridgeProvider;
        this.operator = operator;
    }

    public synchronized void start() {
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "outbox-" + config.getNamespace());
            thread.setDaemon(true);
            return thread;
        });
        executor.scheduleWithFixedDelay(this::flushAll, config.getProcessingIntervalMs(), config.getProcessingIntervalMs(),
                TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    public synchronized boolean isRunning() {
        return executor != null;
    }

    private void flushAll() {
        try {
            for (String tenant : bridgeProvider.getAllTenants()) {
                int sent = operator.flush(tenant, config.getAckTimeoutMs());
                if (sent > 0) {
                    log.debug("Sent {} outbox messages of tenant {}", sent, tenant);
                }
            }
        } catch (RuntimeException e) {
            log.warn("Outbox flush of namespace {} failed: {}", config.getNamespace(), e.getMessage());
            log.debug("Outbox flush failure", e);
        }
    }
}
