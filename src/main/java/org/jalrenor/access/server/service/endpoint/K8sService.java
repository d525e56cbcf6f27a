package org.jalrenor.access.server.service.endpoint;

import com.jalrenor.commons.multitenantinfra.exception.K8sNodeDiscoveryException;
import com.jalrenor.commons.multitenantinfra.k8s.Node;

import java.util.Optional;
import java.util.Set;

/**
 * Finds the pods of a service through its Kubernetes endpoints, or its headless service.
 */
public interface K8sService {

    Set<Node> getNodesByEndpointOrSvc(Set<String> endpoints, Optional<String> fallbackHeadlessSvc) throws K8sNodeDiscoveryException;
}
