/*
 * Narrow seam over the Kubernetes CoreV1 endpoints read, so K8sServiceImpl can accept a substitute
 * implementation through its constructor.
 */
package org.jalrenor.access.server.service.endpoint;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1Endpoints;

import java.io.IOException;

public interface CoreV1ApiWrapper {
    V1Endpoints readNamespacedEndpoints(String name, String namespace) throws ApiException, IOException;
}
