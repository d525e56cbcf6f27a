// Stand-in for the platform's eventing library: outbox flush schedule settings.
package org.jalrenor.eventing.jfbus.outbox.scheduler.mt;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class OutboxJobSchedulerConfig {
    String namespace;
    int partitions;
    long processingIntervalMs;
    long pollTimeoutMs;
    long ackTimeoutMs;
    int batchSize;
}
