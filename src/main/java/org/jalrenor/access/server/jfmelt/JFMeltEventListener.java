package org.jalrenor.access.server.jfmelt;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Listens for {@link JFMeltEvent} instances and delegates to {@link JFMeltService#publish}.
 * Runtime failures are logged so they do not propagate to the code that raised the event.
 */
@Component
@Slf4j
public class JFMeltEventListener {

    private final JFMeltService jfMeltService;

    public JFMeltEventListener(JFMeltService jfMeltService) {
        this.jfMeltService = jfMeltService;
    }

    /**
     * Only runtime exceptions can reach here, since publish declares none and catches the JFMelt
     * client errors itself.
     */
    @EventListener
    public void onEvent(JFMeltEvent event) {
        try {
            jfMeltService.publish(event);
        } catch (RuntimeException e) {
            // Keep the failure away from the event dispatcher.
            log.warn("JFMelt publish threw on event {}: {}", event.eventName(), e.toString(), e);
        }
    }
}
