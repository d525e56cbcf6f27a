// Stand-in for the platform event library: turns an event payload into the JSON sent with the event.
package org.jalrenor.jfevent.components;

public interface Serializer<T> {
    String serialize(T payload);
}
