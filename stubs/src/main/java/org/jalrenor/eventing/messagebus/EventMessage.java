// Stand-in for the platform's eventing library: the serialized form of an EntityMessage (entity as
// JSON bytes) that is sent as a bus message payload.
package org.jalrenor.eventing.messagebus;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class EventMessage {
    String entityId;
    byte[] entity;
    int version;
    Operation operation;
    long updatedTimestamp;
}
