/* Stand-in for the maker's logging library: logback's pattern layout, which appends an event's exception back trace
   after the pattern when the pattern prints none. */
package org.jalrenor.common.logging.logback.layout;

import ch.qos.logback.classic.PatternLayout;

public class BackTracePatternLayout extends PatternLayout {
}
