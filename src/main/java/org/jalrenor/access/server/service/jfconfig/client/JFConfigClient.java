/*
 * Builds the three clients used to talk to the JFConfig gRPC service and holds them together. The
 * token provider is wrapped in a TokenHolder and passed, with the router port, config and tenant
 * settings, to one gRPC client, which the backup and config clients then share for all their
 * calls.
 */
package org.jalrenor.access.server.service.jfconfig.client;

import lombok.Getter;

import org.jalrenor.access.server.service.configuration.JFConfigConfig;
import org.jalrenor.access.server.service.jfconfig.client.backup.BackupClient;
import org.jalrenor.access.server.service.jfconfig.client.config.ConfigClient;
import org.jalrenor.access.server.service.jfconfig.client.grpc.JFConfigGrpcClient;
import org.jalrenor.access.server.service.jfconfig.client.token.TokenHolder;
import org.jalrenor.access.server.service.jfconfig.client.token.TokenProvider;

/**
 * Client for communicating with JFConfig via GRPC.
 */
@Getter
public class JFConfigClient {

    private final BackupClient backupClient;
    private final ConfigClient configClient;
    private final JFConfigGrpcClient grpcClient;

    @SuppressWarnings("java:S107")
    public JFConfigClient(int routerPort, JFConfigConfig jfConfigConfig, TokenProvider tokenProvider,
                          boolean isMultitenant, String tenantId) {
        TokenHolder tokenHolder = new TokenHolder(tokenProvider);
        grpcClient = new JFConfigGrpcClient(routerPort, jfConfigConfig, tokenHolder, isMultitenant, tenantId);
        // The import timeout comes from the config and is counted in seconds by BackupClient when
        // it waits for an import to finish.
        backupClient = new BackupClient(grpcClient, jfConfigConfig.getImportTimeout());
        configClient = new ConfigClient(grpcClient);
    }

    public void close() {
        configClient.close();
        backupClient.close();
        // The shared gRPC client is closed last, after both clients that send calls through it.
        grpcClient.close();
    }
}
