/*
 * Renders each request logging event as one JSON line by building a request entry from the event
 * and passing it to the shared serializer.
 */
package org.jalrenor.access.server.logging.layout.request;

import ch.qos.logback.classic.spi.ILoggingEvent;

import org.jalrenor.access.server.logging.entry.SaasRequestEntryLog;
import org.jalrenor.access.server.logging.layout.BaseJsonLayout;

/**
 * This class handle request logs format of JSON.
 */
public class RequestJsonLayout extends BaseJsonLayout {

    @Override
    public String doLayout(ILoggingEvent event) {
        return serialize(SaasRequestEntryLog.getSaasRequestEntryLog(event));
    }
}
