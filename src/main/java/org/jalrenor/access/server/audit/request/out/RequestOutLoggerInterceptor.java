/*
 * Logs outgoing HTTP calls in two steps that share the HttpContext. The request hook builds a
 * RequestOutLogger from the method, the target host plus URI and the declared body length, and
 * stores it in the context under a class-specific key. The response hook or the exception hook
 * then reads that logger back, logs the status, message and response length, and removes the
 * attribute. The request hook must run first on the same context, or nothing is logged.
 */
package org.jalrenor.access.server.audit.request.out;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.protocol.HttpProcessor;

@Slf4j
public class RequestOutLoggerInterceptor implements HttpProcessor {
    /**
     * The class name is the key, so the stored logger does not clash with other context
     * attributes.
     */
    private static final String CONTEXT_KEY = RequestOutLoggerInterceptor.class.getName();

    @Override
    public void process(HttpRequest request, HttpContext context) {
        Optional<HttpContext> optionalContext = Optional.ofNullable(context);
        // The host prefix is added only for an HttpCoreContext that has a target host. Otherwise
        // it is empty and only the request URI is logged.
        String targetHost = optionalContext.filter(HttpCoreContext.class::isInstance).map(HttpCoreContext.class::cast)
                .map(HttpCoreContext::getTargetHost).map(HttpHost::toURI).orElse("");
        // A missing Content-Length gives -1, and a larger value is clamped to Integer.MAX_VALUE. A
        // non-numeric header throws NumberFormatException from Long.parseLong.
        int reqLength = Optional.ofNullable(request.getFirstHeader(HttpHeaders.CONTENT_LENGTH))
                .map(header -> (int) Math.min(Long.parseLong(header.getValue()), Integer.MAX_VALUE)).orElse(-1);
        RequestLine requestLine = request.getRequestLine();
        // With a null context nothing is stored, so the later hooks find no logger and log
        // nothing.
        optionalContext.ifPresent(c -> c.setAttribute(CONTEXT_KEY, new RequestOutLogger(requestLine.getMethod(), targetHost + requestLine.getUri(), reqLength)));
    }

    @Override
    public void process(HttpResponse response, HttpContext context) {
        int resLength = Optional.ofNullable(response.getFirstHeader(HttpHeaders.CONTENT_LENGTH))
                .map(header -> (int) Math.min(Long.parseLong(header.getValue()), Integer.MAX_VALUE)).orElse(-1);
        // If there is no status line, the call is logged with status -1 and the reason "UNKNOWN".
        Optional.ofNullable(response.getStatusLine())
                .ifPresentOrElse(status -> processResponse(context, status.getStatusCode(), status.getReasonPhrase(), resLength) ,
                        () -> processResponse(context, -1, "UNKNOWN", resLength));
    }

    public void process(Exception e, HttpContext context) {
        // A failed call is logged with status -1, the exception message as the reason and a length
        // of 0.
        processResponse(context, -1, e.getMessage(), 0);
    }

    private void processResponse(HttpContext context, int status, String message, int resLength) {
        Optional<HttpContext> optionalContext = Optional.ofNullable(context);
        try {
            Object attribute = optionalContext.map(c -> c.getAttribute(CONTEXT_KEY)).orElse(null);
            if (attribute instanceof RequestOutLogger logger) {
                logger.log(status, message, resLength);
            }
        } finally {
            // This runs in finally, so the attribute is removed even if logging throws, and a
            // reused context cannot log a stale request.
            optionalContext.ifPresent(c -> c.removeAttribute(CONTEXT_KEY));
        }
    }
}
