// Stand-in for the platform's multi-tenancy library (com.jalrenor.commons.multitenantinfra), which is not published.
// The cluster nodes could not be found through Kubernetes.
package com.jalrenor.commons.multitenantinfra.exception;

public class K8sNodeDiscoveryException extends Exception {

    public K8sNodeDiscoveryException(String message) {
        super(message);
    }

    public K8sNodeDiscoveryException(Throwable cause) {
        super(cause);
    }
}
