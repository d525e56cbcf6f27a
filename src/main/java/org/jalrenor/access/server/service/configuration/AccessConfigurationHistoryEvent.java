/*
 * Spring application event pairing a configuration name with an AccessConfiguration snapshot.
 * ConfigurationHistoryServiceImpl listens for it and stores the snapshot as history.
 */
package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.springframework.context.ApplicationEvent;

@Value
@Builder
@EqualsAndHashCode(callSuper = true)
public class AccessConfigurationHistoryEvent extends ApplicationEvent {
    String configName;
    AccessConfiguration config;

    public AccessConfigurationHistoryEvent(String configName, AccessConfiguration config) {
        // As with AccessConfigurationChange, the event source is the class object and not the
        // sender.
        super(AccessConfigurationHistoryEvent.class);
        this.configName = configName;
        this.config = config;
    }
}
