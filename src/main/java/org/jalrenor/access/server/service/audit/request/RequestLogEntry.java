package org.jalrenor.access.server.service.audit.request;

import lombok.Builder;
import lombok.Value;

/**
 * One served HTTP request, as written by the request log. Absent values are null (status 0) and are
 * logged with their defaults.
 */
@Value
@Builder
public class RequestLogEntry {
    String method;
    String path;
    String query;
    String requestUri;
    String scheme;
    String protocol;
    String remoteAddress;
    String userAgent;
    String username;
    int status;
    Long requestContentLength;
    Long responseContentLength;
    Long duration;
}
