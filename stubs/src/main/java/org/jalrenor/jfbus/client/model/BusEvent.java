// Stand-in for the message bus (JFBus) REST client: one event as sent to the bus.
package org.jalrenor.jfbus.client.model;

import java.util.Date;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class BusEvent {
    String key;
    byte[] payload;
    int payloadVersion;
    Date timestamp;
    Map<String, String> headers;
    String tenantId;
}
