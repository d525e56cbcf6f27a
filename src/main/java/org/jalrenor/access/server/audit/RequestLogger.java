/*
 * Writes one INFO entry per HTTP request, with each field of a RequestLogEntry copied into the
 * logging MDC as a string. Missing values are replaced by fixed placeholders so each key receives
 * a value: text fields fall back to UNKNOWN, the path to "/", the query to empty, the user to
 * "anonymous", lengths and duration to "-1" and a non-positive status to "0". isEnabled reports
 * whether that INFO entry would be written.
 */
package org.jalrenor.access.server.audit;

import java.io.Closeable;

import org.jalrenor.access.server.service.audit.request.RequestLogEntry;
import org.jalrenor.common.logging.slf4j.MDCAutoRemovable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public class RequestLogger {

    private static final Logger log = LoggerFactory.getLogger(RequestLogger.class);
    private static final String UNKNOWN = "UNKNOWN";
    private static final String NON_AUTH_USER = "anonymous";
    private static final String ZERO = "0";
    private static final String DURATION_NA = "-1";
    private static final String LENGTH_NA = "-1";
    private static final String EMPTY = "";
    private static final String ROOT = "/";

    public static void log(RequestLogEntry logEntry) {
        try (Closeable autoRemovableKeys = new MDCAutoRemovable()
                .put("req.method", valueOrDefault(logEntry.getMethod(), UNKNOWN))
                .put("req.path", valueOrDefault(logEntry.getPath(), ROOT))
                .put("req.query", valueOrDefault(logEntry.getQuery(), EMPTY))
                .put("req.uri", valueOrDefault(logEntry.getRequestUri(), UNKNOWN))
                .put("req.scheme", valueOrDefault(logEntry.getScheme(), UNKNOWN))
                .put("req.protocol", valueOrDefault(logEntry.getProtocol(), UNKNOWN))
                .put("req.remoteAddress", valueOrDefault(logEntry.getRemoteAddress(), UNKNOWN))
                .put("req.userAgent", valueOrDefault(logEntry.getUserAgent(), UNKNOWN))
                .put("req.username", valueOrDefault(logEntry.getUsername(), NON_AUTH_USER))
                .put("req.status", positiveValueOrDefault(logEntry.getStatus(), ZERO))
                .put("req.contentLength", valueOrDefault(logEntry.getRequestContentLength(), LENGTH_NA))
                .put("res.contentLength", valueOrDefault(logEntry.getResponseContentLength(), LENGTH_NA))
                .put("contentLength", valueOrDefault(relevantContentLength(logEntry), LENGTH_NA))
                .put("req.duration", valueOrDefault(logEntry.getDuration(), DURATION_NA))
        ) {
            // The message itself is empty; the request data travels only in the MDC entries, which
            // the try-with-resources closes right after this call.
            log.info(EMPTY);
        } catch (Exception e) {
            // Any exception, including one thrown while filling the MDC, is caught here, so a
            // logging failure does not propagate to the code that logs the request.
            log.error("Failed to log http request entry: {}", e.toString());
            log.debug("Failed to log http request entry.", e);
        }
    }

    /**
     * GET requests report the response length, all other methods (and a missing one) the request
     * length. The method comparison ignores case, so "get" also matches.
     */
    private static Long relevantContentLength(RequestLogEntry logEntry) {
        // For example, method "get" with a response length of 512 yields 512, while POST with no
        // request length yields null, which log turns into "-1".
        return HttpMethod.GET.toString().equalsIgnoreCase(logEntry.getMethod()) ?
                logEntry.getResponseContentLength() :
                logEntry.getRequestContentLength();
    }

    private static String valueOrDefault(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    private static String valueOrDefault(Long value, String defaultValue) {
        return value == null ? defaultValue : "" + value;
    }

    private static String positiveValueOrDefault(int value, String defaultValue) {
        // A status of 200 becomes "200"; 0 or any negative status, such as -1, becomes the
        // default.
        return value > 0 ? "" + value : defaultValue;
    }

    private static String positiveValueOrDefault(long value, String defaultValue) {
        return value > 0 ? "" + value : defaultValue;
    }

    public static boolean isEnabled() {
        // Checks the same level that log writes at, INFO on this class's logger.
        return log.isInfoEnabled();
    }
}
