/*
 * Stores scheduled task executions as JSON entities in a key-value cache, one key per task name
 * and instance, and implements the scheduler library's repository contract on top of it. Each
 * write that changes an entry runs inside a per-key distributed lock and checks the caller's
 * version against the stored one, which gives optimistic concurrency between schedulers. The flow
 * runs from createIfNotExists to getDue, then pick, heartbeat updates and finally reschedule or
 * remove, with the version rising on pick and reschedule. Queries scan every key under the prefix
 * and filter in memory. Lock-and-fetch polling and batch creation are rejected.
 */
package org.jalrenor.access.server.jobs.redis;

import com.github.kagkarlsson.scheduler.Clock;
import com.github.kagkarlsson.scheduler.ScheduledExecutionsFilter;
import com.github.kagkarlsson.scheduler.SchedulerName;
import com.github.kagkarlsson.scheduler.TaskRepository;
import com.github.kagkarlsson.scheduler.TaskResolver;
import com.github.kagkarlsson.scheduler.exceptions.TaskInstanceException;
import com.github.kagkarlsson.scheduler.serializer.Serializer;
import com.github.kagkarlsson.scheduler.task.Execution;
import com.github.kagkarlsson.scheduler.task.SchedulableInstance;
import com.github.kagkarlsson.scheduler.task.ScheduledTaskInstance;
import com.github.kagkarlsson.scheduler.task.Task;
import com.github.kagkarlsson.scheduler.task.TaskInstance;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.jobs.JobTaskResolver;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.cache.CacheClient;
import org.jalrenor.common.cache.DistributedLock;

@Slf4j
public class RedisTaskRepository implements TaskRepository {
    private final CacheClient cacheClient;
    private final TaskResolver taskResolver;
    private final SchedulerName schedulerName;
    private final Serializer serializer;
    /**
     * Every task key begins with this prefix, and scans that use getKeysWithPrefix(prefix) rely on
     * it to find all stored executions.
     */
    private final String prefix;
    /**
     * Lock names use their own prefix, so a lock key never matches the prefix scans over task
     * keys.
     */
    private final String lockPrefix;
    private final Clock clock;
    /**
     * When true, getDue orders executions by priority before execution time (see taskSorter).
     */
    private final boolean orderByPriority;

    /**
     * Passed to acquireLock as the timeout for each per-task lock.
     */
    private static final int LOCK_TIMEOUT_SECS = 10;

    public RedisTaskRepository(CacheClient cacheClient, String prefix, String lockPrefix, JobTaskResolver taskResolver, SchedulerName schedulerName, Serializer serializer, Clock clock, boolean orderByPriority) {
        this.cacheClient = cacheClient;
        this.lockPrefix = lockPrefix;
        this.prefix = prefix;
        this.taskResolver = taskResolver;
        this.schedulerName = schedulerName;
        this.serializer = serializer;
        this.clock = clock;
        this.orderByPriority = orderByPriority;
    }

    @Override
    public boolean createIfNotExists(SchedulableInstance schedulableInstance) {
        // The next execution time is computed from the clock's current time, so a relative
        // schedule is fixed at the moment of creation.
        ScheduledTaskInstance instance = new ScheduledTaskInstance(schedulableInstance.getTaskInstance(), schedulableInstance.getNextExecutionTime(clock.now()));
        return createIfNotExists(instance);
    }

    @Override
    public boolean createIfNotExists(ScheduledTaskInstance instance) {
        String key = getTaskKey(instance.getTaskName(), instance.getId());
        // A cheap unlocked read skips the lock entirely when the entry already exists.
        String taskValue = cacheClient.get(key);
        if (taskValue == null) {
            try (var ignore = getTaskLock(instance.getTaskName(), instance.getId())) {
                // The check is repeated under the lock, because another scheduler may have created
                // the entry between the first read and taking the lock.
                if (cacheClient.get(key) != null) {
                    return false;
                }
                TaskEntity task = TaskEntity.builder()
                        .taskName(instance.getTaskName())
                        .taskInstance(instance.getTaskInstance().getId())
                        .taskData(serializer.serialize(instance.getTaskInstance().getData()))
                        .executionTime(instance.getExecutionTime().toEpochMilli())
                        .picked(false)
                        .priority(instance.getTaskInstance().getPriority())
                        .version(1)
                        .build();
                saveTask(task, "createIfNotExists");
                return true;
            } catch (Exception e) {
                log.debug("Failed to add new execution.", e);
                // Any failure inside the block, including a lock that cannot be taken, is logged
                // and rethrown as TaskInstanceException.
                throw new TaskInstanceException("Failed to add new execution.", instance.getTaskName(), instance.getId());
            }
        }
        return false;
    }

    @Override
    public List<Execution> getDue(Instant now, int limit) {
        // Every stored execution is loaded and deserialized, so the cost of this call grows with
        // the total number of entries, not with the limit.
        List<String> taskKeys = cacheClient.getKeysWithPrefix(prefix);

        return taskKeys.stream()
                .map(cacheClient::get)
                .filter(Objects::nonNull)
                .map(value -> JsonUtils.getInstance().readValue(value, TaskEntity.class))
                .filter(task -> !task.isPicked())
                .filter(task -> task.getExecutionTime() <= now.toEpochMilli())
                .filter(task -> taskResolver.resolve(task.getTaskName(), false).isPresent())
                .map(this::toExecution)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .sorted(this::taskSorter)
                .limit(limit)
                .toList();
    }

    @Override
    public void createBatch(List<ScheduledTaskInstance> list) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Instant replace(Execution toBeReplaced, ScheduledTaskInstance newInstance) {
        String oldKey = getTaskKey(toBeReplaced.getTaskName(), toBeReplaced.getId());
        // When the new instance maps to the same key, only one lock is taken; taking the same lock
        // twice would be needed otherwise.
        boolean sameKey = oldKey.equals(getTaskKey(newInstance.getTaskName(), newInstance.getId()));
        try (var ignore = getTaskLock(newInstance.getTaskName(), newInstance.getId());
             var ignoreOld = sameKey ? null : getTaskLock(toBeReplaced.getTaskName(), toBeReplaced.getId())) {
            String existingTaskStr = cacheClient.get(oldKey);
            if (existingTaskStr == null) {
                throw new TaskInstanceException("Task Doesn't exist", toBeReplaced.getTaskName(), toBeReplaced.getId());
            }
            Instant newExecutionTime = newInstance.getExecutionTime();
            TaskEntity existingTask = JsonUtils.getInstance().readValue(existingTaskStr, TaskEntity.class);
            // The caller must hold the version it last read; the stored version must match it
            // exactly.
            if (toBeReplaced.version != existingTask.getVersion()) {
                throw new IllegalArgumentException(String.format("Task version mismatch Name: %s Expected: %d, Found: %d",
                        toBeReplaced.getTaskName(),
                        existingTask.getVersion(),
                        toBeReplaced.version));
            }
            TaskEntity task = TaskEntity.builder()
                    .taskName(newInstance.getTaskName())
                    .taskInstance(newInstance.getId())
                    .taskData(serializer.serialize(newInstance.getTaskInstance().getData()))
                    .executionTime(newExecutionTime.toEpochMilli())
                    .picked(false)
                    .priority(newInstance.getTaskInstance().getPriority())
                    .version(1)
                    .build();
            saveTask(task, "replace");
            if (!sameKey) {
                // The old entry is deleted only after the new one is written, and only when the
                // key changed; on the same key the write has already overwritten it.
                cacheClient.invalidate(oldKey);
            }
            return newExecutionTime;
        } catch (Exception e) {
            log.debug("Failed to add new execution.", e);
            throw new TaskInstanceException("Failed to add new execution.", newInstance.getTaskName(), newInstance.getId());
        }
    }

    @Override
    public Instant replace(Execution toBeReplaced, SchedulableInstance newInstance) {
        // The schedule is evaluated against the current clock time, as in createIfNotExists.
        return replace(toBeReplaced, new ScheduledTaskInstance(newInstance.getTaskInstance(), newInstance.getNextExecutionTime(clock.now())));
    }

    @Override
    public void getScheduledExecutions(ScheduledExecutionsFilter filter, Consumer<Execution> consumer) {
        var allTasks = cacheClient.getKeysWithPrefix(prefix).stream()
                .map(cacheClient::get)
                .filter(Objects::nonNull)
                .map(value -> JsonUtils.getInstance().readValue(value, TaskEntity.class));
        filterTasks(allTasks, filter)
                .map(this::toExecution)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .forEach(consumer);
    }

    @Override
    public void getScheduledExecutions(ScheduledExecutionsFilter filter, String taskName, Consumer<Execution> consumer) {
        // The scan uses the key prefix for this task name, e.g. prefix "jobs:" and name "report"
        // give "jobs:report_". That prefix can also match keys of a task named "report_daily", so
        // the name filter below is required.
        var tasks = cacheClient.getKeysWithPrefix(getTaskKey(taskName, "")).stream()
                .map(cacheClient::get)
                .filter(Objects::nonNull)
                .map(value -> JsonUtils.getInstance().readValue(value, TaskEntity.class));
        filterTasks(tasks, filter)
                .filter(task -> taskName.equals(task.getTaskName()))
                .map(this::toExecution)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .forEach(consumer);
    }

    @Override
    public List<Execution> lockAndFetchGeneric(Instant now, int limit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Execution> lockAndGetDue(Instant now, int limit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(Execution execution) {
        // A missing key is treated as already removed and nothing happens.
        String key = getTaskKey(execution.getTaskName(), execution.getId());
        try (var ignore = getTaskLock(execution.getTaskName(), execution.getId())) {
            String taskValue = cacheClient.get(key);
            if (taskValue != null) {
                TaskEntity existingTask = JsonUtils.getInstance().readValue(taskValue, TaskEntity.class);
                // The version mismatch is thrown inside the try, so callers receive it as
                // TaskInstanceException.
                if (execution.version != existingTask.getVersion()) {
                    throw new IllegalArgumentException(String.format("Task version mismatch Name: %s Expected: %d, Found: %d",
                            execution.getTaskName(),
                            existingTask.getVersion(),
                            execution.version));
                }
                cacheClient.invalidate(key);
            }
        } catch (Exception e) {
            log.debug("Failed to remove execution.", e);
            throw new TaskInstanceException("Failed to remove execution.", execution.getTaskName(), execution.getId());
        }
    }

    @Override
    public boolean reschedule(Execution execution, Instant nextExecutionTime, Instant lastSuccess, Instant lastFailure, int consecutiveFailures) {
        // Passing null data keeps the stored task data unchanged (see rescheduleInternal).
        return rescheduleInternal(execution, nextExecutionTime, null, lastSuccess, lastFailure, consecutiveFailures);
    }

    @Override
    public boolean reschedule(Execution execution, Instant nextExecutionTime, Object newData, Instant lastSuccess, Instant lastFailure, int consecutiveFailures) {
        return rescheduleInternal(execution, nextExecutionTime, newData, lastSuccess, lastFailure, consecutiveFailures);
    }

    @Override
    public Optional<Execution> pick(Execution execution, Instant timePicked) {
        String key = getTaskKey(execution.getTaskName(), execution.getId());
        try (var ignore = getTaskLock(execution.getTaskName(), execution.getId())) {
            String taskValue = cacheClient.get(key);
            if (taskValue == null) {
                throw new TaskInstanceException("Task not found.", execution.getTaskName(), execution.getId());
            }
            TaskEntity task = JsonUtils.getInstance().readValue(taskValue, TaskEntity.class);
            // An entry that is already picked yields an empty result instead of an exception, so
            // the caller can skip an execution that another scheduler took first.
            if (task.isPicked()) {
                return Optional.empty();
            }
            if (execution.version != task.getVersion()) {
                throw new IllegalArgumentException(String.format("Task version mismatch Name: %s Expected: %d, Found: %d",
                        execution.getTaskName(),
                        task.getVersion(),
                        execution.version));
            }
            task.setPicked(true);
            task.setPickedBy(schedulerName.getName());
            task.setLastHeartbeat(timePicked.toEpochMilli());
            // Picking raises the version, and the returned execution carries the new one, which
            // must be used for later heartbeat, reschedule and remove calls.
            task.setVersion(task.getVersion() + 1);

            saveTask(task, "pick");

            return toExecution(task);
        } catch (Exception e) {
            log.debug("Failed to pick execution.", e);
            throw new TaskInstanceException("Failed to pick execution.", execution.getTaskName(), execution.getId());
        }
    }

    @Override
    public List<Execution> getDeadExecutions(Instant olderThan) {
        var allTasks = cacheClient.getKeysWithPrefix(prefix).stream()
                .map(cacheClient::get)
                .filter(Objects::nonNull)
                .map(value -> JsonUtils.getInstance().readValue(value, TaskEntity.class));
        return filterTasks(allTasks, ScheduledExecutionsFilter.onlyResolved())
                .filter(TaskEntity::isPicked)
                .filter(task -> task.getLastHeartbeat() < olderThan.toEpochMilli())
                .map(this::toExecution)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();
    }

    @Override
    public boolean updateHeartbeatWithRetry(Execution execution, Instant newHeartbeat, int tries) {
        try {
            // A retry happens only when updateHeartbeat throws a RuntimeException; a false result
            // is returned to the caller at once.
            return updateHeartbeat(execution, newHeartbeat);
        } catch (RuntimeException e) {
            if (tries <= 1) {
                log.warn("Failed to update heartbeat. No more retries. For Task Name: {} Version: {}", execution.getTaskName(), execution.version);
                log.debug("Failed to update heartbeat. No more retries. For Task Name: {} Version: {}", execution.getTaskName(), execution.version, e);
                return false;
            } else {
                log.info("Failed to update heartbeat. Remaining retries={}.", tries - 1);
                log.debug("Failed to update heartbeat. Remaining retries={}.", tries - 1, e);
                // Each failed attempt recurses with one try fewer; with tries = 3 there are at
                // most three attempts, and the third failure returns false.
                return updateHeartbeatWithRetry(execution, newHeartbeat, tries - 1);
            }
        }
    }

    public boolean updateHeartbeat(Execution execution, Instant heartbeatTime) {
        String key = getTaskKey(execution.getTaskName(), execution.getId());
        // Every failure here, including lock errors, is turned into a false result rather than an
        // exception.
        try (var ignore = getTaskLock(execution.getTaskName(), execution.getId())) {
            String taskValue = cacheClient.get(key);
            if (taskValue == null) {
                log.debug("Task not found. Task Name: {}", execution.getTaskName());
                return false;
            } else {
                TaskEntity task = JsonUtils.getInstance().readValue(taskValue, TaskEntity.class);
                // A version mismatch means the entry was picked again or rescheduled, so the
                // heartbeat is dropped and false is returned.
                if (execution.version != task.getVersion()) {
                    log.debug("Task version mismatch Name: {} Expected: {}, Found: {}",
                            execution.getTaskName(),
                            task.getVersion(),
                            execution.version);
                    return false;
                }
                // Heartbeats do not change the version, so the version obtained from pick stays
                // valid for the later reschedule or remove.
                task.setLastHeartbeat(heartbeatTime.toEpochMilli());

                saveTask(task, "updateHeartbeat");
            }
        } catch (Exception e) {
            log.debug("Failed to update Task Name: {} Version: {}", execution.getTaskName(), execution.version, e);
            return false;
        }
        return true;
    }

    @Override
    public List<Execution> getExecutionsFailingLongerThan(Duration interval) {

        var allTasks = cacheClient.getKeysWithPrefix(prefix).stream()
                .map(cacheClient::get)
                .filter(Objects::nonNull)
                .map(value -> JsonUtils.getInstance().readValue(value, TaskEntity.class));
        return filterTasks(allTasks, ScheduledExecutionsFilter.onlyResolved())
                .filter(task -> failingLongerCondition(task, interval))
                .map(this::toExecution)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();
    }

    private boolean failingLongerCondition(TaskEntity task, Duration interval) {
        // True when the task has failed and never succeeded, or when it has failed and its last
        // success is older than now minus the interval. For example, now = 10,000,000 ms and an
        // interval of 3,600,000 ms give a cutoff of 6,400,000; a last success at 6,000,000 with a
        // failure recorded matches.
        return (task.getLastSuccess() == null && task.getLastFailure() != null)
                || (task.getLastFailure() != null && task.getLastSuccess() < clock.now().minus(interval).toEpochMilli());
    }

    @Override
    public Optional<Execution> getExecution(String taskName, String taskInstance) {
        String key = getTaskKey(taskName, taskInstance);
        // Reads without a lock, so the result reflects whatever entry is stored at that moment.
        var taskValue = cacheClient.get(key);
        if (taskValue != null) {
            TaskEntity task = JsonUtils.getInstance().readValue(taskValue, TaskEntity.class);
            return toExecution(task);
        } else {
            return Optional.empty();
        }
    }

    @Override
    public int removeExecutions(String taskName) {
        String taskKeyPrefix = getTaskKey(taskName, "");
        var taskKeys = cacheClient.getKeysWithPrefix(taskKeyPrefix);
        int removed = 0;
        for (String taskKey : taskKeys) {
            String entityString = cacheClient.get(taskKey);
            if (entityString == null) {
                continue;
            }
            TaskEntity entity = JsonUtils.getInstance().readValue(entityString, TaskEntity.class);
            // The name check excludes other tasks whose names share this prefix, as in
            // getScheduledExecutions.
            if (!taskName.equals(entity.getTaskName())) {
                continue;
            }
            try (var ignore = getTaskLock(entity.getTaskName(), entity.getTaskInstance())) {
                cacheClient.invalidate(taskKey);
                removed++;
            } catch (Exception e) {
                log.debug("Failed to remove executions.", e);
                // When a lock cannot be taken, removal stops and returns the count of entries
                // deleted so far instead of throwing.
                return removed;
            }
        }
        return removed;
    }

    @Override
    public void verifySupportsLockAndFetch() {
        // Always throws, which rejects a polling strategy that needs lock-and-fetch with this
        // repository.
        throw new IllegalArgumentException("Redis does not support lock-and-fetch polling (i.e. Select-for-update)");
    }

    private boolean rescheduleInternal(Execution execution, Instant nextExecutionTime, Object newData, Instant lastSuccess, Instant lastFailure, int consecutiveFailures) {
        String key = getTaskKey(execution.getTaskName(), execution.getId());
        //noinspection unused
        try (var ignore = getTaskLock(execution.getTaskName(), execution.getId())) {
            String existingTaskString = cacheClient.get(key);
            if (existingTaskString == null) {
                throw new TaskInstanceException("Task Doesn't exist", execution.getTaskName(), execution.getId());
            }
            TaskEntity task = JsonUtils.getInstance().readValue(existingTaskString, TaskEntity.class);
            if (execution.version != task.getVersion()) {
                throw new IllegalArgumentException(String.format("Task version mismatch Name: %s Expected: %d, Found: %d",
                        execution.getTaskName(),
                        task.getVersion(),
                        execution.version));
            }
            // Rescheduling releases the pick: picker and heartbeat are cleared, so the entry
            // becomes eligible for getDue once its new execution time arrives.
            task.setPicked(false);
            task.setPickedBy(null);
            task.setLastHeartbeat(null);
            // A null lastSuccess or lastFailure clears the stored value, so the caller must pass
            // both timestamps it wants kept.
            task.setLastSuccess(lastSuccess != null ? lastSuccess.toEpochMilli() : null);
            task.setLastFailure(lastFailure != null ? lastFailure.toEpochMilli() : null);
            task.setExecutionTime(nextExecutionTime.toEpochMilli());
            task.setConsecutiveFailures(consecutiveFailures);
            // Priority is copied from the caller's task instance and overwrites the stored one.
            task.setPriority(execution.taskInstance.getPriority());
            // The data is serialized again only when new data is given; otherwise the stored data
            // is kept.
            if (newData != null) {
                task.setTaskData(serializer.serialize(newData));
            }
            // The version is raised so that any holder of the pre-reschedule execution fails its
            // version check afterwards.
            task.setVersion(task.getVersion() + 1);

            saveTask(task, "reschedule");

            return true;
        } catch (Exception e) {
            log.warn("Failed to reschedule.", e);
            throw new TaskInstanceException("Failed to reschedule.", execution.getTaskName(), execution.getId());
        }
    }

    private void saveTask(TaskEntity task, String source) {
        // The key is derived from the entity itself, so a write always lands on the key of its own
        // name and instance.
        String key = getTaskKey(task.getTaskName(), task.getTaskInstance());
        if (task.getTaskData() == null) {
            log.warn("Task Data is null.Which should happen");
        }
        log.debug("Updating Task Name: {} ID: {} Version: {} Source: {}",
                task.getTaskName(),
                task.getTaskInstance(),
                task.getVersion(),
                source);
        // Entries are written with no expiry; they leave the cache only through remove, replace
        // with a new key, or removeExecutions.
        cacheClient.setWithoutExpiry(key, JsonUtils.getInstance().valueToString(task));
    }

    private String getTaskKey(String taskName, String taskInstance) {
        // Keys join prefix, task name and instance with an underscore, e.g. "jobs:" + "report" +
        // "_" + "42" gives "jobs:report_42".
        return prefix + taskName + "_" + taskInstance;
    }

    private DistributedLock getTaskLock(String taskName, String taskInstance) {
        // Lock names mirror task keys under the lock prefix, so each task instance has its own
        // lock.
        return cacheClient.acquireLock(lockPrefix + taskName + "_" + taskInstance, LOCK_TIMEOUT_SECS);
    }

    private Stream<TaskEntity> filterTasks(Stream<TaskEntity> tasks, ScheduledExecutionsFilter filter) {
        // An empty picked value in the filter matches both picked and unpicked entries; otherwise
        // only entries whose picked flag equals it pass.
        return tasks.filter(task -> filter.getPickedValue().isEmpty() || task.isPicked() == filter.getPickedValue().get())
                .filter(task -> filter.getIncludeUnresolved() || taskResolver.resolve(task.getTaskName(), false).isPresent());
    }

    private Optional<Execution> toExecution(TaskEntity in) {
        if (Objects.isNull(in)) {
            return Optional.empty();
        }
        // When the task name cannot be resolved, the data supplier returns the stored serialized
        // form as it is, because no data class is known to deserialize it into.
        Optional<Task> task = taskResolver.resolve(in.getTaskName());
        // Deserialization is deferred until the data is first requested and then done at most once
        // per execution.
        Supplier<Object> dataSupplier = memoize(
                () -> task.isEmpty() ? in.getTaskData() : serializer.deserialize(task.get().getDataClass(), in.getTaskData()));
        var taskInstance = new TaskInstance(in.getTaskName(), in.getTaskInstance(), dataSupplier, in.priority);
        return Optional.of(
                new Execution(toInstant(in.getExecutionTime()), taskInstance, in.isPicked(), in.getPickedBy(), toInstant(in.getLastSuccess()), toInstant(in.getLastFailure()), in.getConsecutiveFailures(), toInstant(in.getLastHeartbeat()), in.getVersion())
        );
    }

    private int taskSorter(Execution o1, Execution o2) {
        if (orderByPriority) {
            // Arguments are swapped so that the higher priority sorts first; with priorities 5 and
            // 1, the 5 comes first.
            int result = Integer.compare(o2.taskInstance.getPriority(), o1.taskInstance.getPriority());
            if (result != 0) return result;
        }
        // Equal priorities, or disabled priority ordering, fall back to the earliest execution
        // time first.
        return o1.executionTime.compareTo(o2.executionTime);
    }

    private Instant toInstant(Long epochMillis) {
        // Null maps to null, so optional timestamps such as lastSuccess stay absent in the
        // Execution.
        if (epochMillis != null) return Instant.ofEpochMilli(epochMillis);
        return null;
    }

    // Computes the value once on first access and caches it for later calls
    private static <T> Supplier<T> memoize(final Supplier<T> original) {
        return new Supplier<T>() {
            // The delegate starts as the synchronized first-time path and is then swapped to a
            // lambda that returns the stored value, so later calls skip the lock.
            Supplier<T> delegate = this::firstTime;
            boolean initialized;

            @Override
            public T get() {
                return delegate.get();
            }

            private synchronized T firstTime() {
                // The flag guards against a second computation when two threads enter firstTime
                // one after the other.
                if (!initialized) {
                    T value = original.get();
                    delegate = () -> value;
                    initialized = true;
                }
                return delegate.get();
            }
        };
    }
}
