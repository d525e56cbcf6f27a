/* Stand-in for the maker's logging library: logback's size-based triggering policy (the configurations the program
   writes set only MaxFileSize, so no interval is set and files roll by size). */
package org.jalrenor.common.logging.logback.triggering;

import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;

public class SizeAndIntervalTriggeringPolicy<E> extends SizeBasedTriggeringPolicy<E> {
}
