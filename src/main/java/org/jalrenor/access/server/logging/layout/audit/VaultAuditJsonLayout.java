/*
 * Renders each vault audit logging event as one JSON line by building a vault audit entry from the
 * event and passing it to the shared serializer.
 */
package org.jalrenor.access.server.logging.layout.audit;

import ch.qos.logback.classic.spi.ILoggingEvent;

import org.jalrenor.access.server.logging.entry.VaultAuditEntryLog;
import org.jalrenor.access.server.logging.layout.BaseJsonLayout;

/**
 * This class handle Vault audit logs format of JSON.
 */
public class VaultAuditJsonLayout extends BaseJsonLayout {

    @Override
    public String doLayout(ILoggingEvent event) {
        return serialize(VaultAuditEntryLog.getVaultAuditEntryLog(event));
    }
}
