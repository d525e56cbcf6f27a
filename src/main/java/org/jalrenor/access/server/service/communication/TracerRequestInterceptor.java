/*
 * Copies a trace id into the logging MDC for each HTTP request it sees. When the request already
 * has an "uber-trace-id" header, that value is stored directly. Otherwise the request URI is used
 * as the operation name and the request headers as the parent context, and a span is started and
 * finished through TraceIdPropagatorImpl, which stores the new id in the MDC. The request itself
 * is not changed.
 */
package org.jalrenor.access.server.service.communication;

import io.opentracing.Tracer;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.slf4j.MDC;

@Slf4j
public class TracerRequestInterceptor implements HttpRequestInterceptor {
    private final Tracer tracer;
    /**
     * This is a separate instance created in the constructor, not one supplied from outside; it
     * keeps no state, so one instance serves every request.
     */
    private final TraceIdPropagatorImpl tracing;

    public TracerRequestInterceptor(Tracer tracer) {
        this.tracer = tracer;
        this.tracing = new TraceIdPropagatorImpl();
    }

    /**
     * Map keys are the header names exactly as sent, so names that differ only in case become
     * separate entries.
     */
    private Map<String, String> getHeadersMap(HttpRequest request) {
        // Repeated header names keep their first value
        return Arrays.stream(request.getHeaders())
                .collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue, (first, second) -> first));
    }

    @Override
    public void process(HttpRequest request, EntityDetails entity, HttpContext context) throws HttpException, IOException {
        log.debug("Processing Request {}", request.getRequestUri());
        // Header lookup in HttpCore ignores case, so "Uber-Trace-Id" is also found here.
        Header traceIdHeader = request.getFirstHeader("uber-trace-id");
        if (Objects.nonNull(traceIdHeader)) {
            MDC.put("uber-trace-id", traceIdHeader.getValue());
        } else {
            String operationName = request.getRequestUri();
            Map<String, String> headers = getHeadersMap(request);
            try {
                // The callback does nothing because setupTraceId has already put the id into the
                // MDC; by the time this returns, the span has been finished.
                tracing.setupTraceId(tracer, headers, operationName, traceId -> { });
            } catch (ServletException e) {
                // process may only throw HttpException or IOException, so the ServletException is
                // wrapped in an unchecked exception; an IOException passes through unchanged.
                throw new RuntimeException(e);
            }
        }
    }
}
