// Stand-in for the platform's metrics library: one back-office metric entry.
package org.jalrenor.metrics.backoffice.model;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class Metric {
    String metricName;
    long value;
    Map<String, String> labels;
}
