/*
 * Supplies the scheduler library with a fixed name given at construction.
 */
package org.jalrenor.access.server.jobs;

import com.github.kagkarlsson.scheduler.SchedulerName;

public class JobSchedulerName implements SchedulerName {

    private final String name;

    public JobSchedulerName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
