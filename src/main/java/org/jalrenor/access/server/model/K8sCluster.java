package org.jalrenor.access.server.model;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The cluster settings shared through the configuration store.
 */
@Value
@Builder
@Jacksonized
public class K8sCluster {
    String headlessServiceIp;
}
