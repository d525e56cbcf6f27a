/*
 * Logback converter that prints the trace ID from the MDC key "uber-trace-id".
 */
package org.jalrenor.access.server.logging.converter;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

public class TraceIdCustomConverter extends ClassicConverter {

    @Override
    public String convert(ILoggingEvent event) {
        String uberTraceId = event.getMDCPropertyMap().get("uber-trace-id");
        if (uberTraceId != null) {
            // Keeps only the text before the first colon, so "abc:def:0:1" yields "abc". A value
            // with no colon is printed whole.
            return uberTraceId.contains(":")  ? uberTraceId.split(":")[0] : uberTraceId;
        }
        // With no trace ID, the converter prints 16 spaces, which keeps the column width.
        return String.format("%-16s", "");
    }
}
