/*
 * Adapts the generated CoreV1Api client to CoreV1ApiWrapper by building the endpoints read request
 * and executing it synchronously, passing ApiException and IOException straight to the caller.
 */
package org.jalrenor.access.server.service.endpoint;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Endpoints;

import java.io.IOException;

public class DefaultCoreV1ApiWrapper implements CoreV1ApiWrapper {

    private final CoreV1Api coreV1Api;

    public DefaultCoreV1ApiWrapper(CoreV1Api coreV1Api) {
        this.coreV1Api = coreV1Api;
    }

    @Override
    public V1Endpoints readNamespacedEndpoints(String name, String namespace) throws ApiException, IOException {
        return coreV1Api.readNamespacedEndpoints(name, namespace).execute();
    }
}
