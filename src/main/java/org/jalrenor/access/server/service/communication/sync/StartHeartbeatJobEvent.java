package org.jalrenor.access.server.service.communication.sync;

import org.springframework.context.ApplicationEvent;

/**
 * Published once this node's server record is saved, so the heartbeat can be written.
 */
public class StartHeartbeatJobEvent extends ApplicationEvent {

    public StartHeartbeatJobEvent(Object source) {
        super(source);
    }
}
