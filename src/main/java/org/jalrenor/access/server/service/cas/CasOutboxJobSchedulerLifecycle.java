/*
 * Delays the single-tenant outbox scheduler's start until a ReadyForPropagationEvent arrives,
 * instead of starting it with the context, and stops it at shutdown. Because isAutoStartup is
 * false and start does nothing, the scheduler runs only once the event arrives. Each later event
 * either finds it running and returns, or retries a start that failed before. isRunning and stop
 * read the scheduler's own state.
 */
package org.jalrenor.access.server.service.cas;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.communication.sync.ReadyForPropagationEvent;
import org.jalrenor.eventing.jfbus.outbox.scheduler.mt.OutboxJobScheduler;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Starts the single-tenant {@link OutboxJobScheduler} once a {@link ReadyForPropagationEvent}
 * is received, and stops it with the context.
 */
@Slf4j
@Component
@Conditional(CasOutboxSingleTenantCondition.class)
public class CasOutboxJobSchedulerLifecycle implements SmartLifecycle {

    private final OutboxJobScheduler scheduler;

    public CasOutboxJobSchedulerLifecycle(OutboxJobScheduler casOutboxJobScheduler) {
        this.scheduler = casOutboxJobScheduler;
    }

    @EventListener(ReadyForPropagationEvent.class)
    public void onReadyForPropagation(ReadyForPropagationEvent event) {
        // This guard makes repeated events harmless once the scheduler is up.
        if (scheduler.isRunning()) {
            log.debug("CAS outbox job scheduler already running, skipping start");
            return;
        }
        try {
            scheduler.start();
            log.info("CAS outbox job scheduler started");
        } catch (Exception e) {
            // Swallowing the exception keeps other listeners of the event unaffected and leaves
            // the scheduler stopped, so the next event tries again.
            log.error("Failed to start CAS outbox job scheduler (will retry on next ReadyForPropagationEvent)", e);
        }
    }

    @Override
    public void start() {
        // Actual start is delayed until ReadyForPropagationEvent
    }

    @Override
    public void stop() {
        // A scheduler that never started because the event never came is left alone.
        if (scheduler.isRunning()) {
            scheduler.stop();
            log.info("CAS outbox job scheduler stopped");
        }
    }

    @Override
    public void stop(Runnable callback) {
        try {
            stop();
        } finally {
            // The callback runs in finally so shutdown is not left waiting when stop throws.
            callback.run();
        }
    }

    @Override
    public boolean isRunning() {
        return scheduler.isRunning();
    }

    @Override
    public int getPhase() {
        return Integer.MAX_VALUE; // Highest phase: stopped before all other components
    }

    @Override
    public boolean isAutoStartup() {
        return false; // Only start on ReadyForPropagationEvent
    }
}
