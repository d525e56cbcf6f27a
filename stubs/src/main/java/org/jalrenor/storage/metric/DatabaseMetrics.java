// Stand-in for the maker's JDBC library (org.jalrenor.storage.metric): run-time totals per SQL text.
package org.jalrenor.storage.metric;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class DatabaseMetrics {
    private final int topSize;
    private final Map<String, AtomicLong[]> totals = new ConcurrentHashMap<>();

    public DatabaseMetrics(int topSize) {
        this.topSize = topSize;
    }

    public void record(String sql, long millis) {
        AtomicLong[] entry = totals.computeIfAbsent(sql, s -> new AtomicLong[]{new AtomicLong(), new AtomicLong()});
        entry[0].incrementAndGet();
        entry[1].addAndGet(millis);
    }

    /**
     * The queries with the longest total run time, at most topSize of them.
     */
    public SortedSet<MetricSqlQuery> topQueriesByTotalTime() {
        return totals.entrySet().stream()
                .map(e -> new MetricSqlQuery(e.getKey(), e.getValue()[0].get(), e.getValue()[1].get()))
                .sorted()
                .limit(topSize)
                .collect(Collectors.toCollection(TreeSet::new));
    }
}
