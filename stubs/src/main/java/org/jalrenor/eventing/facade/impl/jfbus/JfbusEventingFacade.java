// Stand-in for the platform's eventing library: the EventingFacade over the bus broker client,
// writing messages to the broker client's outbox (stamped with the caller's user agent).
package org.jalrenor.eventing.facade.impl.jfbus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Builder;

import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.eventing.facade.EventingFacade;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.TopicId;
import org.jalrenor.eventing.jfbus.client.JfbusBrokerRestClient;

@Builder
public class JfbusEventingFacade implements EventingFacade {
    private final JfbusBrokerRestClient brokerClient;
    private final TenantContextProvider tenantContextProvider;
    private final String callerUserAgent;

    @Override
    public void produceViaOutbox(List<Message> messages, TopicId topicId, String tenantId) {
        if (brokerClient.getOutbox() == null) {
            throw new IllegalStateException("No outbox is attached to the broker client");
        }
        String tenant = tenantId != null ? tenantId : tenantContextProvider.getTenantId();
        List<Message> stamped = messages.stream().map(message -> {
            Map<String, String> headers = new HashMap<>(message.getHeaders() == null ? Map.of() : message.getHeaders());
            headers.putIfAbsent("user-agent", callerUserAgent);
            return message.toBuilder().headers(headers).tenantId(message.getTenantId() != null ? message.getTenantId() : tenant).build();
        }).toList();
        brokerClient.getOutbox().write(stamped, topicId, tenant);
    }
}
