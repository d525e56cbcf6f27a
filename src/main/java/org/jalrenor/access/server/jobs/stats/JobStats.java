/*
 * Holds per-task execution statistics. The builder defaults unset counts to zero, and toBuilder
 * lets the holder derive an updated copy. ConstructorProperties names the constructor arguments
 * for bean-aware tools.
 */
package org.jalrenor.access.server.jobs.stats;

import java.beans.ConstructorProperties;

import lombok.Builder;
import lombok.Data;

@Builder(toBuilder = true)
@Data
public class JobStats {
    @ConstructorProperties({"avgTimeTakenMillis","successCount","failureCount"})
    JobStats(final long avgTimeTakenMillis, final long successCount, final long failureCount) {
        this.avgTimeTakenMillis = avgTimeTakenMillis;
        this.successCount = successCount;
        this.failureCount = failureCount;
    }
    long avgTimeTakenMillis;
    long successCount;
    long failureCount;
}
