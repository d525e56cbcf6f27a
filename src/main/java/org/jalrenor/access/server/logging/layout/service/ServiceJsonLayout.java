/*
 * Renders each service logging event as one JSON line by building a service entry from the event
 * and passing it to the shared serializer.
 */
package org.jalrenor.access.server.logging.layout.service;

import ch.qos.logback.classic.spi.ILoggingEvent;

import org.jalrenor.access.server.logging.entry.ServiceEntryLog;
import org.jalrenor.access.server.logging.layout.BaseJsonLayout;

/**
 * This class handle service logs format of JSON.
 */
public class ServiceJsonLayout extends BaseJsonLayout {

    @Override
    public String doLayout(ILoggingEvent event) {
        return serialize(ServiceEntryLog.getServiceEntryLog(event));
    }

}
