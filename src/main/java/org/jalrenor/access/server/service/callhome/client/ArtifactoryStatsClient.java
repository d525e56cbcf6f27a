/*
 * Turns an AccessUsage into a JSON POST to /api/system/usage and sends it through the Artifactory
 * REST handler with its default retry options. Socket and connect timeouts are both 10,000 ms. A
 * tenant id header is added only when multi-tenancy is enabled. The returned future completes with
 * the server's RestResponse once the retries finish, and the caller decides how to handle failure.
 */
package org.jalrenor.access.server.service.callhome.client;

import com.jalrenor.commons.multitenantinfra.utils.TenantTaskWrapper;

import java.nio.charset.Charset;
import java.util.concurrent.CompletableFuture;

import org.apache.hc.core5.http.ContentType;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.access.server.service.communication.ArtifactoryRestCommunicationHandler;
import org.jalrenor.access.server.service.communication.RestResponse;
import org.jalrenor.client5.http.RestRequest;
import org.jalrenor.common.ExecutionUtils;

/**
 * Client for sending the usage stats to the Artifactory server.
 */
public class ArtifactoryStatsClient {

    private final ArtifactoryRestCommunicationHandler artifactoryRestCommunicationHandler;
    private final ModelMappingHelper modelMappingHelper;
    private final MultiTenantService multiTenantService;
    private final TenantTaskWrapper tenantTaskWrapper;

    public ArtifactoryStatsClient(ArtifactoryRestCommunicationHandler artifactoryRestCommunicationHandler,
                                  ModelMappingHelper modelMappingHelper,
                                  MultiTenantService multiTenantService, TenantTaskWrapper tenantTaskWrapper) {
        this.artifactoryRestCommunicationHandler = artifactoryRestCommunicationHandler;
        this.modelMappingHelper = modelMappingHelper;
        this.multiTenantService = multiTenantService;
        this.tenantTaskWrapper = tenantTaskWrapper;
    }

    public CompletableFuture<RestResponse> sendStats(AccessUsage accessUsage) {
        // The usage object is serialized with a freshly created JSON mapper, and the body is
        // encoded with the JVM's default charset.
        RestRequest.Builder builder = RestRequest.post("/api/system/usage")
                .body(modelMappingHelper.createJsonMapper().writeValueAsString(accessUsage), Charset.defaultCharset())
                .contentType(ContentType.APPLICATION_JSON.getMimeType())
                .socketTimeout(10_000)
                .connectTimeout(10_000);
        // In single-tenant mode the request carries no tenant header at all.
        if (multiTenantService.isEnabled()) {
            builder.header("X-JFrog-Tenant-Id", multiTenantService.getTenantId());
        }
        // The request is built once and wrapped into a call function, so each retry attempt reuses
        // that same request. The tenant wrapper's addTenantContext is passed along so the retried
        // work keeps the current tenant context.
        return ExecutionUtils.retry(artifactoryRestCommunicationHandler
                .getCallRestOnServerFunction(builder.build()), artifactoryRestCommunicationHandler.getDefaultRetryOptions(), tenantTaskWrapper::addTenantContext);
    }
}
