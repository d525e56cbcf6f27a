// Stand-in for the platform's eventing library: produces the topics of one namespace through the
// bus EventsApi.
package org.jalrenor.eventing.jfbus.producer;

import java.util.Date;
import java.util.List;

import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.TopicId;
import org.jalrenor.jfbus.client.api.EventsApi;
import org.jalrenor.jfbus.client.model.BusEvent;

public class DefaultProducerRegistry implements ProducerRegistry {
    private final EventsApi eventsApi;
    private final String namespace;

    public DefaultProducerRegistry(EventsApi eventsApi, String namespace) {
        this.eventsApi = eventsApi;
        this.namespace = namespace;
    }

    @Override
    public void produce(TopicId topicId, List<Message> messages) {
        if (!namespace.equals(topicId.namespace())) {
            throw new IllegalArgumentException("Topic " + topicId + " is not in namespace " + namespace);
        }
        eventsApi.publishEvents(namespace, topicId.entityType(), messages.stream()
                .map(message -> BusEvent.builder()
                        .key(message.getKey())
                        .payload(message.getPayload())
                        .payloadVersion(message.getPayloadVersion())
                        .timestamp(message.getTimestamp() == null ? null : Date.from(message.getTimestamp()))
                        .headers(message.getHeaders())
                        .tenantId(message.getTenantId())
                        .build())
                .toList());
    }
}
