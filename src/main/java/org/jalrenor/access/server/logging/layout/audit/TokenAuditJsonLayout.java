/*
 * Renders each token audit logging event as one JSON line by building a token audit entry from the
 * event and passing it to the shared serializer.
 */
package org.jalrenor.access.server.logging.layout.audit;

import ch.qos.logback.classic.spi.ILoggingEvent;

import org.jalrenor.access.server.logging.entry.TokenAuditEntryLog;
import org.jalrenor.access.server.logging.layout.BaseJsonLayout;

/**
 * This class handle Token audit logs JSON layout
 */
public class TokenAuditJsonLayout extends BaseJsonLayout {

    @Override
    public String doLayout(ILoggingEvent event) {
        return serialize(TokenAuditEntryLog.getTokenAuditEntryLog(event));
    }
}
