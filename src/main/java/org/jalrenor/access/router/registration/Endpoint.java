package org.jalrenor.access.router.registration;

/**
 * A path on a port of this node, e.g. the health check the router polls.
 */
public record Endpoint(int port, String path) {
}
