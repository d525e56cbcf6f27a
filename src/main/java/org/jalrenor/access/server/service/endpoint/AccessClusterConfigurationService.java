package org.jalrenor.access.server.service.endpoint;

import java.util.Optional;

/**
 * Addresses of the Kubernetes services behind this cluster (multi-tenant cell and single-tenant server).
 */
public interface AccessClusterConfigurationService {

    Optional<String> getMtClusterUrl();

    Optional<String> getStClusterUrl();
}
