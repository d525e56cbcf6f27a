/* Stand-in for the maker's common library: clock helpers. */
package org.jalrenor.common;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class ClockUtils {

    private ClockUtils() {
    }

    public static long epochMillis() {
        return System.currentTimeMillis();
    }

    public static String getFormattedDateTimeNow(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }
}
