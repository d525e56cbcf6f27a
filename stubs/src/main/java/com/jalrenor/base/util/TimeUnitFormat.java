/* Stand-in for the maker's base library: human-readable durations. */
package com.jalrenor.base.util;

import java.util.concurrent.TimeUnit;

public final class TimeUnitFormat {

    private TimeUnitFormat() {
    }

    /**
     * Formats a duration given in nanoseconds in the largest fitting unit, e.g. "1.50 seconds".
     */
    public static String getTimeString(long nanos) {
        if (nanos < TimeUnit.MICROSECONDS.toNanos(1)) {
            return nanos + " nanoseconds";
        }
        if (nanos < TimeUnit.MILLISECONDS.toNanos(1)) {
            return format(nanos, TimeUnit.MICROSECONDS, "microseconds");
        }
        if (nanos < TimeUnit.SECONDS.toNanos(1)) {
            return format(nanos, TimeUnit.MILLISECONDS, "milliseconds");
        }
        if (nanos < TimeUnit.MINUTES.toNanos(1)) {
            return format(nanos, TimeUnit.SECONDS, "seconds");
        }
        if (nanos < TimeUnit.HOURS.toNanos(1)) {
            return format(nanos, TimeUnit.MINUTES, "minutes");
        }
        return format(nanos, TimeUnit.HOURS, "hours");
    }

    private static String format(long nanos, TimeUnit unit, String name) {
        return String.format("%.2f %s", (double) nanos / unit.toNanos(1), name);
    }
}
