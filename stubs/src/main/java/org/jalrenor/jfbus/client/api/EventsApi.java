// Stand-in for the message bus (JFBus) REST client: publishes events to a topic with
// POST <base path>api/v1/namespaces/{namespace}/topics/{topic}/events (JSON array of events).
package org.jalrenor.jfbus.client.api;

import java.util.List;

import org.jalrenor.jfbus.client.ApiClient;
import org.jalrenor.jfbus.client.model.BusEvent;
import org.springframework.http.MediaType;

public class EventsApi {
    private final ApiClient apiClient;

    public EventsApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void publishEvents(String namespace, String topic, List<BusEvent> events) {
        apiClient.getRestClient().post()
                .uri(apiClient.getBasePath() + "api/v1/namespaces/{namespace}/topics/{topic}/events", namespace, topic)
                .contentType(MediaType.APPLICATION_JSON)
                .body(events)
                .retrieve()
                .toBodilessEntity();
    }
}
