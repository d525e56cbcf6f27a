/*
 * A TaskResolver that adds no behaviour of its own: it hands the listeners, clock and known tasks
 * to the library resolver, which finds tasks by name.
 */
package org.jalrenor.access.server.jobs;

import com.github.kagkarlsson.scheduler.Clock;
import com.github.kagkarlsson.scheduler.TaskResolver;
import com.github.kagkarlsson.scheduler.event.SchedulerListeners;
import com.github.kagkarlsson.scheduler.task.Task;

import java.util.List;

/**
 * Resolves the scheduler's known tasks by name.
 */
public class JobTaskResolver extends TaskResolver {

    public JobTaskResolver(SchedulerListeners schedulerListeners, Clock clock, List<Task<?>> knownTasks) {
        super(schedulerListeners, clock, knownTasks);
    }
}
