package org.jalrenor.access.server.service.jfevent;

import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.service.user.UserSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.event.client.grpc.PostEventRequest;
import org.jalrenor.stubs.events.EventServiceStandIn;
import org.junit.jupiter.api.Test;

import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A user turning locked is posted to the event service for the subscriptions of the user domain.
 */
class UserLockedEventTest {

    @Test
    void lockedUserIsPostedToTheSubscribers() throws Exception {
        // One subscription, key lock-watch, for locked events of the user domain.
        bean(JFConfigService.class).setConfig(ConfigModel.newBuilder().setConfigKey("event.subscriptions")
                .setConfig("[{\"key\":\"lock-watch\",\"domain\":\"user\",\"eventTypes\":[\"locked\"]}]").build());
        UsersService users = bean(UsersService.class);
        users.createAnonymous(UserSpec.builder().username("event-locked").email("event-locked@example.com").password("Password-1234").build());
        try (EventServiceStandIn events = new EventServiceStandIn(AccessTestServer.ROUTER_PORT)) {
            // With these arguments, one failed login is enough to lock the user.
            users.handleFailedLogin("event-locked", 1, 300);

            // Waits up to the given time for the next posted request and returns null if none
            // arrives.
            PostEventRequest posted = events.next(10);
            assertNotNull(posted);
            assertEquals("user", posted.getDomain());
            assertEquals("locked", posted.getEventType());
            assertEquals("lock-watch", posted.getSubscriptionKey());
            // The payload names the locked user.
            assertTrue(posted.getPayload().contains("event-locked"));
            // a user already locked is not posted again
            users.handleFailedLogin("event-locked", 1, 300);
            assertNull(events.next(2));
        }
    }
}
