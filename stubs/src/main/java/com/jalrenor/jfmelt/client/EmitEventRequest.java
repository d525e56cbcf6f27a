// Stand-in for the telemetry (JFMelt) client: one analytics event (schema, name, payload, and the
// payload keys whose values are sent hashed).
package com.jalrenor.jfmelt.client;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(builderClassName = "Builder")
public class EmitEventRequest {
    EventType eventType;
    String eventName;
    String schema;
    Map<String, Object> payload;
    List<String> anonymizeFieldKeys;
}
