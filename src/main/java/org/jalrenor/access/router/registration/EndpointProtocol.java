package org.jalrenor.access.router.registration;

/**
 * The protocol a registered endpoint speaks: HTTP1 for REST, HTTP2 for gRPC.
 */
public enum EndpointProtocol {
    HTTP1,
    HTTP2
}
