/*
 * Spring bean that tracks database readiness from healthy and stale events. Lombok getters expose
 * it under the type "DB".
 */
package org.jalrenor.access.server.service.communication.sync;

import lombok.Getter;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
@Getter
public class DBReadinessState implements ReadinessState {

    private boolean isHealthy = false;
    /**
     * Turns true on the first event of either kind and never resets, which separates "never
     * reported" from "reported stale".
     */
    private boolean triggered = false;
    private long lastSuccessfulPing = 0;

    @EventListener(DBHealthyEvent.class)
    public void setDBStatusHealthy(DBHealthyEvent event) {
        isHealthy = true;
        triggered = true;
        lastSuccessfulPing = event.getLastSuccessfulPing();
    }

    @EventListener(DBStaleEvent.class)
    public void setDBStatusStale() {
        // The ping time keeps its last healthy value.
        isHealthy = false;
        triggered = true;
    }

    @Override
    public String getType() {
        return "DB";
    }
}
