package org.jalrenor.access.server.service.communication.federation;

/**
 * The reply of a peer to a federation call.
 */
public interface FederationResponse {
}
