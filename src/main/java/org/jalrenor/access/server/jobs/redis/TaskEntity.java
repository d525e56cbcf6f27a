/*
 * Holds one task's scheduling state; Lombok generates getters, setters, equals, hashCode, toString
 * and a builder for its fields.
 */
package org.jalrenor.access.server.jobs.redis;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class TaskEntity {
    String taskName;
    String taskInstance;
    int priority;
    byte[] taskData;
    Long executionTime;
    boolean picked;
    String pickedBy;
    Long lastSuccess;
    Long lastFailure;
    int consecutiveFailures;
    Long lastHeartbeat;
    long version;
}
