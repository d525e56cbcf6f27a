/*
 * Adapts an EventConfigHolder into the event client's configuration for one tenant, or for no
 * tenant when tenantId is null. The store client is the shared instance taken from the holder.
 * Each EventConfig builds its own token provider, so each configuration mints and renews its own
 * tokens.
 */
package org.jalrenor.access.server.service.jfevent;

import jakarta.annotation.Nullable;

import org.jalrenor.event.client.EventClientConfig;
import org.jalrenor.event.client.components.EventStoreClient;
import org.jalrenor.event.client.components.TokenProvider;

class EventConfig extends EventClientConfig {
    private final AccessServerTokenProvider tokenProvider;
    private final EventStoreClient store;

    public EventConfig(EventConfigHolder eventConfigHolder, @Nullable String tenantId) {
        super(eventConfigHolder.getServiceId(),
                eventConfigHolder.getGrpcTarget(),
                eventConfigHolder.getConnectionTimeoutSeconds(),
                eventConfigHolder.getTokenRotationSeconds(),
                eventConfigHolder.getHeaderInjector(),
                tenantId);
        store = eventConfigHolder.getStore();
        tokenProvider = new AccessServerTokenProvider(eventConfigHolder.getServiceId(),
                getTokenRotationSeconds(),
                eventConfigHolder.getInternalTokenService());
    }

    @Override
    public EventStoreClient createStoreClient() {
        // Returns the same shared instance on every call, so all clients built from the holder
        // read subscriptions from one cache.
        return store;
    }

    @Override
    public TokenProvider createTokenProvider() {
        return tokenProvider;
    }
}
