package org.jalrenor.access.server.service.worker.client;

import lombok.experimental.SuperBuilder;

import org.jalrenor.worker.WorkerClientConfig;
import org.jalrenor.worker.components.TokenProvider;

/**
 * JFrog Access Server will generate an internal non refreshable token for accessing JFrog Worker
 */
@SuperBuilder
public class WorkerConfig extends WorkerClientConfig {

    private final TokenProvider tokenProvider;

    /**
     * Returns the same provider on every call, so its cached token is shared.
     */
    public TokenProvider createTokenProvider() {
        return this.tokenProvider;
    }
}
