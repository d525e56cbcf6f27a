// Stand-in for the platform's metrics library: one sample reported by a MetricProvider.
package org.jalrenor.metrics.model;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class Metric {
    String name;
    MetricType type;
    Map<String, Object> labels;
    String description;
    Number value;

    public enum MetricType {
        COUNTER, COUNT_COUNTER, SUM, GAUGE, BYTES, SECONDS
    }
}
