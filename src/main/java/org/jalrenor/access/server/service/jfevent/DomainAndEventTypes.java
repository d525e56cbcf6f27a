package org.jalrenor.access.server.service.jfevent;

import org.jalrenor.jfevent.event.DomainId;

/**
 * The event domains and event types this service posts.
 */
public final class DomainAndEventTypes {

    public static final DomainId USER_DOMAIN = new DomainId("user");
    public static final String USER_LOCKED = "locked";

    private DomainAndEventTypes() {
    }
}
