// Stand-in for the platform event client: posts an event, once per matching subscription, to the
// event service at the configured gRPC target (bearer token, trace and tenant headers). Delivery
// is best effort: failures are logged.
package org.jalrenor.event.client;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.StatusRuntimeException;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.grpc.HeadersClientInterceptor;
import org.jalrenor.event.client.components.EventStoreClient;
import org.jalrenor.event.client.grpc.EventResourceGrpc;
import org.jalrenor.event.client.grpc.PostEventRequest;
import org.jalrenor.event.client.model.Subscription;
import org.jalrenor.jfevent.components.Serializer;
import org.jalrenor.jfevent.components.SubscriptionFilterStrategy;
import org.jalrenor.jfevent.event.DomainId;

@Slf4j
public class EventClient {
    private final EventClientConfig config;
    private final EventStoreClient store;
    private final ManagedChannel channel;

    public EventClient(EventClientConfig config) {
        this.config = config;
        this.store = config.createStoreClient();
        this.channel = ManagedChannelBuilder.forTarget(config.getGrpcTarget()).usePlaintext()
                .intercept(HeadersClientInterceptor.platform(config.createTokenProvider()::getToken, config.getTenantId(), config.getHeaderInjector())).build();
    }

    public <T> void postEvent(DomainId domainId, String eventType, T payload, SubscriptionFilterStrategy<T> filterStrategy,
                              Serializer<T> serializer, String projectKey) {
        List<Subscription> subscriptions = store.getSubscriptionStream()
                .filter(subscription -> domainId.name().equals(subscription.getDomain()))
                .filter(subscription -> subscription.getEventTypes() == null || subscription.getEventTypes().isEmpty()
                        || subscription.getEventTypes().contains(eventType))
                .filter(subscription -> filterStrategy.matches(subscription.getFilter(), payload))
                .toList();
        if (subscriptions.isEmpty()) {
            log.debug("No subscription for event {}/{}", domainId.name(), eventType);
            return;
        }
        String body = serializer.serialize(payload);
        for (Subscription subscription : subscriptions) {
            try {
                EventResourceGrpc.newBlockingStub(channel)
                        .withDeadlineAfter(config.getConnectionTimeoutSeconds(), TimeUnit.SECONDS)
                        .postEvent(PostEventRequest.newBuilder()
                                .setDomain(domainId.name())
                                .setEventType(eventType)
                                .setSubscriptionKey(String.valueOf(subscription.getKey()))
                                .setPayload(body)
                                .setProjectKey(projectKey == null ? "" : projectKey)
                                .setServiceId(config.getServiceId())
                                .build());
            } catch (StatusRuntimeException e) {
                log.warn("Could not post event {}/{} for subscription {}: {}", domainId.name(), eventType, subscription.getKey(),
                        e.getStatus());
            }
        }
    }

    public void close() {
        channel.shutdown();
    }
}
