/*
 * Defines a Spring application event that carries only its source object.
 */
package org.jalrenor.access.server.service.jfconfig;

import org.springframework.context.ApplicationEvent;

public class JFConfigReadyEvent extends ApplicationEvent {
    public JFConfigReadyEvent(Object source) {
        super(source);
    }
}
