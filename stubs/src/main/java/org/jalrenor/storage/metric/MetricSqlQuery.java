// Stand-in for the maker's JDBC library (org.jalrenor.storage.metric): timing totals of one SQL text.
package org.jalrenor.storage.metric;

import java.util.Comparator;

import lombok.Value;

/**
 * How often one SQL text ran and its total run time in milliseconds. Ordered by total time,
 * longest first.
 */
@Value
public class MetricSqlQuery implements Comparable<MetricSqlQuery> {
    private static final Comparator<MetricSqlQuery> ORDER = Comparator.comparingLong(MetricSqlQuery::getTotalTime)
            .reversed().thenComparing(MetricSqlQuery::getSql);

    String sql;
    long count;
    long totalTime;

    @Override
    public int compareTo(MetricSqlQuery other) {
        return ORDER.compare(this, other);
    }
}
