// Stand-in for the platform's eventing library: the bus broker client, carrying the transactional
// outbox that messages are written to.
package org.jalrenor.eventing.jfbus.client;

import lombok.Getter;
import lombok.Setter;

import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;
import org.springframework.web.client.RestClient;

@Getter
@Setter
public class JfbusBrokerRestClient {
    private OutboxOperator outbox;

    public JfbusBrokerRestClient(RestClient restClient) {
        // the program only produces through the outbox, so no direct broker call is made
    }
}
