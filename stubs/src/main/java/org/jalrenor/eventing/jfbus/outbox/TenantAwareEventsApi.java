// Stand-in for the platform's eventing library: an EventsApi that sends each publish call with the
// tenant header (X-JFrog-Tenant-Id) of the tenant it publishes for.
package org.jalrenor.eventing.jfbus.outbox;

import java.io.IOException;
import java.util.List;

import org.jalrenor.jfbus.client.ApiClient;
import org.jalrenor.jfbus.client.api.EventsApi;
import org.jalrenor.jfbus.client.model.BusEvent;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class TenantAwareEventsApi extends EventsApi {
    private static final ThreadLocal<String> TENANT = new ThreadLocal<>();

    public TenantAwareEventsApi(ApiClient apiClient) {
        super(apiClient);
    }

    /**
     * Publishes events of a single tenant (taken from the first event).
     */
    @Override
    public void publishEvents(String namespace, String topic, List<BusEvent> events) {
        TENANT.set(events.isEmpty() ? null : events.get(0).getTenantId());
        try {
            super.publishEvents(namespace, topic, events);
        } finally {
            TENANT.remove();
        }
    }

    public static class TenantHeaderInterceptor implements ClientHttpRequestInterceptor {
        @Override
        public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
            String tenant = TENANT.get();
            if (tenant != null && !tenant.isBlank()) {
                request.getHeaders().set("X-JFrog-Tenant-Id", tenant);
            }
            return execution.execute(request, body);
        }
    }
}
