/*
 * A scheduler over database-stored tasks that adds no fields or behaviour to AbstractScheduler.
 * Callers outside this package start from create(DataSource), which wraps the data source in a
 * JdbcSchedulerBuilder and returns it as the library's SchedulerBuilder.
 */
package org.jalrenor.access.server.jobs.jdbc;

import com.github.kagkarlsson.scheduler.Clock;
import com.github.kagkarlsson.scheduler.PollingStrategyConfig;
import com.github.kagkarlsson.scheduler.SchedulerBuilder;
import com.github.kagkarlsson.scheduler.SchedulerName;
import com.github.kagkarlsson.scheduler.TaskRepository;
import com.github.kagkarlsson.scheduler.TaskResolver;
import com.github.kagkarlsson.scheduler.Waiter;
import com.github.kagkarlsson.scheduler.event.ExecutionInterceptor;
import com.github.kagkarlsson.scheduler.event.SchedulerListener;
import com.github.kagkarlsson.scheduler.logging.LogLevel;
import com.github.kagkarlsson.scheduler.task.OnStartup;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.sql.DataSource;

import org.jalrenor.access.server.jobs.AbstractScheduler;

/**
 * Scheduler whose tasks are kept in a database table.
 */
public class JdbcScheduler extends AbstractScheduler {

    /**
     * Package-private, so only code in this package can construct it directly.
     */
    JdbcScheduler(Clock clock, TaskRepository schedulerTaskRepository, TaskRepository clientTaskRepository,
            TaskResolver taskResolver, int threadPoolSize, ExecutorService executorService, SchedulerName schedulerName,
            Waiter executeDueWaiter, Duration heartbeatInterval, int numberOfMissedHeartbeatsBeforeDead,
            List<SchedulerListener> schedulerListeners, List<ExecutionInterceptor> executionInterceptors,
            PollingStrategyConfig pollingStrategyConfig, Duration deleteUnresolvedAfter, Duration shutdownMaxWait,
            LogLevel logLevel, boolean logStackTrace, List<OnStartup> onStartup, ExecutorService dueExecutor,
            ScheduledExecutorService housekeeperExecutor) {
        // Each argument is passed on unchanged and in the same order. Several share a type (two
        // TaskRepository, two ExecutorService, three Duration), so a swapped pair would still
        // compile but would, for example, mix up the heartbeat interval and the shutdown wait.
        super(clock, schedulerTaskRepository, clientTaskRepository, taskResolver, threadPoolSize, executorService,
                schedulerName, executeDueWaiter, heartbeatInterval, numberOfMissedHeartbeatsBeforeDead,
                schedulerListeners, executionInterceptors, pollingStrategyConfig, deleteUnresolvedAfter,
                shutdownMaxWait, logLevel, logStackTrace, onStartup, dueExecutor, housekeeperExecutor);
    }

    /**
     * Returns the builder typed as the library's SchedulerBuilder, so callers configure it only
     * through that interface.
     */
    public static SchedulerBuilder create(DataSource dataSource) {
        return new JdbcSchedulerBuilder(dataSource);
    }
}
