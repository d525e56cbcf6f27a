/*
 * Turns a WorkerConfigHolder and an optional tenant into a WorkerClientHolderImpl. It builds a
 * WorkerConfig named "access" that copies the connection settings and the same tenant. The backoff
 * is derived from that same config and paces the holder's retries of client creation.
 */
package org.jalrenor.access.server.service.worker.client;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.worker.components.ExponentialBackoff;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class WorkerClientHolderFactoryImpl implements WorkerClientHolderFactory {
    private final WorkerClientFactory workerClientFactory;
    private final MultiTenantService multiTenantService;

    @Override
    public WorkerClientHolder createWorkerClientHolder(WorkerConfigHolder workerConfigHolder, @Nullable String tenantId) {
        WorkerConfig workerConfig = WorkerConfig.builder().applicationName("access")
                .serviceId(workerConfigHolder.getServiceId())
                .grpcTarget(workerConfigHolder.getGrpcTarget())
                .headerInjector(workerConfigHolder.getHeaderInjector())
                .timeoutSeconds(workerConfigHolder.getConnectionTimeoutSeconds())
                .tokenProvider(new AccessServerWorkerTokenProvider(
                        workerConfigHolder.getServiceId(), workerConfigHolder.getTokenRotationSeconds(),
                        workerConfigHolder.getTokenService(), multiTenantService, tenantId)
                )
                .tenantId(tenantId)
                .build();
        // No client is created here; the holder creates one lazily on its first getClient call.
        return new WorkerClientHolderImpl(workerConfig, new ExponentialBackoff(workerConfig), workerClientFactory);
    }
}
