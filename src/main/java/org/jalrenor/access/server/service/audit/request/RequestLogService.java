/*
 * Contract for writing one non-null RequestLogEntry per served request and reporting whether
 * request logging is on.
 */
package org.jalrenor.access.server.service.audit.request;

import jakarta.annotation.Nonnull;

/**
 * Writes the request log.
 */
public interface RequestLogService {

    void logHttpRequest(@Nonnull RequestLogEntry logEntry);

    boolean isRequestLogEnabled();
}
