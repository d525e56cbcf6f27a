/*
 * Holds the schedule and job payload persisted with each recurring task instance, so the scheduler
 * can read the next run time from stored data. The no-argument constructor leaves both fields
 * null.
 */
package org.jalrenor.access.server.jobs;

import com.github.kagkarlsson.scheduler.task.helper.ScheduleAndData;
import com.github.kagkarlsson.scheduler.task.schedule.Schedule;

public class ScheduleData implements ScheduleAndData {

    private final Schedule schedule;
    private final JobData data;

    public ScheduleData() {
        this(null, null);
    }

    public ScheduleData(Schedule schedule, JobData data) {
        this.schedule = schedule;
        this.data = data;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    @Override
    public JobData getData() {
        return data;
    }
}
