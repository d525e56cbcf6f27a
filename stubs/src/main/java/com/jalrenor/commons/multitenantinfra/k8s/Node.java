// Stand-in for the platform's multi-tenancy library (com.jalrenor.commons.multitenantinfra), which is not published.
// A cluster node found through Kubernetes.
package com.jalrenor.commons.multitenantinfra.k8s;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class Node {
    String ip;
    String name;
}
