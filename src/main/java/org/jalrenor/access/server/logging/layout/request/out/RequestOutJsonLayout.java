/*
 * Renders each outgoing request logging event as one JSON line by building an outgoing request
 * entry from the event and passing it to the shared serializer.
 */
package org.jalrenor.access.server.logging.layout.request.out;

import ch.qos.logback.classic.spi.ILoggingEvent;

import org.jalrenor.access.server.logging.entry.SaasRequestOutEntryLog;
import org.jalrenor.access.server.logging.layout.BaseJsonLayout;

/**
 * This class handle outgoing request logs format of JSON.
 */
public class RequestOutJsonLayout extends BaseJsonLayout {

    @Override
    public String doLayout(ILoggingEvent event) {
        return serialize(SaasRequestOutEntryLog.getSaasRequestOutEntryLog(event));
    }
}
