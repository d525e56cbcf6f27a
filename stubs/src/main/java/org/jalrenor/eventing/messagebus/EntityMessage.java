// Stand-in for the platform's eventing library: a change of one entity, before serialization.
package org.jalrenor.eventing.messagebus;

import lombok.Value;

@Value
public class EntityMessage<T> {
    String entityId;
    T entity;
    Operation operation;
    int version;
    long updatedTimestamp;
}
