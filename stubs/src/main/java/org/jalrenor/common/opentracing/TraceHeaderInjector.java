/* Stand-in for the maker's common library: adds the current trace id to outgoing request headers. */
package org.jalrenor.common.opentracing;

import java.util.function.BiConsumer;

public interface TraceHeaderInjector {

    String TRACE_HEADER = "uber-trace-id";

    /**
     * Hands the trace header name and value to the setter when a trace id is known.
     */
    void inject(BiConsumer<String, String> headerSetter);
}
