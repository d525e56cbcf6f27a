/*
 * Holds the string keys that name the memory and processor-count metrics.
 */
package org.jalrenor.access.server.service.metrics;

public class MetricProvidersConstants {
    public static final String FREE_MEMORY = "freememory";
    public static final String MAX_MEMORY = "maxmemory";
    public static final String TOTAL_MEMORY = "totalmemory";
    public static final String PROCESSORS = "processors";
}
