package org.jalrenor.access.server.jfmelt;

import java.util.List;
import java.util.Map;

/**
 * Domain event that can be published to JFMelt Snowplow. Implement this for each kind of event
 * to emit — listeners map domain events to JFMelt.
 */
public interface JFMeltEvent {
    /**
     * Must not be blank, and neither may schemaUri; JFMeltService.publish skips such events.
     */
    String eventName();

    /** Schema URI of the event. */
    String schemaUri();

    /**
     * Null is treated as empty; a jpd_id entry here overrides the added one.
     */
    Map<String, Object> toPayload();

    /** Field keys to anonymize; defaults to none. */
    default List<String> anonymizedFieldKeys() {
        return List.of();
    }

    /** Whether {@link JFMeltService} should add a {@code jpd_id} field; defaults to {@code true}. */
    default boolean includesJpdContext() {
        return true;
    }
}
