/*
 * Builds the scheduler from the inherited builder settings, wiring one task resolver into two JDBC
 * task repositories over the same data source, table and customization. The scheduler's own
 * repository always commits when autocommit is off, while the client-facing one follows the
 * configured commitWhenAutocommitDisabled flag. The settings are logged and then passed, field by
 * field, to a JdbcScheduler that is returned as an AbstractScheduler.
 */
package org.jalrenor.access.server.jobs.jdbc;

import com.github.kagkarlsson.scheduler.SchedulerBuilder;
import com.github.kagkarlsson.scheduler.TaskResolver;
import com.github.kagkarlsson.scheduler.event.SchedulerListeners;
import com.github.kagkarlsson.scheduler.jdbc.JdbcTaskRepository;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.jobs.AbstractScheduler;

@Slf4j
public class JdbcSchedulerBuilder extends SchedulerBuilder {

    public JdbcSchedulerBuilder(DataSource dataSource) {
        // Starts with no known tasks and replaces the listener and interceptor lists with mutable
        // ones, so listeners and interceptors can be added before build.
        super(dataSource, List.of());
        this.schedulerListeners = new ArrayList<>();
        this.executionInterceptors = new ArrayList<>();
    }

    public AbstractScheduler build() {

        // A single resolver is shared by both repositories and the scheduler, so tasks resolve the
        // same way in each.
        TaskResolver taskResolver = new TaskResolver(new SchedulerListeners(this.schedulerListeners), this.clock, this.knownTasks);

        JdbcTaskRepository schedulerTaskRepository = new JdbcTaskRepository(this.dataSource, true,
                this.jdbcCustomization, this.tableName, taskResolver, this.schedulerName,
                this.serializer, this.enablePriority, this.clock);

        JdbcTaskRepository clientTaskRepository = new JdbcTaskRepository(this.dataSource,
                this.commitWhenAutocommitDisabled, this.jdbcCustomization, this.tableName, taskResolver,
                this.schedulerName, this.serializer, this.enablePriority, this.clock);

        // Durations are logged as whole seconds, so a 500 ms poll interval shows as 0s.
        log.info("Creating scheduler with configuration: threads={}, pollInterval={}s, heartbeat={}s enable-immediate-execution={}, table-name={}, name={}",
                this.executorThreads, this.waiter.getWaitDuration().getSeconds(),
                this.heartbeatInterval.getSeconds(),this.enableImmediateExecution, this.tableName,
                this.schedulerName.getName());

        return new JdbcScheduler(this.clock, schedulerTaskRepository, clientTaskRepository,
                taskResolver, this.executorThreads, this.executorService, this.schedulerName, this.waiter, this.heartbeatInterval,
                this.numberOfMissedHeartbeatsBeforeDead, this.schedulerListeners, this.executionInterceptors,
                this.pollingStrategyConfig, this.deleteUnresolvedAfter, this.shutdownMaxWait,
                this.logLevel, this.logStackTrace, this.startTasks, this.dueExecutor, this.housekeeperExecutor);
    }
}
