/*
 * Looks up the serializer that turns an event payload for a given domain into its posted form;
 * implementations must not return null.
 */
package org.jalrenor.access.server.service.jfevent;

import jakarta.annotation.Nonnull;

import org.jalrenor.jfevent.components.Serializer;
import org.jalrenor.jfevent.event.DomainId;

public interface JFEventSerializersRegistry {
    @Nonnull
    Serializer<Object> get(DomainId domainId);
}
