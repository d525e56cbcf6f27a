/*
 * Spring service that passes HTTP request log entries to the static RequestLogger and reports
 * whether that logger is enabled, adding no filtering or buffering of its own.
 */
package org.jalrenor.access.server.service.audit.request;

import jakarta.annotation.Nonnull;

import org.jalrenor.access.server.audit.RequestLogger;
import org.springframework.stereotype.Service;

@Service
public class RequestLogServiceImpl implements RequestLogService {

    @Override
    public void logHttpRequest(@Nonnull RequestLogEntry logEntry) {
        RequestLogger.log(logEntry);
    }

    @Override
    public boolean isRequestLogEnabled() {
        return RequestLogger.isEnabled();
    }
}
