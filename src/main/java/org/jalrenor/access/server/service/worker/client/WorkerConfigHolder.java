/*
 * An immutable bundle of worker connection settings and the token service, read by the holder
 * factory. Lombok makes the fields private and final and adds getters and a builder.
 */
package org.jalrenor.access.server.service.worker.client;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.common.opentracing.TraceHeaderInjector;

@Value
@Builder
public class WorkerConfigHolder {
    String serviceId;
    String grpcTarget;
    TraceHeaderInjector headerInjector;
    InternalTokenService tokenService;
    int connectionTimeoutSeconds;
    long tokenRotationSeconds;
}
