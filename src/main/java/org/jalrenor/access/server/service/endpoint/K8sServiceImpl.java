/*
 * Discovers cluster nodes by first reading the named Kubernetes Endpoints objects in the pod's own
 * namespace, turning each address that has a target reference into a Node of IP and target name.
 * Only if none of them yields a node does it resolve the headless service host name through DNS.
 * Endpoint read failures are logged and treated as no nodes. A missing fallback host or a failed
 * DNS lookup raises K8sNodeDiscoveryException.
 */
package org.jalrenor.access.server.service.endpoint;

import com.jalrenor.commons.multitenantinfra.exception.K8sNodeDiscoveryException;
import com.jalrenor.commons.multitenantinfra.k8s.Node;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1EndpointSubset;
import io.kubernetes.client.openapi.models.V1Endpoints;
import io.kubernetes.client.util.ClientBuilder;
import io.kubernetes.client.util.Namespaces;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class K8sServiceImpl implements K8sService {

    private final CoreV1ApiWrapper coreAPIWrapper;

    public K8sServiceImpl(CoreV1Api coreAPI) {
        this.coreAPIWrapper = new DefaultCoreV1ApiWrapper(coreAPI);
    }

    public K8sServiceImpl(CoreV1ApiWrapper coreAPIWrapper) {
        this.coreAPIWrapper = coreAPIWrapper;
    }

    @SneakyThrows
    public K8sServiceImpl() {
        // The no-argument form builds an in-cluster API client; @SneakyThrows lets the checked
        // IOException from building it escape unchecked.
        this.coreAPIWrapper = new DefaultCoreV1ApiWrapper(new CoreV1Api(ClientBuilder.cluster().build()));
    }

    @Override
    public Set<Node> getNodesByEndpointOrSvc(Set<String> endpoints, Optional<String> fallbackHeadlessSvc) throws K8sNodeDiscoveryException {
        Set<Node> allNodes = new HashSet<>();
        // Stays true unless at least one endpoint returned nodes, so an empty endpoint set and
        // all-failing endpoints both fall through to DNS. Example: endpoints {"a", "b"} where "a"
        // fails and "b" yields two nodes returns those two nodes and skips the DNS lookup.
        boolean failedToFetchEndpoints = true;
        if (!endpoints.isEmpty()) {
            log.debug("Fetching nodes from endpoints : {}", endpoints);
            for (String endpointName : endpoints) {
                Set<Node> nodes = getNodesFromEndpoints(endpointName);
                // we mark and proceed with available endpoints
                if (nodes != null && !nodes.isEmpty()) {
                    allNodes.addAll(nodes);
                    failedToFetchEndpoints = false;
                }
            }
        }
        if (failedToFetchEndpoints) {
            // When we don't find any endpoint we fall back to the headless svc cluster url
            allNodes.addAll(getNodesFromSvc(fallbackHeadlessSvc));
        }
        return allNodes;
    }

    private Set<Node> getNodesFromEndpoints(String endpointName) {
        try {
            // Namespaces.getPodNamespace() gives the namespace this pod runs in, so only Endpoints
            // objects in that namespace are read.
            V1Endpoints endpoints = coreAPIWrapper.readNamespacedEndpoints(endpointName, Namespaces.getPodNamespace());
            return convertEndpointsToNodes(endpoints);
        } catch (ApiException e) {
            log.warn("K8s API Unavailable : ", e);
        } catch (IOException e) {
            log.warn("K8s API Network error : ", e);
        }
        // Null marks a failed read; getNodesByEndpointOrSvc skips it like an empty result.
        return null;
    }

    private Set<Node> getNodesFromSvc(Optional<String> fallbackHeadlessSvc) throws K8sNodeDiscoveryException {
        // With no endpoint nodes and no headless host there is nothing left to try, so discovery
        // fails here.
        if (fallbackHeadlessSvc.isEmpty()){
            throw new K8sNodeDiscoveryException("Failed to get endpoint and no fallback svc provided, missing cluster url");
        }
        try {
            // fallback to Service approach for fetching pod ips
            String headlessServer = fallbackHeadlessSvc.get();
            log.debug("Fetching nodes from headless service : {}", headlessServer);
            // A headless service name resolves to the addresses of its backing pods; getHostName
            // may do a reverse lookup and gives the IP text when none is found.
            InetAddress[] addresses = InetAddress.getAllByName(headlessServer);
            return Arrays.stream(addresses).map(a -> Node.builder().ip(a.getHostAddress()).name(a.getHostName()).build()).collect(Collectors.toSet());
        } catch (UnknownHostException e) {
            throw new K8sNodeDiscoveryException(e);
        }
    }

    /**
     * Null subsets and null address lists are skipped. An address without a target reference
     * is skipped as well.
     */
    private Set<Node> convertEndpointsToNodes(V1Endpoints endpoints) {
        return Optional.ofNullable(endpoints.getSubsets()).orElse(Collections.emptyList())
                .stream()
                .map(V1EndpointSubset::getAddresses)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(address -> address.getTargetRef() != null)
                .map(address -> Node.builder()
                        .ip(address.getIp())
                        .name(Objects.requireNonNull(address.getTargetRef()).getName())
                        .build()
                )
                .collect(Collectors.toSet());
    }
}
