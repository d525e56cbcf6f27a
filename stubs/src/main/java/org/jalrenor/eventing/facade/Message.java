// Stand-in for the platform's eventing library: one message to produce on the bus.
package org.jalrenor.eventing.facade;

import java.time.Instant;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
public class Message {
    byte[] payload;
    String key;
    int payloadVersion;
    Instant timestamp;
    Map<String, String> headers;
    String tenantId;
}
