/*
 * Wraps a database-backed recurring-task scheduler so that callers register a named job once and
 * then schedule, reschedule or cancel it for the current tenant. The constructor decides once
 * whether a scheduler exists. When it does not, the field stays null, and each public method then
 * does nothing or returns an empty map. Scheduling and removal take a per-task, per-tenant lock
 * and go through a retry helper. Each persisted task instance is keyed by the current tenant id,
 * so a task name carries one schedule per tenant.
 */
package org.jalrenor.access.server.jobs;

import com.github.kagkarlsson.scheduler.ScheduledExecution;
import com.github.kagkarlsson.scheduler.ScheduledExecutionsFilter;
import com.github.kagkarlsson.scheduler.SchedulerBuilder;
import com.github.kagkarlsson.scheduler.TaskRepository;
import com.github.kagkarlsson.scheduler.exceptions.ExecutionException;
import com.github.kagkarlsson.scheduler.exceptions.TaskInstanceException;
import com.github.kagkarlsson.scheduler.task.SchedulableInstance;
import com.github.kagkarlsson.scheduler.task.Task;
import com.github.kagkarlsson.scheduler.task.TaskInstanceId;
import com.github.kagkarlsson.scheduler.task.helper.RecurringTaskWithPersistentSchedule;
import com.github.kagkarlsson.scheduler.task.helper.Tasks;
import com.github.kagkarlsson.scheduler.task.schedule.CronSchedule;
import com.github.kagkarlsson.scheduler.task.schedule.FixedDelay;
import com.github.kagkarlsson.scheduler.task.schedule.Schedules;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.LoadingCache;
import com.jalrenor.commons.multitenantinfra.locks.CloseableLock;
import com.jalrenor.commons.multitenantinfra.utils.TenantTaskWrapper;

import io.vavr.control.Try;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.multitenant.TenantRemovedEvent;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.jobs.jdbc.JdbcScheduler;
import org.jalrenor.access.server.jobs.jdbc.MetaTenantDataSource;
import org.jalrenor.access.server.jobs.stats.JobStatsHolder;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.configuration.JobSchedulerConfig;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.RetryException;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.multitenant.ExecutorMetric;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.Predicates.instanceOf;

@Slf4j
@Component
public class JobScheduler {

    /**
     * Thread-name prefixes for the worker, housekeeper and due-task executors built in
     * SchedulerUtils, followed by the table that holds persisted executions.
     */
    public static final String EXECUTOR_PREFIX = "jfac-task-";
    public static final String HOUSEKEEPER_EXECUTOR_PREFIX = "jfac-task-housekeeper-";
    public static final String DUE_TASKS_EXECUTOR_PREFIX = "jfac-task-due-";
    public static final String TASKS_TABLE_NAME = "access_tasks";
    /**
     * A cron value of exactly this dash, like a blank one, makes scheduleCron cancel the task
     * instead of scheduling it.
     */
    public static final String CRON_DISABLED = "-";
    /**
     * Null when the scheduler is disabled; every public method checks it before use.
     */
    private final AbstractScheduler scheduler;
    /**
     * Locks keyed by task name joined with tenant id; see getLocker.
     */
    private final LoadingCache<String, CloseableLock<ReentrantLock>> taskLocks;
    private final JobSchedulerConfig config;
    private final JFrogDataSource dataSource;
    private final AccessNodeIdProvider nodeIdProvider;
    private final MultiTenantService multiTenantService;
    private final TenantTaskWrapper tenantTaskWrapper;
    private final JobStatsHolder statsHolder;

    public JobScheduler(JFrogDataSource dataSource, InternalConfigurationServicePool configurationService,
                        AccessNodeIdProvider nodeIdProvider, MultiTenantService multiTenantService,
                        TenantTaskWrapper tenantTaskWrapper, JobStatsHolder statsHolder) {
        this.statsHolder = statsHolder;
        this.taskLocks = SchedulerUtils.initTaskLocks();
        this.config = configurationService.getSystemConfiguration().getJobSchedulerConfig();
        this.dataSource = dataSource;
        this.nodeIdProvider = nodeIdProvider;
        this.multiTenantService = multiTenantService;
        this.tenantTaskWrapper = tenantTaskWrapper;
        // This check runs before the data source is resolved, so a missing meta-tenant disables
        // the scheduler here rather than reaching the exception in resolveSchedulerDataSource.
        var canEnableResult = canEnableScheduler(config, multiTenantService);
        if (canEnableResult.getLeft()) {
            log.info("Job scheduler is enabled. Initializing...");
            this.scheduler = createJdbcScheduler(resolveSchedulerDataSource());
            // Started in the constructor; stop is the matching shutdown, run before the bean is
            // destroyed.
            this.scheduler.start();
            log.info("Job scheduler started successfully");
        } else {
            this.scheduler = null;
            log.info("Job scheduler is disabled. Reason: {}", canEnableResult.getRight());
        }
    }

    /**
     * Determines whether the job scheduler can be enabled based on the provided configuration
     * and multi-tenant service.
     *
     * @param config             The job scheduler configuration.
     * @param multiTenantService The multi-tenant service instance.
     * @return A Pair with left value as a boolean indicating if the scheduler can be enabled,
     * and right value as the reason if it cannot be enabled.
     */
    private Pair<Boolean, String> canEnableScheduler(JobSchedulerConfig config,
            MultiTenantService multiTenantService) {
        if (!config.isEnabled()) {
            return Pair.of(false, "Job scheduler is disabled in the configuration.");
        }
        // In multi-tenant mode the scheduler works against the meta-tenant database, so without a
        // meta-tenant id it cannot run; in single-tenant mode only the config flag counts.
        if (multiTenantService.isEnabled()) {
            var metaTenantId = multiTenantService.getMetaTenantId();
            if (metaTenantId.isEmpty()) {
                return Pair.of(false, "meta-tenant not found.");
            }
        }
        return Pair.of(true, "");
    }

    @PreDestroy
    public void stop() {
        if (scheduler != null) {
            log.debug("Stopping job scheduler");
            scheduler.stop();
        }
    }

    /**
     * Must be called for a task name before scheduleFixed or scheduleCron, which look the task up
     * by name and throw SchedulingException if it is absent; no schedule exists until one of them
     * runs.
     */
    public void register(String taskName, Runnable runnable) {
        if (scheduler != null) {
            RecurringTaskWithPersistentSchedule<ScheduleData> task = createTask(taskName, runnable);
            scheduler.addKnownTask(task);
        }
    }

    public void scheduleFixed(String taskName, int intervalSecs) {
        if (scheduler != null) {
            Optional<Task> task = scheduler.getTask(taskName);
            if (task.isEmpty()) {
                throw new SchedulingException(String.format("Failed to schedule task %s. Task is not registered", taskName));
            }
            // A non-positive interval cancels the current tenant's instance: 0 removes the task,
            // while 30 schedules a fixed 30-second delay between runs.
            if (intervalSecs <= 0) {
                log.info("Task {} will be disabled since interval is less than or equal to 0. Interval: {}", taskName, intervalSecs);
                remove(taskName);
                return;
            }
            SchedulableInstance schedulableInstance = createFixedSchedule(task.get(), intervalSecs);
            schedule(task.get(), schedulableInstance);
        }
    }

    public void scheduleCron(String taskName, String cron) {
        // Unlike scheduleFixed, a null cron or a disabled scheduler returns before the
        // registration check, so a null cron is silently ignored even for an unregistered task.
        if (cron == null || scheduler == null) {
            return;
        }
        Optional<Task> task = scheduler.getTask(taskName);
        if (task.isEmpty()) {
            throw new SchedulingException(String.format("Failed to schedule task %s. Task is not registered", taskName));
        }
        // Blank text or the dash disables the task; any other text is handed to Schedules.cron.
        if (cron.isBlank() || cron.equals(CRON_DISABLED)) {
            log.info("Task {} will be disabled since cron is disabled. Cron: {}", taskName, cron);
            remove(taskName);
            return;
        }
        SchedulableInstance schedulableInstance = createCronSchedule(task.get(), cron);
        schedule(task.get(), schedulableInstance);
    }

    public void remove(String taskName) {
        if (scheduler == null) {
            return;
        }
        // Takes the same per-task, per-tenant lock as schedule, so on this node a removal and a
        // scheduling of one task for one tenant never interleave.
        try (var ignored = getLocker(taskName).lock()) {
            log.debug("Removing task {}", taskName);
            Optional<Task> task = scheduler.getTask(taskName);
            if (task.isEmpty()) {
                log.warn("Trying to remove unknown task. Task {} not found.", taskName);
                return;
            }
            // The instance id is the tenant id, matching the id used when the schedule was
            // created.
            TaskInstanceId taskInstanceId = TaskInstanceId.of(taskName, multiTenantService.getTenantId());
            // Retries cancelTask with the configured timeout and retry limits, adding the tenant
            // context to the retried call; any failure, including one from getLocker, ends as
            // SchedulingException.
            ExecutionUtils.retry(() -> cancelTask(taskInstanceId), SchedulerUtils.getRetryOptions(config), tenantTaskWrapper::addTenantContext).get();
        } catch (Exception e) {
            log.error("Failed to remove task {}", taskName, e);
            throw new SchedulingException(String.format("Failed to remove task %s", taskName), e);
        }
    }

    /**
     * Cancels every scheduled execution whose instance id equals the removed tenant's id, across
     * all task names. Each failure is only logged, so the remaining executions are still
     * processed. The retry here runs without the tenant-context wrapper used elsewhere.
     */
    @EventListener(TenantRemovedEvent.class)
    public void handleTenantRemoval(TenantRemovedEvent event) {
        if (scheduler == null) {
            return;
        }
        scheduler.fetchScheduledExecutions(ScheduledExecutionsFilter.all(), execution -> {
            if (execution.getTaskInstance().getId().equals(event.getTenantId())) {
                try {
                    ExecutionUtils.retry(() -> cancelTask(execution.getTaskInstance()), SchedulerUtils.getRetryOptions(config)).get();
                } catch (Exception e) {
                    log.warn("Failed to remove task {}", execution.getTaskInstance());
                    log.debug("Failed to remove task {}", execution.getTaskInstance(), e);
                }
            }
        });
    }

    /**
     * Returns an empty immutable map when the scheduler is disabled.
     */
    public Map<ExecutorMetric, Long> getExecutorMetrics() {
        if (scheduler != null) {
            return scheduler.getExecutorMetrics();
        }
        return Map.of();
    }

    /**
     * Streams every scheduled execution to the consumer; does nothing when disabled.
     */
    public void getTaskMetrics(Consumer<ScheduledExecution<Object>> consumer) {
        if (scheduler != null) {
            scheduler.fetchScheduledExecutions(ScheduledExecutionsFilter.all(), consumer);
        }
    }

    /**
     * In multi-tenant mode wraps the shared data source so the scheduler uses the meta-tenant
     * database; otherwise returns the data source unchanged.
     */
    private DataSource resolveSchedulerDataSource() {
        if (multiTenantService.isEnabled()) {
            var metaTenantId = multiTenantService.getMetaTenantId();
            if (metaTenantId.isEmpty()) {
                throw new SchedulingException("meta-tenant not found. " +
                        "Cannot initialize job scheduler without a system tenant in multi-tenant mode.");
            }
            log.info("Using system tenant '{}' database for job scheduler", metaTenantId.get());
            return new MetaTenantDataSource(dataSource, multiTenantService, metaTenantId.get());
        }
        return dataSource;
    }

    private AbstractScheduler createJdbcScheduler(DataSource schedulerDataSource) {
        SchedulerBuilder builder = JdbcScheduler.create(schedulerDataSource);
        // Applies the shared options from SchedulerUtils, naming the scheduler after this node's
        // id.
        builder = SchedulerUtils.addSchedulerCommonOptions(builder, config, nodeIdProvider.getId(), statsHolder, multiTenantService);

        return (AbstractScheduler) builder.build();
    }

    private void schedule(Task task, SchedulableInstance<ScheduleData> schedulableInstance) {
        // Holding the lock makes the check-then-reschedule pair below atomic for this task and
        // tenant on this node.
        try (var ignored = getLocker(task.getName()).lock()) {
            // True when no instance with this task name and tenant id existed and one was
            // inserted; false sends the call to rescheduleTask.
            boolean isNewTask = scheduler.scheduleIfNotExists(schedulableInstance);
            if (!isNewTask) {
                log.debug("Task {} already exists", task.getName());
                // The task is already persisted; reschedule it if its schedule changed, retrying on failure.
                ExecutionUtils.retry(() -> rescheduleTask(schedulableInstance), SchedulerUtils.getRetryOptions(config), tenantTaskWrapper::addTenantContext).get();
            }
        } catch (Exception e) {
            log.error("Failed to schedule task {}", task.getName(), e);
            throw new SchedulingException(String.format("Failed to schedule task %s", task.getName()), e);
        }
    }

    /**
     * Returns Void so it can be passed to the retry helper as a value-returning call. When equals
     * reports the stored schedule equal to the new one, nothing is written. Otherwise the
     * persisted instance is rescheduled with the new data.
     */
    private Void rescheduleTask(SchedulableInstance<ScheduleData> newInst) {
        Optional<ScheduledExecution<Object>> execution = scheduler.getScheduledExecution(TaskInstanceId.of(newInst.getTaskName(), newInst.getId()));
        // The stored data must be a ScheduleData; a missing execution or any other data type falls
        // to the SchedulingException branch.
        if (execution.isPresent() && execution.get().getData() instanceof ScheduleData data) {
            if (data.getSchedule().equals(newInst.getTaskInstance().getData().getSchedule())) {
                log.debug("Task {} already scheduled with {}", newInst.getTaskName(), data.getSchedule());
                return null;
            }
            log.debug("Rescheduling task {} with new schedule {}, old schedule {}", newInst.getTaskName(), newInst.getTaskInstance().getData().getSchedule(), data.getSchedule());
            // Only TaskInstanceException and ExecutionException are converted to RetryException;
            // any other failure is rethrown unchanged by get.
            Try.run(() -> scheduler.reschedule(newInst)).mapFailure(
                    Case($(instanceOf(TaskInstanceException.class).or(instanceOf(ExecutionException.class))), SchedulerUtils::toRetryException)
            ).get();
            return null;
        } else {
            log.error("Failed to fetch scheduled execution for task {}", newInst.getTaskName());
            throw new SchedulingException(String.format("Failed to fetch scheduled execution for task %s", newInst.getTaskName()));
        }
    }

    /**
     * Cancelling an instance that is not scheduled counts as success. Any exception from the
     * lookup or the cancel is logged and turned into RetryException for the retry helper.
     */
    private Void cancelTask(TaskInstanceId taskInstanceId) throws RetryException {
        try {
            Optional<ScheduledExecution<Object>> execution = scheduler.getScheduledExecution(taskInstanceId);
            if (execution.isPresent()) {
                scheduler.cancel(taskInstanceId);
            } else {
                log.info("Task name: {} is not scheduled.Nothing to remove", taskInstanceId.getTaskName());
            }
            return null;
        } catch (Exception e) {
            log.warn("Failed to cancel task {}", taskInstanceId, e);
            throw SchedulerUtils.toRetryException(e);
        }
    }

    /**
     * The key joins task name and tenant id with no separator, e.g. task "sync" for tenant "t1"
     * uses key "synct1". The cache creates one lock per key and drops it ten minutes after last
     * access.
     */
    private CloseableLock<ReentrantLock> getLocker(String taskName) {
        try {
            return taskLocks.get(taskName + multiTenantService.getTenantId());
        } catch (Exception e) {
            log.warn("Failed to get lock for task {}", taskName, e);
            throw new SchedulingException(e.getMessage(), e);
        }
    }

    /**
     * Builds the tenant's instance with a fixed delay of intervalSecs, e.g. 30 gives
     * Duration.ofSeconds(30). The instance id and the JobData both carry the current tenant id,
     * and priority 50 is set because the builder options enable priorities. The first run time is
     * taken from the schedule data.
     */
    private SchedulableInstance<ScheduleData> createFixedSchedule(Task<ScheduleData> task, int intervalSecs) {
        FixedDelay schedule = Schedules.fixedDelay(Duration.ofSeconds(intervalSecs));
        JobData jobData = new JobData(multiTenantService.getTenantId());
        ScheduleData data = new ScheduleData(schedule, jobData);
        return task
                .instanceBuilder(multiTenantService.getTenantId())
                .data(data)
                .priority(50)
                .scheduledAccordingToData();
    }

    /**
     * Same as createFixedSchedule, but with a cron schedule built from the given expression.
     */
    private SchedulableInstance<ScheduleData> createCronSchedule(Task<ScheduleData> task, String cron) {
        CronSchedule schedule = Schedules.cron(cron);
        JobData jobData = new JobData(multiTenantService.getTenantId());
        ScheduleData data = new ScheduleData(schedule, jobData);
        return task
                .instanceBuilder(multiTenantService.getTenantId())
                .data(data)
                .priority(50)
                .scheduledAccordingToData();
    }

    /**
     * The handler ignores the instance and execution context and just runs the runnable; its
     * timing comes from the persisted ScheduleData.
     */
    private RecurringTaskWithPersistentSchedule<ScheduleData> createTask(String taskName, Runnable runnable) {
        return Tasks.recurringWithPersistentSchedule(taskName, ScheduleData.class)
                .execute((inst, ctx) -> runnable.run());
    }

    @VisibleForTesting
    protected TaskRepository getRepository() {
        return scheduler.getRepository();
    }
}
