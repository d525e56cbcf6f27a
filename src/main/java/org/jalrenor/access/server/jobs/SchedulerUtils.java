/*
 * Static helpers that build the job scheduler's shared setup: builder options, retry settings for
 * scheduling calls, the per-task lock cache, the scheduler name and executor pools. JobScheduler
 * uses them when it builds its scheduler and around each schedule, reschedule and cancel call.
 */
package org.jalrenor.access.server.jobs;

import com.github.kagkarlsson.scheduler.ExecutorUtils;
import com.github.kagkarlsson.scheduler.SchedulerBuilder;
import com.github.kagkarlsson.scheduler.SchedulerName;
import com.github.kagkarlsson.scheduler.serializer.JacksonSerializer;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
import com.jalrenor.commons.multitenantinfra.locks.CloseableLock;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.jobs.interceptors.TenantInterceptor;
import org.jalrenor.access.server.jobs.interceptors.TraceInterceptor;
import org.jalrenor.access.server.jobs.jdbc.JFrogJdbcCustomization;
import org.jalrenor.access.server.jobs.listeners.MetricsListener;
import org.jalrenor.access.server.jobs.stats.JobStatsHolder;
import org.jalrenor.access.server.service.configuration.JobSchedulerConfig;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.RetryException;
import org.slf4j.event.Level;

@Slf4j
public final class SchedulerUtils {

    private SchedulerUtils() {
    }
    /**
     * Converts the configured second values to Durations, stores timestamps in UTC, enables
     * priorities, and registers a metrics listener plus trace and tenant interceptors in that
     * order. Worker threads follow the configured size, while the housekeeper and the due-task
     * poller each get a single thread.
     */
    static SchedulerBuilder addSchedulerCommonOptions(SchedulerBuilder builder, JobSchedulerConfig config, String nodeId,
                                                      JobStatsHolder statsHolder, MultiTenantService multiTenantService) {
        return builder
                .schedulerName(getJobSchedulerName(nodeId))
                .heartbeatInterval(Duration.ofSeconds(config.getHeartBeatIntervalSecs()))
                .pollingInterval(Duration.ofSeconds(config.getPollingIntervalSecs()))
                .tableName(JobScheduler.TASKS_TABLE_NAME)
                .alwaysPersistTimestampInUTC()
                .enablePriority()
                .addSchedulerListener(new MetricsListener(statsHolder))
                .addExecutionInterceptor(new TraceInterceptor())
                .addExecutionInterceptor(new TenantInterceptor(multiTenantService))
                .jdbcCustomization(new JFrogJdbcCustomization(true))
                .executorService(createExecutor(config.getExecutorThreadSize(), JobScheduler.EXECUTOR_PREFIX))
                .serializer(new JacksonSerializer())
                .housekeeperExecutor(createSingleThreadExecutor(JobScheduler.HOUSEKEEPER_EXECUTOR_PREFIX))
                .dueExecutor(createExecutor(1, JobScheduler.DUE_TASKS_EXECUTOR_PREFIX));
    }

    /**
     * Config values are in seconds and the retry helper takes milliseconds, so 30 seconds becomes
     * 30000.
     */
    static ExecutionUtils.RetryOptions getRetryOptions(JobSchedulerConfig config) {
        return ExecutionUtils.RetryOptions.builder()
                .timeout(config.getSchedulingTimeoutSecs() * 1000)
                .truncateTraceId(false)
                .backoffMaxDelay(config.getSchedulingMaxDelaySecs() * 1000)
                .logLevel(Level.INFO)
                .numberOfRetries(config.getSchedulingRetries())
                .build();
    }

    /**
     * Fair locks are granted in arrival order. An entry expires ten minutes after its last access,
     * and the listener only logs the removal.
     */
    static LoadingCache<String, CloseableLock<ReentrantLock>> initTaskLocks() {
        return CacheBuilder
                .newBuilder()
                .expireAfterAccess(10, TimeUnit.MINUTES)
                .removalListener((RemovalNotification<String, CloseableLock<ReentrantLock>> e) ->
                        log.debug("Task Lock is removed for task: {}", e.getKey()))
                .build(CacheLoader.from(() -> new CloseableLock<>(new ReentrantLock(true))));
    }

    static SchedulerName getJobSchedulerName(String nodeId){
        // Keeps at most the last 50 characters of the node id, e.g. a 60-character id loses its
        // first 10; shorter ids are unchanged.
        return new JobSchedulerName(StringUtils.right(nodeId, 50));
    }

    static RetryException toRetryException(Exception e) {
        // Uses the cause's message, or an empty string when there is no cause; the original
        // exception is kept as the cause of the RetryException.
        String error = Optional.ofNullable(e.getCause()).map(Throwable::getMessage).orElse("");
        return new RetryException(error, e);
    }

    /**
     * Fixed-size pool whose thread names start with the given prefix.
     */
    static ExecutorService createExecutor(int size, String prefix) {
        return Executors.newFixedThreadPool(size, ExecutorUtils.defaultThreadFactoryWithPrefix(prefix));
    }
    static ScheduledExecutorService createSingleThreadExecutor(String prefix) {
        return Executors.newSingleThreadScheduledExecutor(ExecutorUtils.defaultThreadFactoryWithPrefix(prefix));
    }
}
