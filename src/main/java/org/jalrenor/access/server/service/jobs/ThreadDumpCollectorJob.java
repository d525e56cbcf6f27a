/*
 * Writes thread dumps to a dedicated log, either on a fixed schedule set up in the constructor or
 * when a TriggerThreadDumpEvent arrives. Both paths run collectThreadDump, which shares one lock
 * and one last-dump time, so a recent dump from either source holds back the other until the
 * configured minimum interval has passed.
 */
package org.jalrenor.access.server.service.jobs;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.support.common.ThreadDumper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ThreadDumpCollectorJob {
    /**
     * Named logger, so dump output can be routed by logging configuration apart from this class's
     * own log.
     */
    private static final Logger threadDumpLogger = LoggerFactory.getLogger("THREAD_DUMP");
    private final SystemConfiguration config;
    private final ThreadDumper threadDumper;
    private final ReentrantLock lock;
    private volatile Instant lastDumpTime;

    @Autowired
    public ThreadDumpCollectorJob(SystemConfiguration config, TaskScheduler taskScheduler) {
        // Starting at the epoch makes the first elapsed time span decades, so the first request is
        // not held back by the interval check.
        this.lastDumpTime = Instant.EPOCH;
        this.config = config;
        threadDumper = new ThreadDumper();
        lock = new ReentrantLock();
        if (this.config.getThreadDumpConfig().isPeriodicThreadDumpEnabled())
            taskScheduler.scheduleWithFixedDelay(() -> collectThreadDump("PERIODIC DUMP"),
                    Duration.ofSeconds(this.config.getThreadDumpConfig().getPeriodicThreadDumpIntervalSecs()));
    }

    @Async
    @EventListener(TriggerThreadDumpEvent.class)
    public void triggerDumpOnEvent(TriggerThreadDumpEvent event) {
        if (config.getThreadDumpConfig().isEventTriggeredThreadDumpEnabled())
            collectThreadDump(event.reason());
    }

    public void collectThreadDump(String reason) {
        // tryLock does not wait, so a request arriving while another dump runs is dropped, not
        // queued.
        if (!lock.tryLock())
            return;
        try {
            // Example: with a 60-second minimum and the last dump 30 seconds ago, 30s compares
            // below 60s and the request is skipped.
            if (Duration.between(lastDumpTime, Instant.now()).compareTo(Duration.ofSeconds(config.getThreadDumpConfig().getMinIntervalBetweenDumpsSecs())) < 0) {
                log.debug("Skipping thread dump, last dump was taken at {}", lastDumpTime);
                return;
            }
            try {
                CharSequence dump = threadDumper.dumpThreads();
                threadDumpLogger.info("{}\n{}", reason, dump);
                // Set only after a successful dump, so a failure lets the next request try again
                // at once.
                lastDumpTime = Instant.now();
            } catch (Exception e) {
                log.warn("Failed to collect thread dump", e);
            }
        } finally {

            lock.unlock();
        }
    }
}
