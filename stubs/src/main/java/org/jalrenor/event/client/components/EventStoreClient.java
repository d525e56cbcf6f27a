// Stand-in for the platform event client: where the subscriptions come from (implemented by the program).
package org.jalrenor.event.client.components;

import java.util.stream.Stream;

import org.jalrenor.event.client.model.Subscription;

public interface EventStoreClient {
    Stream<Subscription> getSubscriptionStream();

    void refreshCache();
}
