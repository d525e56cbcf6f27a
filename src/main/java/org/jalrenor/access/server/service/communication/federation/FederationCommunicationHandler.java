package org.jalrenor.access.server.service.communication.federation;

import org.jalrenor.common.Retryable;

/**
 * Makes the call that sends a batch of changes to one peer.
 *
 * @param <R> the reply
 */
public interface FederationCommunicationHandler<R extends FederationResponse> {

    /**
     * @param forceOverride sent to the peer when not null: apply without comparing modification times
     */
    Retryable<R> getRetryableFunc(FederationChanges data, String serverUrl, Boolean forceOverride);
}
