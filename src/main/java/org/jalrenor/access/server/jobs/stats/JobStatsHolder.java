/*
 * Keeps execution statistics in memory per task instance, keyed as task name, a hash sign, then
 * instance id. Both methods are synchronized on the holder because the backing HashMap is not
 * thread-safe and record performs a read-modify-write.
 */
package org.jalrenor.access.server.jobs.stats;

import com.github.kagkarlsson.scheduler.task.ExecutionComplete;
import com.github.kagkarlsson.scheduler.task.TaskInstanceId;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class JobStatsHolder {
    private final Map<String, JobStats> jobStatsMap = new HashMap<>();

    public synchronized void record(ExecutionComplete executionComplete) {
        JobStats jobStats = jobStatsMap.getOrDefault(getKey(executionComplete.getExecution().taskInstance), JobStats.builder().build());
        JobStats.JobStatsBuilder statsBuilder = jobStats.toBuilder();
        // This is not a true mean: each run is averaged with the previous value, so 100 then 300
        // ms gives 200, and integer division turns 100 and 101 into 100. A stored zero is treated
        // as no history.
        long newAvgTime = jobStats.avgTimeTakenMillis > 0 ?
                 (jobStats.avgTimeTakenMillis + executionComplete.getDuration().toMillis()) / 2 :
                executionComplete.getDuration().toMillis();
        statsBuilder.avgTimeTakenMillis(newAvgTime);
        if(executionComplete.getResult().equals(ExecutionComplete.Result.OK)) {
            statsBuilder.successCount(jobStats.successCount + 1);
        } else {
             statsBuilder.failureCount(jobStats.failureCount + 1);
        }
        jobStatsMap.put(getKey(executionComplete.getExecution().taskInstance), statsBuilder.build());
    }

    /**
     * Returns empty for an instance that has never completed.
     */
    public synchronized Optional<JobStats> getStats(TaskInstanceId taskInstanceId) {
        return Optional.ofNullable(jobStatsMap.get(getKey(taskInstanceId)));
    }

    private String getKey(TaskInstanceId taskInstanceId){
        return taskInstanceId.getTaskName() + "#" + taskInstanceId.getId();
    }
}
