package org.jalrenor.access.router.registration;

import java.util.List;

/**
 * A port of this node the router forwards requests to, and the paths it forwards there.
 */
public record LocalEndpoint(int port, EndpointProtocol protocol, List<RoutePath> routes) {
}
