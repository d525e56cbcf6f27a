package org.jalrenor.access.server.audit.request.out;

import org.jalrenor.common.logging.slf4j.MDCAutoRemovable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One outbound call: created when the call starts, it writes a single line (fields in the out.req.* and
 * out.res.* MDC keys) when {@link #log} is called with the outcome. The duration runs from construction.
 */
public class RequestOutLogger {

    private static final Logger log = LoggerFactory.getLogger(RequestOutLogger.class);

    private final String method;
    private final String url;
    private final int requestContentLength;
    private final long startNanos = System.nanoTime();

    public RequestOutLogger(String method, String url, int requestContentLength) {
        this.method = method;
        this.url = url;
        this.requestContentLength = requestContentLength;
    }

    public void log(int status, String message, int responseContentLength) {
        long durationMillis = (System.nanoTime() - startNanos) / 1_000_000;
        try (MDCAutoRemovable ignored = new MDCAutoRemovable()
                .put("out.req.url", url)
                .put("out.req.method", method)
                .put("out.res.status", status)
                .put("out.res.message", message)
                .put("out.req.contentLength", requestContentLength)
                .put("out.res.contentLength", responseContentLength)
                .put("out.res.duration", durationMillis)) {
            log.info("");
        }
    }
}
