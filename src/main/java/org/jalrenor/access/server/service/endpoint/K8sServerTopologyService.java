/*
 * Declares one lookup that returns the cluster's servers as ClusterNodeServer values. Discovery
 * failures surface as the checked K8sNodeDiscoveryException.
 */
package org.jalrenor.access.server.service.endpoint;

import com.jalrenor.commons.multitenantinfra.exception.K8sNodeDiscoveryException;

import java.util.List;

import org.jalrenor.access.server.model.ClusterNodeServer;

/**
 * The cluster's servers as discovered in Kubernetes.
 */
public interface K8sServerTopologyService {

    List<ClusterNodeServer> findAllServers() throws K8sNodeDiscoveryException;
}
