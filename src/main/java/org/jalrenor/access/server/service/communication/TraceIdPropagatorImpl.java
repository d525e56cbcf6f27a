/*
 * Starts a server-kind tracing span for a call, continuing the parent span carried in the given
 * headers when one can be read, and otherwise starting a new root span. It then turns the span
 * context into a trace id string and stores it in the logging MDC under "uber-trace-id". The id is
 * also passed to the caller's callback. The span is finished after the callback returns or throws,
 * but the MDC entry is left in place.
 */
package org.jalrenor.access.server.service.communication;

import io.jaegertracing.internal.JaegerSpanContext;
import io.jaegertracing.internal.propagation.TextMapCodec;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMapAdapter;
import io.opentracing.tag.Tags;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.utils.TraceIdPropagator;
import org.slf4j.MDC;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class TraceIdPropagatorImpl implements TraceIdPropagator {
    public void setupTraceId(Tracer tracer, Map<String, String> headers, String operationName, PostProcessor doAfter) throws ServletException, IOException {
        Span span = startServerSpan(tracer, headers, operationName);
        // The id is taken from the span just started, so a call that continues a parent carries
        // the parent's trace id.
        String traceId = uberTraceIdFromContext(span.context());
        try {
            MDC.put("uber-trace-id", traceId);
            log.trace("define {} with traceId from open-tracing's span {}", "uber-trace-id", traceId);
            doAfter.process(traceId);
        } finally {
            // Finishing in finally closes the span even when the callback throws.
            span.finish();
        }
    }

    Span startServerSpan(Tracer tracer, Map<String, String> headers, String operationName) {

        Tracer.SpanBuilder spanBuilder;
        try {
            // A null result (no trace headers) and an IllegalArgumentException (unreadable trace
            // headers) both lead to a parentless span with the same operation name.
            SpanContext parentSpan = tracer.extract(Format.Builtin.HTTP_HEADERS, new TextMapAdapter(headers));
            if (parentSpan == null) {
                spanBuilder = tracer.buildSpan(operationName);
            } else {
                spanBuilder = tracer.buildSpan(operationName).asChildOf(parentSpan);
            }
        } catch (IllegalArgumentException e) {
            // Couldn't find any parent spans, build our own.
            log.debug("Problem creating child span, making a new one.", e);
            spanBuilder = tracer.buildSpan(operationName);
        }
        return spanBuilder.withTag(Tags.SPAN_KIND.getKey(), Tags.SPAN_KIND_SERVER).start();
    }

    String uberTraceIdFromContext(SpanContext spanContext) {
        // A Jaeger context is encoded in the same text form Jaeger writes into its propagation
        // header; any other tracer falls back to its bare trace id.
        if (spanContext instanceof JaegerSpanContext jaegerContext) {
            return TextMapCodec.contextAsString(jaegerContext);
        }
        return spanContext.toTraceId();
    }
}
