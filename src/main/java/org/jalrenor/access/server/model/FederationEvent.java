/*
 * A read-only view of a stored federation message: its id, creation and message times, entity and
 * change type, and the message data as text.
 */
package org.jalrenor.access.server.model;

import org.jalrenor.access.server.service.communication.federation.FederationChangeType;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;

/**
 * A stored federation change message.
 */
public interface FederationEvent {
    Long getId();

    long getCreated();

    long getMessageTime();

    FederationEntityType getMessageType();

    FederationChangeType getMessageChangeType();

    String getMessageData();
}
