// Stand-in for the platform's metrics library: a source of metrics, collected by MetricsCollector
// at most once per refresh interval.
package org.jalrenor.metrics.model;

import java.util.List;

public interface MetricProvider {
    String getName();

    String getDescription();

    long getRefreshIntervalMillis();

    List<Metric> collect();

    ReportType getReportType();

    long getLastUpdatedMillis();

    enum ReportType {
        CONTINUOUS
    }
}
