/*
 * Renders each security audit logging event as one JSON line by building a security audit entry
 * from the event and passing it to the shared serializer.
 */
package org.jalrenor.access.server.logging.layout.security.audit;

import ch.qos.logback.classic.spi.ILoggingEvent;

import org.jalrenor.access.server.logging.entry.SecurityAuditEntryLog;
import org.jalrenor.access.server.logging.layout.BaseJsonLayout;

/**
 * This class handle security-audit logs format of JSON.
 */
public class SecurityAuditJsonLayout extends BaseJsonLayout {
    @Override
    public String doLayout(ILoggingEvent event) {
        return serialize(SecurityAuditEntryLog.getSecurityAuditEntryLog(event));
    }
}
