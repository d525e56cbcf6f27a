/*
 * Immutable row of access_federation_log. Lombok generates getters, an all-args constructor and a
 * builder class named Builder.
 */
package org.jalrenor.access.server.db.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * A row of access_federation_log.
 */
@Value
@AllArgsConstructor
@Builder(toBuilder = true, builderClassName = "Builder")
public class DbFederationEvent {
    long id;
    long created;
    String messageType;
    String messageChangeType;
    long messageTime;
    byte[] messageData;
}
