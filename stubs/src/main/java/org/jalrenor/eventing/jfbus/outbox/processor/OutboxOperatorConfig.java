// Stand-in for the platform's eventing library: outbox settings (batch size, retries with
// exponential backoff in milliseconds, table, and time partitions in hours).
package org.jalrenor.eventing.jfbus.outbox.processor;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class OutboxOperatorConfig {
    int batchSize;
    int maxRetries;
    long retryBackoff;
    long maxRetryBackoff;
    String tableName;
    int partitionSizeHours;
    int partitionRetentionHours;
}
