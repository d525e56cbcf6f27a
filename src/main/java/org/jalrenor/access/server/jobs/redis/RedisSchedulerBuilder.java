/*
 * Builds a scheduler whose executions are stored through a cache client instead of a database. It
 * reuses the settings that the library's builder collects and adds the key prefixes and cache
 * client. build() creates one task resolver and shares it between two repositories with identical
 * settings. These parts are passed into a RedisScheduler, so every setter on the builder must be
 * called before build().
 */
package org.jalrenor.access.server.jobs.redis;

import com.github.kagkarlsson.scheduler.SchedulerBuilder;
import com.github.kagkarlsson.scheduler.event.SchedulerListeners;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.jobs.AbstractScheduler;
import org.jalrenor.access.server.jobs.JobTaskResolver;
import org.jalrenor.common.cache.CacheClient;

@Slf4j
public class RedisSchedulerBuilder extends SchedulerBuilder {
    private final String prefix;
    private final String lockPrefix;
    private final CacheClient cacheClient;

    public RedisSchedulerBuilder(CacheClient cacheClient, String prefix, String lockPrefix) {
        // No data source and no known tasks are passed to the parent builder, because storage goes
        // through the cache client; tasks are added later through the builder's own methods.
        super(null, List.of());
        this.lockPrefix = lockPrefix;
        this.prefix = prefix;
        this.cacheClient = cacheClient;
        // Fresh mutable lists let later builder calls add listeners and interceptors before
        // build() reads them.
        this.schedulerListeners = new ArrayList<>();
        this.executionInterceptors = new ArrayList<>();
    }

    @Override
    public AbstractScheduler build() {
        // One resolver is shared by both repositories and the scheduler, so all three resolve task
        // names against the same set of known tasks.
        JobTaskResolver taskResolver = new JobTaskResolver(new SchedulerListeners(this.schedulerListeners), this.clock, this.knownTasks);
        RedisTaskRepository schedulerTaskRepository = new RedisTaskRepository(cacheClient, prefix, lockPrefix, taskResolver, this.schedulerName, this.serializer, this.clock, this.enablePriority);
        // The second repository is built with the same arguments and is handed to the scheduler as
        // its client-side repository, separate from the one the scheduler uses internally.
        RedisTaskRepository clientTaskRepository = new RedisTaskRepository(cacheClient, prefix, lockPrefix, taskResolver, this.schedulerName, this.serializer, this.clock, this.enablePriority);
        log.info("Creating scheduler with configuration: threads={}, pollInterval={}s, heartbeat={}s " +
                        "enable-immediate-execution={}, prefix={}, name={}", this.executorThreads,
                this.waiter.getWaitDuration().getSeconds(), this.heartbeatInterval.getSeconds(),
                this.enableImmediateExecution, this.prefix, this.schedulerName.getName());
        return new RedisScheduler(this.clock, schedulerTaskRepository, clientTaskRepository, taskResolver, this.executorThreads, this.executorService, this.schedulerName, this.waiter, this.heartbeatInterval, this.numberOfMissedHeartbeatsBeforeDead, this.schedulerListeners, this.executionInterceptors, this.pollingStrategyConfig, this.deleteUnresolvedAfter, this.shutdownMaxWait, this.logLevel, this.logStackTrace, this.startTasks, this.dueExecutor, this.housekeeperExecutor);
    }
}
