/*
 * Immutable bundle of the settings and collaborators needed to build an EventConfig.
 * JFEventServiceImpl assembles it once through the Lombok builder and shares it across all
 * clients.
 */
package org.jalrenor.access.server.service.jfevent;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.common.opentracing.TraceHeaderInjector;
import org.jalrenor.event.client.components.EventStoreClient;

@Value
@Builder
public class EventConfigHolder {
    String serviceId;
    String grpcTarget;
    TraceHeaderInjector headerInjector;
    InternalTokenService internalTokenService;
    EventStoreClient store;
    int connectionTimeoutSeconds;
    /**
     * Seconds; also sets the token renewal buffer to a third of this value.
     */
    long tokenRotationSeconds;
}
