/*
 * Extends the db-scheduler Scheduler and passes every constructor argument through to it
 * unchanged. It keeps its own references to the task resolver, the client task repository and the
 * executor service, so that subclasses and callers can register tasks at runtime, look tasks up by
 * name and read counters from the execution thread pool.
 */
package org.jalrenor.access.server.jobs;

import com.github.kagkarlsson.scheduler.Clock;
import com.github.kagkarlsson.scheduler.PollingStrategyConfig;
import com.github.kagkarlsson.scheduler.Scheduler;
import com.github.kagkarlsson.scheduler.SchedulerName;
import com.github.kagkarlsson.scheduler.TaskRepository;
import com.github.kagkarlsson.scheduler.TaskResolver;
import com.github.kagkarlsson.scheduler.Waiter;
import com.github.kagkarlsson.scheduler.event.ExecutionInterceptor;
import com.github.kagkarlsson.scheduler.event.SchedulerListener;
import com.github.kagkarlsson.scheduler.logging.LogLevel;
import com.github.kagkarlsson.scheduler.task.OnStartup;
import com.github.kagkarlsson.scheduler.task.Task;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.Getter;

import org.jalrenor.storage.multitenant.ExecutorMetric;

public abstract class AbstractScheduler extends Scheduler {
    private final Clock clock;
    private final TaskResolver taskResolver;


    /**
     * Holds the client task repository, not the scheduler one, and is exposed through the
     * generated getter.
     */
    @Getter
    private TaskRepository repository;

    private final ExecutorService executorService;

    /**
     * The super call receives every argument in the same order; only clock, taskResolver,
     * clientTaskRepository and executorService are also stored here for the methods below.
     */
    protected AbstractScheduler(Clock clock, TaskRepository schedulerTaskRepository, TaskRepository clientTaskRepository, TaskResolver taskResolver, int threadPoolSize,
                                ExecutorService executorService, SchedulerName schedulerName, Waiter executeDueWaiter, Duration heartbeatInterval,
                                int numberOfMissedHeartbeatsBeforeDead, List<SchedulerListener> schedulerListeners, List<ExecutionInterceptor> executionInterceptors,
                                PollingStrategyConfig pollingStrategyConfig, Duration deleteUnresolvedAfter, Duration shutdownMaxWait, LogLevel logLevel,
                                boolean logStackTrace, List<OnStartup> onStartup, ExecutorService dueExecutor, ScheduledExecutorService housekeeperExecutor) {
        super(clock, schedulerTaskRepository, clientTaskRepository, taskResolver, threadPoolSize, executorService, schedulerName, executeDueWaiter, heartbeatInterval, numberOfMissedHeartbeatsBeforeDead, schedulerListeners, executionInterceptors, pollingStrategyConfig, deleteUnresolvedAfter, shutdownMaxWait, logLevel, logStackTrace, onStartup, dueExecutor, housekeeperExecutor);
        this.clock = clock;
        this.taskResolver = taskResolver;
        this.repository = clientTaskRepository;
        this.executorService = executorService;
    }

    /**
     * Registers the task and then clears any unresolved record for its name, so executions stored
     * under that name before the task was known are no longer treated as unresolved.
     */
    public void addKnownTask(Task<?> task) {
        taskResolver.addTask(task);
        taskResolver.clearUnresolved(task.getTaskName());
    }

    /**
     * Returns empty when no task with this name is known.
     */
    public Optional<Task> getTask(String taskName) {
        // Passing false tells the resolver not to record an unknown name as unresolved, so a
        // lookup for a missing task has no side effect.
        return this.taskResolver.resolve(taskName, false);
    }

    /**
     * Reads five counters from the executor when it is a ThreadPoolExecutor; PENDING_TASKS is the
     * queue length, RUNNING_TASKS the active thread count, and MAX_CONCURRENT_TASKS the largest
     * pool size reached so far. The JDK documents the task counts as approximate.
     */
    public Map<ExecutorMetric, Long> getExecutorMetrics() {
        if (executorService != null && executorService instanceof ThreadPoolExecutor executor) {
            return Map.of(
                    ExecutorMetric.TOTAL_TASKS, executor.getTaskCount(),
                    ExecutorMetric.COMPLETED_TASKS, executor.getCompletedTaskCount(),
                    ExecutorMetric.PENDING_TASKS, (long) executor.getQueue().size(),
                    ExecutorMetric.RUNNING_TASKS, (long) executor.getActiveCount(),
                    ExecutorMetric.MAX_CONCURRENT_TASKS, (long) executor.getLargestPoolSize()
            );
        }
        // Any other executor type, or none at all, yields an empty immutable map rather than
        // zero-valued entries.
        return Map.of();
    }
}
