// Stand-in for the platform worker client: where the worker service is (gRPC target) and how the
// client identifies and authenticates itself.
package org.jalrenor.worker;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

import org.jalrenor.common.opentracing.TraceHeaderInjector;
import org.jalrenor.worker.components.TokenProvider;

@Getter
@SuperBuilder
public abstract class WorkerClientConfig {
    private final String applicationName;
    private final String serviceId;
    private final String grpcTarget;
    private final TraceHeaderInjector headerInjector;
    private final int timeoutSeconds;
    private final String tenantId;

    public abstract TokenProvider createTokenProvider();
}
