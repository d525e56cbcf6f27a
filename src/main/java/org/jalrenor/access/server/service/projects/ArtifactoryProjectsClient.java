/*
 * Checks that a repository exists by sending a GET request to /api/repositories/{repoKey} through
 * the Artifactory REST communication handler. The request's socket and connect timeouts are read
 * from the project section of the internal configuration on every call. The call is retried with
 * the handler's default retry options. The returned future completes after a debug log on success,
 * and completes exceptionally if the retried call finally fails, since thenAccept passes failures
 * through.
 */
package org.jalrenor.access.server.service.projects;

import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.communication.ArtifactoryRestCommunicationHandler;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.client5.http.RestRequest;
import org.jalrenor.common.ExecutionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ArtifactoryProjectsClient {

    private final AccessInternalConfigurationService configurationService;
    private final ArtifactoryRestCommunicationHandler communicationHandler;

    public ArtifactoryProjectsClient(ArtifactoryRestCommunicationHandler artifactoryRestCommunicationHandler, AccessInternalConfigurationService configurationService) {
        this.communicationHandler = artifactoryRestCommunicationHandler;
        this.configurationService = configurationService;
    }

    public CompletableFuture<Void> verifyRepoExists(String repoKey) {
        RestRequest request =  RestRequest.get("/api/repositories/" + repoKey)
                .socketTimeout(configurationService.getConfiguration().getProject().getSocketTimeoutMillis())
                .connectTimeout(configurationService.getConfiguration().getProject().getConnectTimeoutMillis_2())
                .build();

        // The response body is ignored; success alone is taken as proof the repository exists.
        return ExecutionUtils.retry(communicationHandler.getCallRestOnServerFunction(request), communicationHandler.getDefaultRetryOptions())
                .thenAccept(resp -> log.debug("Successfully check if repo exist {}", repoKey));
    }
}
