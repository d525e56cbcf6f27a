/*
 * Reports the Netty pooled allocator's memory and cache figures for the gRPC server as gauges. The
 * snapshot supplier arrives through init rather than the constructor. Until init runs, and
 * whenever the supplier yields null, collect returns an empty list. Each collect call pulls one
 * NettyAllocatorSnapshot and turns its ten fields into gauges. Every gauge carries the same fixed
 * pool_type label, and no last-update time is tracked.
 */
package org.jalrenor.access.server.service.metrics.providers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class GrpcNettyMetricsProvider implements MetricProvider {

    private static final String POOL_TYPE_LABEL = "pool_type";
    /**
     * The only pool_type value this class emits, attached to every gauge.
     */
    private static final String DEFAULT_POOL_TYPE = "NIO";


    /**
     * Null until init is called; a later init call replaces it.
     */
    private Supplier<NettyAllocatorSnapshot> allocatorSnapshotSupplier;

    public void init(Supplier<NettyAllocatorSnapshot> allocatorSnapshotSupplier ) {
        this.allocatorSnapshotSupplier = allocatorSnapshotSupplier;
    }

    @Override
    public String getName() {
        return "jfac_grpc";
    }

    @Override
    public String getDescription() {
        return "Access gRPC Server Netty Metrics";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        if (allocatorSnapshotSupplier == null) return metrics;

        // A single get per collect, so all ten gauges come from the same reading and are
        // consistent with each other.
        NettyAllocatorSnapshot snapshot = allocatorSnapshotSupplier.get();
        if (snapshot != null) {
            metrics.add(buildNettyMetric("netty_allocator_memory_heap_pinned", "Heap Memory pinned", snapshot.pinnedHeapMemory()));
            metrics.add(buildNettyMetric("netty_allocator_memory_direct_pinned", "Direct Memory pinned", snapshot.pinnedDirectMemory()));
            metrics.add(buildNettyMetric("netty_allocator_memory_heap_used", "Heap Memory used", snapshot.usedHeapMemory()));
            metrics.add(buildNettyMetric("netty_allocator_memory_direct_used", "Direct Memory used", snapshot.usedDirectMemory()));
            metrics.add(buildNettyMetric("netty_allocator_pooled_heap_arenas", "Pooled heap arenas", snapshot.numHeapArenas()));
            metrics.add(buildNettyMetric("netty_allocator_pooled_direct_arenas", "Pooled direct arenas", snapshot.numDirectArenas()));
            metrics.add(buildNettyMetric("netty_allocator_polled_normal_cache_size", "Polled normal cache size", snapshot.normalCacheSize()));
            metrics.add(buildNettyMetric("netty_allocator_pooled_small_cache_size", "Small cache size", snapshot.smallCacheSize()));
            metrics.add(buildNettyMetric("netty_allocator_pooled_thead_local_cache_size", "Thread local cache size", snapshot.numThreadLocalCaches()));
            metrics.add(buildNettyMetric("netty_allocator_pooled_chunk_size", "Chunk local cache size", snapshot.chunkSize()));
        }
        return metrics;
    }

    /**
     * The int fields of the snapshot are widened to long when passed here. Each metric gets its
     * own immutable label map with just the pool_type entry.
     */
    private Metric buildNettyMetric(String name, String description, long value) {
        return Metric.builder()
                .name(name)
                .description(description)
                .type(Metric.MetricType.GAUGE)
                .labels(Map.of(POOL_TYPE_LABEL, DEFAULT_POOL_TYPE))
                .value(value)
                .build();
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        // No update time is kept, so 0 is reported.
        return 0;
    }

    /**
     * Holds one reading of the allocator. Memory figures are long, and counts and sizes are int;
     * the int fields widen to long in buildNettyMetric.
     */
    public record NettyAllocatorSnapshot(long pinnedHeapMemory, long pinnedDirectMemory, long usedHeapMemory,
                                     long usedDirectMemory, int numHeapArenas, int numDirectArenas,
                                     int normalCacheSize, int smallCacheSize, int numThreadLocalCaches, int chunkSize) {}
}
