// Stand-in for the platform event library: decides whether an event payload passes a
// subscription's filter settings.
package org.jalrenor.jfevent.components;

import com.fasterxml.jackson.databind.JsonNode;

@FunctionalInterface
public interface SubscriptionFilterStrategy<T> {
    boolean matches(JsonNode filter, T payload);
}
