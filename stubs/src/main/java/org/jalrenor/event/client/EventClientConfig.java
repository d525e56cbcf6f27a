// Stand-in for the platform event client: where the event service is (gRPC target), how the
// client authenticates and which subscriptions it serves.
package org.jalrenor.event.client;

import lombok.Getter;

import org.jalrenor.common.opentracing.TraceHeaderInjector;
import org.jalrenor.event.client.components.EventStoreClient;
import org.jalrenor.event.client.components.TokenProvider;

@Getter
public abstract class EventClientConfig {
    private final String serviceId;
    private final String grpcTarget;
    private final int connectionTimeoutSeconds;
    private final long tokenRotationSeconds;
    private final TraceHeaderInjector headerInjector;
    private final String tenantId;

    protected EventClientConfig(String serviceId, String grpcTarget, int connectionTimeoutSeconds, long tokenRotationSeconds,
                                TraceHeaderInjector headerInjector, String tenantId) {
        this.serviceId = serviceId;
        this.grpcTarget = grpcTarget;
        this.connectionTimeoutSeconds = connectionTimeoutSeconds;
        this.tokenRotationSeconds = tokenRotationSeconds;
        this.headerInjector = headerInjector;
        this.tenantId = tenantId;
    }

    public abstract EventStoreClient createStoreClient();

    public abstract TokenProvider createTokenProvider();
}
