package org.jalrenor.access.server.utils;

import io.opentracing.Tracer;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

/**
 * Continues (or starts) the trace of an incoming request and runs the request under its trace id.
 */
public interface TraceIdPropagator {

    /**
     * Starts a server span from the request headers, then runs doAfter with the span's trace id.
     */
    void setupTraceId(Tracer tracer, Map<String, String> headers, String operationName, PostProcessor doAfter)
            throws ServletException, IOException;

    /**
     * The request handling to run under a trace id.
     */
    @FunctionalInterface
    interface PostProcessor {
        void process(String traceId) throws ServletException, IOException;
    }
}
