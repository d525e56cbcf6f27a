package org.jalrenor.access.server.audit.request.out;

import java.net.URISyntaxException;
import java.util.Optional;

import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.HttpResponseInterceptor;
import org.apache.hc.core5.http.protocol.HttpContext;

/**
 * The HttpClient 5 form of {@link RequestOutLoggerInterceptor}: records each outgoing request and logs it
 * once its response arrives. The two phases share state only through the HttpContext attribute.
 */
public class RequestOutLoggerInterceptor5 implements HttpRequestInterceptor, HttpResponseInterceptor {

    private static final String CONTEXT_KEY = RequestOutLoggerInterceptor5.class.getName();

    @Override
    public void process(HttpRequest request, EntityDetails entity, HttpContext context) {
        if (context != null) {
            context.setAttribute(CONTEXT_KEY, new RequestOutLogger(request.getMethod(), requestUrl(request), contentLength(entity)));
        }
    }

    @Override
    public void process(HttpResponse response, EntityDetails entity, HttpContext context) {
        if (context == null) {
            return;
        }
        try {
            if (context.getAttribute(CONTEXT_KEY) instanceof RequestOutLogger logger) {
                logger.log(response.getCode(), response.getReasonPhrase(), contentLength(entity));
            }
        } finally {
            context.removeAttribute(CONTEXT_KEY);
        }
    }

    private static String requestUrl(HttpRequest request) {
        try {
            return request.getUri().toString();
        } catch (URISyntaxException e) {
            return request.getRequestUri();
        }
    }

    /**
     * -1 marks a request or response without a known length, such as a chunked or bodiless one.
     */
    private static int contentLength(EntityDetails entity) {
        return Optional.ofNullable(entity).map(EntityDetails::getContentLength).map(Long::intValue).orElse(-1);
    }
}
