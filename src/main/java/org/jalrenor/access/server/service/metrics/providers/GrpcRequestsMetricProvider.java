/*
 * Turns per-call gRPC statistics, grouped by tenant, method and status, into a count counter and a
 * duration sum for each group. The statistics come from a supplier handed in through init, and
 * before init collect emits nothing. Each collect call reads one map snapshot and emits two
 * metrics per entry that share the same three labels.
 */
package org.jalrenor.access.server.service.metrics.providers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.springframework.stereotype.Component;

@Component
public class GrpcRequestsMetricProvider implements MetricProvider {

    /**
     * Null until init. Once set, it must return a non-null map, since collect iterates the result
     * directly.
     */
    private Supplier<Map<CallKey, CallStats>> supplier;

    /**
     * Identifies one series; its three parts become the tenantid, method and status labels. Map.of
     * rejects null values, so none of them may be null.
     */
    public record CallKey(String tenantId, String method, String status) {}
    /**
     * Totals for one key; dividing totalDurationSeconds by count gives the mean, e.g. 12 calls
     * over 3.0 s average 0.25 s.
     */
    public record CallStats(long count, double totalDurationSeconds) {}

    /**
     * Receives the supplier of per-call statistics to report.
     */
    public void init(Supplier<Map<CallKey, CallStats>> supplier) {
        this.supplier = supplier;
    }

    @Override
    public String getName() {
        return "jfac_grpc_requests";
    }

    @Override
    public String getDescription() {
        return "Access gRPC request counts and durations per tenant, method and status";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        if (supplier == null) {
            return metrics;
        }

        Map<CallKey, CallStats> snapshot = supplier.get();
        for (Map.Entry<CallKey, CallStats> entry : snapshot.entrySet()) {
            CallKey key = entry.getKey();
            CallStats stats = entry.getValue();

            Map<String, Object> labels = Map.of(
                "tenantid", key.tenantId(),
                "method", key.method(),
                "status", key.status()
            );

            // The count and duration metrics of an entry share one labels map, so the two series
            // line up key for key.
            metrics.add(Metric.builder()
                .name("count")
                .labels(labels)
                .type(Metric.MetricType.COUNT_COUNTER)
                .value(stats.count())
                .description("Total gRPC requests")
                .build());

            metrics.add(Metric.builder()
                .name("duration_seconds_total")
                .labels(labels)
                .type(Metric.MetricType.SUM)
                .value(stats.totalDurationSeconds())
                .description("Total gRPC request duration in seconds")
                .build());
        }

        return metrics;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        return 0;
    }
}
